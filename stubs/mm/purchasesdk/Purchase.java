/*
 * Stand-in for China Mobile's MM billing SDK, a billing service that no registry serves and that
 * is not rebuilt here. It answers every order unpaid; only a test's own call to setPaidForTest
 * makes it answer paid.
 */
package mm.purchasesdk;

import android.content.Context;

import java.util.HashMap;

public class Purchase
{
	public static final String INIT_OK = "100";
	public static final String NOT_PAID = "401";
	public static final String PAID = "1030000";

	private static Purchase sInstance = null;

	private boolean mPaid = false;
	private int mOrderCount = 0;

	public static synchronized Purchase getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new Purchase();
		}
		return sInstance;
	}

	public static String getReason(String code)
	{
		if (INIT_OK.equals(code))
		{
			return "stand-in ready";
		}
		if (NOT_PAID.equals(code))
		{
			return "not paid: no MM billing service here";
		}
		if (PAID.equals(code))
		{
			return "paid (test)";
		}
		return "unknown code " + code;
	}

	public void setAppInfo(String appId, String appKey, int authType)
	{
	}

	public void init(Context context, OnPurchaseListener listener)
	{
		listener.onInitFinish(INIT_OK);
	}

	/** Lets a test make the following orders answer paid. */
	public void setPaidForTest(boolean paid)
	{
		mPaid = paid;
	}

	public void order(Context context, String payCode, int count, OnPurchaseListener listener)
	{
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("Paycode", payCode);
		if (mPaid)
		{
			result.put("OrderId", "stand-in-" + (++mOrderCount));
		}
		listener.onBillingFinish(mPaid ? PAID : NOT_PAID, result);
	}

	public String getSDKVersion(Context context)
	{
		return "stand-in";
	}
}
