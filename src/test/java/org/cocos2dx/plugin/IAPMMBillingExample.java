package org.cocos2dx.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the game's part, with Robolectric as the Android host: loads the plug-in, buys the product
 * index given as -Dpay and prints the result the game gets. No test; run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class IAPMMBillingExample
{
	@Test
	public void buy()
	{
		ShadowLog.stream = System.out;
		IAPWrapper.setPayResultListener(new IAPWrapper.PayResultListener() {
			public void onPayResult(InterfaceIAP plugin, int ret, String msg)
			{
				System.out.println("Game got pay result: code = " + ret + ", msg = " + msg);
			}
		});
		IAPMMBilling plugin = new IAPMMBilling(RuntimeEnvironment.getApplication());
		plugin.configDeveloperInfo(new Hashtable<String, String>());
		Hashtable<String, String> product = new Hashtable<String, String>();
		product.put("payCode", System.getProperty("pay", ""));
		plugin.payForProduct(product);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
