/*
 * Drives IAPMMBilling under Robolectric against Purchase and the UMGameAgent shadow, checking what
 * the game's listener receives, what is logged and what Umeng records. setUp resets shared static
 * state and configures a fresh plugin for each test. Work posted to the main looper only runs when
 * idle() drains it, so tests idle before asserting results.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pelrorel.openapi.DxInitializer;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;

import mm.purchasesdk.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * instrumentedPackages lets Robolectric apply ShadowUMGameAgent to classes in UMGameAgent's
 * package.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUMGameAgent.class, instrumentedPackages = "com.umeng.analytics.game")
public class IAPMMBillingTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each pay result as "ret msg", in arrival order.
	 */
	private final List<String> results = new ArrayList<String>();
	private IAPMMBilling plugin;

	@Before
	public void setUp()
	{
		ShadowUMGameAgent.calls.clear();
		// Purchase and mCarrietType are static and outlive a test, so a paid flag or carrier set
		// by an earlier test would otherwise leak in.
		Purchase.getInstance().setPaidForTest(false);
		IAPMMBilling.mCarrietType = IAPMMBilling.CARRIET_TYPE_UNKNOWN;
		IAPWrapper.setPayResultListener(new IAPWrapper.PayResultListener() {
			public void onPayResult(InterfaceIAP from, int ret, String msg)
			{
				// The plugin must report itself; plugin is assigned after this listener is set but
				// before any result arrives.
				assertTrue(from == plugin);
				results.add(ret + " " + msg);
			}
		});
		plugin = new IAPMMBilling(app);
		plugin.setDebugMode(true);
		plugin.configDeveloperInfo(new Hashtable<String, String>());
		// Drains anything configuration posted to the main looper, so its log lines exist before
		// each test runs.
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Hashtable<String, String> pay(String payCode)
	{
		Hashtable<String, String> info = new Hashtable<String, String>();
		// A null code leaves the key absent, which is a separate case from an empty code.
		if (payCode != null)
		{
			info.put("payCode", payCode);
		}
		return info;
	}

	private static boolean logged(String text)
	{
		// Substring match over the entries logged under the plugin's tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("IAPMMBilling"))
		{
			if (item.msg.contains(text))
			{
				return true;
			}
		}
		return false;
	}

	@Test
	public void loadAndConfigureInitsTheBillingSdk()
	{
		assertTrue(logged("Init Result:" + Purchase.getReason(Purchase.INIT_OK)));
		assertEquals("stand-in", plugin.getSDKVersion());
		assertEquals("0.1", plugin.getPluginVersion());
	}

	@Test
	public void sdkVersionFallsBackBeforeThePurchaseInstanceExists()
	{
		// A plugin that was never configured reports this fixed version rather than the one
		// Purchase gives.
		assertEquals("3.1.9", new IAPMMBilling(app).getSDKVersion());
	}

	@Test
	public void unpaidAnswerReachesTheGameAsFailure()
	{
		plugin.payForProduct(pay("6"));
		idle();
		assertEquals("[1 PayResult:" + Purchase.getReason(Purchase.NOT_PAID) + " ,code = " + Purchase.NOT_PAID + "]",
				results.toString());
		// An unpaid order must not reach Umeng's pay record.
		assertTrue(ShadowUMGameAgent.calls.isEmpty());
	}

	@Test
	public void paidAnswerListsTheOrderAndRecordsThePayment()
	{
		Purchase.getInstance().setPaidForTest(true);
		plugin.payForProduct(pay("6"));
		idle();
		assertEquals(1, results.size());
		assertTrue(results.get(0), results.get(0).startsWith("0 PayResult: code = 1030000,OrderID : stand-in-"));
		assertTrue(results.get(0), results.get(0).endsWith(",Paycode:30000913355401"));
		// The shadow's record of the payment: money 0.01, item, count 1, price 1.0, source 9.
		assertEquals("[pay 0.01 0.01yuan 1 1.0 9]", ShadowUMGameAgent.calls.toString());
	}

	@Test
	public void twoQuickPaymentsOrderEachProductOnce()
	{
		Purchase.getInstance().setPaidForTest(true);
		// Both orders are queued before idle(), so each result must carry its own pay code and
		// come back in call order.
		plugin.payForProduct(pay("1"));
		plugin.payForProduct(pay("2"));
		idle();
		assertEquals(2, results.size());
		assertTrue(results.get(0), results.get(0).endsWith(",Paycode:30000913355409"));
		assertTrue(results.get(1), results.get(1).endsWith(",Paycode:30000913355404"));
	}

	@Test
	public void badPayCodesFailWithoutOrdering()
	{
		plugin.payForProduct(pay(null));
		plugin.payForProduct(pay(""));
		plugin.payForProduct(pay("six"));
		idle();
		// Missing and empty codes fail as product id errors and a non-numeric code as a pay
		// failure, each with code 1.
		assertEquals("[1 product id error, 1 product id error, 1 Pay failed]", results.toString());
	}

	@Test
	public void showHintShowsAToast()
	{
		plugin.showHint("hello");
		idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void levelInfoReportsEachState() throws Exception
	{
		// Param2 picks the Umeng call (0 start, 1 fail, 2 finish, absent counts as start), and the
		// level name is level_ plus Param1; no idle() is needed.
		plugin.levelInfo(new JSONObject("{\"Param1\": 3, \"Param2\": 0}"));
		plugin.levelInfo(new JSONObject("{\"Param1\": 3, \"Param2\": 1}"));
		plugin.levelInfo(new JSONObject("{\"Param1\": 3, \"Param2\": 2}"));
		plugin.levelInfo(new JSONObject("{\"Param1\": 4}"));
		assertEquals("[startLevel level_3, failLevel level_3, finishLevel level_3, startLevel level_4]",
				ShadowUMGameAgent.calls.toString());
	}

	private int carrierOf(String imsi)
	{
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
		plugin.getSubscriberId();
		// Packs both values in one int: 15 reads as carrier type 1 with pay resource 5.
		return plugin.getCarrietType() * 10 + plugin.getPayRes();
	}

	@Test
	public void carrierComesFromTheImsi()
	{
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertEquals(15, carrierOf("460071234567890"));
		assertEquals(26, carrierOf("460061234567890"));
		assertEquals(37, carrierOf("460111234567890"));
		// An unknown prefix, a too-short IMSI and null all give carrier 0 with resource 9, and
		// null leaves mSubscriberId empty.
		assertEquals(9, carrierOf("310261234567890"));
		assertEquals(9, carrierOf("46000"));
		assertEquals(9, carrierOf(null));
		assertEquals("", plugin.mSubscriberId);
	}

	@Test
	public void keyIdIsTheBase64Sha1OfTheFirstSignature() throws Exception
	{
		assertEquals("", plugin.getKeyId());
		byte[] cert = {1, 2, 3, 4};
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Only the first signature's bytes are hashed; the second must not change the result.
		info.signatures = new Signature[] {new Signature(cert), new Signature(new byte[] {5})};
		String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(cert));
		assertEquals(expected, plugin.getKeyId());
	}

	@Test
	public void changeKeyFollowsDxInitializer()
	{
		assertFalse(plugin.isChangeKey());
		DxInitializer.CURRENT_SHANGYONG = 2;
		try
		{
			assertTrue(plugin.isChangeKey());
		}
		finally
		{
			// Restored in finally because the field is static and the other tests expect -1.
			DxInitializer.CURRENT_SHANGYONG = -1;
		}
	}

	@Test
	public void debugOffSilencesThePluginLog()
	{
		plugin.setDebugMode(false);
		// Cleared after debug is switched off, so only logs from the calls below count, the
		// failing pay included.
		ShadowLog.clear();
		plugin.showHint("quiet");
		plugin.payForProduct(pay(""));
		idle();
		assertTrue(ShadowLog.getLogsForTag("IAPMMBilling").isEmpty());
	}
}
