package org.cocos2dx.plugin;

public class IAPWrapper
{
	/** The game's side: receives each pay result of a plug-in. */
	public interface PayResultListener
	{
		public void onPayResult(InterfaceIAP plugin, int ret, String msg);
	}

	private static PayResultListener sListener = null;

	public static void setPayResultListener(PayResultListener listener)
	{
		sListener = listener;
	}

	public static void onPayResult(InterfaceIAP plugin, int ret, String msg)
	{
		if (sListener != null)
		{
			sListener.onPayResult(plugin, ret, msg);
		}
	}
}
