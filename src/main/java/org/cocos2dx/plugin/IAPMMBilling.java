/*
 * Bridges a cocos2dx in-app purchase plugin to a carrier billing SDK (Purchase) and reports
 * results back through IAPWrapper.onPayResult. The constructor fetches the SDK instance on the
 * main thread, configDeveloperInfo then sets app info and initializes it, and payForProduct posts
 * addPayment, which maps a numeric payCode to an SDK pay code before calling order. The SDK
 * replies through mOnPurchaseListener, which reads the price, pro and coin fields that addPayment
 * stored for its analytics call. Helpers also read the subscriber id to classify the carrier, hash
 * the signing certificate, and forward level events to UMGameAgent.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.pelrorel.openapi.DxInitializer;
import com.umeng.analytics.game.UMGameAgent;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Hashtable;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPMMBilling implements InterfaceIAP
{
	private static final String LOG_TAG = "IAPMMBilling";
    
	private static final String APPID  = "YOUR_APP_ID";
	private static final String APPKEY = "YOUR_APP_KEY"; 
		
	private static final String KEYID = "YOUR_KEY_ID";
	

		/**
		 * The int 16 is a payCode index handled by addPayment's switch; it maps to the pay code
		 * string above.
		 */
		public static final String PAY_TYPE_NEW_FISH_LIBAO = "30000913355401";
	public static final int PAY_TYPE_NEW_FISH = 16;
		
	/**
	 * Pay code strings passed to Purchase.order; several constants share one value, so different
	 * gifts can bill the same code.
	 */
	public static final String PAY_TYPE_FISH_LIBAO     = "30000913355401";//生命值礼包
	public static final String PAY_TYPE_FISH_LIBAO2    = "30000913355402";//超值礼包2
	public static final String PAY_TYPE_FISH_LIBAO3    = "30000913355403";//超值礼包3
	
	public static final String PAY_TYPE_EXIT_LIBAO     = "30000913355410";//算盘退出礼包
	public static final String PAY_TYPE_PAUSE_LIBAO    = "30000913355410";//算盘暂停界面礼包
	public static final String PAY_TYPE_FIRST_LIBAO    = "30000913355410";//算盘主界面改名礼包
	public static final String PAY_TYPE_DENGLU_LIBAO   = "30000913355410";//算盘登陆礼包
	public static final String PAY_TYPE_MIDWAY_LIBAO   = "30000913355410";//算盘掩护礼包
	public static final String PAY_TYPE_MAINMENU_LIBAO = "30000913355410";//算盘主界面改名礼包
	public static final String PAY_TYPE_ONECENT        = "30000913355410";//1分钱单机计费
		
	public static final String PAY_TYPE_DIAMOND1 = "30000913355409";//钻石
	public static final String PAY_TYPE_DIAMOND2 = "30000913355404";//钻石
	public static final String PAY_TYPE_DIAMOND3 = "30000913355405";//钻石
	public static final String PAY_TYPE_DIAMOND4 = "30000913355406";//钻石
	public static final String PAY_TYPE_DIAMOND5 = "30000913355407";//钻石
	
		
	/**
	 * Numeric indices the game sends as the "payCode" entry; addPayment switches on these to pick
	 * the pay code, price and coin.
	 */
	public static final int PAY_INDEX_FISH_LIBAO     = 6;//算盘生命值礼包
	public static final int PAY_INDEX_FISH_LIBAO2    = 8;//算盘超值礼包
	public static final int PAY_INDEX_FISH_LIBAO3    = 9;//算盘超值礼包
	
	public static final int PAY_INDEX_EXIT_LIBAO   = 7;//算盘退出礼包
	public static final int PAY_INDEX_PAUSE_LIBAO  = 15;//算盘暂停界面礼包
	public static final int PAY_INDEX_FIRST_LIBAO  = 11;//算盘主界面改名礼包
	public static final int PAY_INDEX_DENGLU_LIBAO = 10;//算盘登陆礼包
	public static final int PAY_INDEX_MIDWAY_LIBAO = 13;//算盘掩护礼包
	public static final int PAY_INDEX_MAINMENU_LIBAO = 12;//算盘主界面改名礼包
	public static final int PAY_INDEX_ONECENT      = 14;//1分钱单机计费
		
	public static final int PAY_INDEX_DIAMOND1 = 1;//钻石礼包1	
	public static final int PAY_INDEX_DIAMOND2 = 2;//钻石礼包2
	public static final int PAY_INDEX_DIAMOND3 = 3;//钻石礼包3
	public static final int PAY_INDEX_DIAMOND4 = 4;//钻石礼包4
	public static final int PAY_INDEX_DIAMOND5 = 5;//钻石礼包5
	

	
	/**
	 * Set by the constructor so the static payResult can name this plugin instance to IAPWrapper;
	 * it holds the most recently constructed instance.
	 */
	private static IAPMMBilling mMmBilling = null;
	
	
	private Context mContext = null;
	/**
	 * Gates both LogD and LogE; starts true until setDebugMode changes it.
	 */
	private static boolean mbDebug = true;
	private static String  mCurrentKeyId = null;
	
	private Purchase mPurchase  = null;
	
	private static Hashtable<String, String> curProductInfo = null;
	//===课金参数
	private float price = 0;
	/**
	 * Together with price and coin, this is written by addPayment per order and read later in
	 * onBillingFinish, so a callback reports whatever the last addPayment stored.
	 */
	private String pro = "default_pro";
	private int coin = 0;
	
	public String mSubscriberId = null;
	/**
	 * Stays at its default 0, equal to CARRIET_TYPE_UNKNOWN, until getCarrietType or
	 * getSubscriberId assigns it.
	 */
	public static int mCarrietType ;
	
	//运营商定义	
	public static int CARRIET_TYPE_UNKNOWN = 0;//未知
	public static int CARRIET_TYPE_CM = 1;//移动
	public static int CARRIET_TYPE_CU = 2;//联通
	public static int CARRIET_TYPE_CT = 3;//电信
	
	IAPMMBilling(Context context)
    {
		mContext = context;
		mMmBilling = this;
		mCurrentKeyId = getKeyId();
		if (mPurchase == null)
		{
			// mPurchase is assigned later, inside this posted task, so it can still be null right
			// after the constructor returns.
			PluginWrapper.runOnMainThread(new Runnable() 
			{
				public void run() 
				{
					try {
						mPurchase = Purchase.getInstance(); 
					} catch ( Exception e ){
						LogE("IAPMMBilling init is wrong!e = " + e.getLocalizedMessage());
					}
				}
			});	
		}


		
    }

	@Override
	public void configDeveloperInfo(Hashtable<String, String> cpInfo) 
	{
		LogD("IAPMMBilling configDeveloperInfo " + cpInfo.toString());

		PluginWrapper.runOnMainThread(new Runnable() 
		{
			public void run() 
			{
				try 
				{
					// Needs mPurchase from the constructor's posted task; a null or failing SDK
					// call is caught and only logged.
					mPurchase.setAppInfo(APPID, APPKEY, 1);			
					mPurchase.init(mContext, mOnPurchaseListener); 	
				} 
				catch ( Exception e )
				{
					LogE("Developer info is wrong!e = " + e.getLocalizedMessage());
				}
			}
		});		
		
		new DxInitializer(mContext);
	}
	
	/**
	 * Callback object given to both init and order; only onInitFinish and onBillingFinish act, the
	 * rest are empty.
	 */
	protected OnPurchaseListener mOnPurchaseListener = new mm.purchasesdk.OnPurchaseListener()
	{
		// ===初始化接口
		public void onInitFinish(String code)
		{
			String result = "Init Result:" + Purchase.getReason(code);
			LogD("mOnPurchaseListener onInitFinish " + result);
		}
		// ===购买接口
		public void onBillingFinish(String code, HashMap<String, Object> arg1)//计费完毕
		{
			String result = "PayResult: code = " + code;			
			// Any of these three codes counts as success; every other code is reported as failure
			// with the SDK's reason text.
			if("1030000".equalsIgnoreCase(code) || "1020000".equalsIgnoreCase(code) || "1090003".equalsIgnoreCase(code))
			{
				// Appends only the detail entries that are present and non-blank, so a missing
				// OrderId just leaves it out of the message.
				if(arg1!= null)
				{		
					String leftday = (String)arg1.get("LeftDay");
					if(leftday!= null && leftday.trim().length()!=0)	result += ",Remain Time: " + leftday;
					String orderID = (String)arg1.get("OrderId");
					if(orderID!= null && orderID.trim().length()!=0)	result += ",OrderID : " + orderID;
					String paycode = (String)arg1.get("Paycode");
					if(paycode!= null && paycode.trim().length()!=0)	result += ",Paycode:" + paycode;
					String tradeID = (String)arg1.get("TradeID");
					if(tradeID!= null && tradeID.trim().length()!=0)	result += ",tradeID:" + tradeID;
					String ordertype = (String)arg1.get("OrderType");
					if(ordertype!= null && ordertype.trim().length()!=0)	result += ",ORDERTYPE:" + ordertype;
				}
				
				// Uses the price, pro and coin fields set by the last addPayment, and the carrier
				// code from getPayRes.
				UMGameAgent.pay(price, pro, 1, coin, getPayRes());	
				
				// Result code 0 means success and 1 means failure, both for this call and for
				// every other payResult call.
				payResult(0,result);
			}
			else {				
				result = "PayResult:" + Purchase.getReason(code)+ " ,code = "+ code ;
				payResult(1,result);
			}
			
			LogD(result);		
		}

		public void onQueryFinish(String arg0, HashMap<String, Object> arg1)
		{
			
		}

		public void onUnsubscribeFinish(String arg0)
		{
		}

		public void onBeforeApply()
		{
		}

		public void onAfterApply()
		{
		}

		public void onBeforeDownload()
		{
		}

		public void onAfterDownload()
		{
		}
	};//OnPurchaseListener.end	
	
	@Override
	public void payForProduct(final Hashtable<String, String> cpInfo) 
	{
		// Stored here and again in addPayment, since the posted task runs later.
		curProductInfo = cpInfo;
		PluginWrapper.runOnMainThread(new Runnable() 
		{
			public void run() 
			{
				addPayment(cpInfo);
			}
		});
	}
	
	protected void addPayment(Hashtable<String, String> cpInfo)
	{
		try
        {
			LogD("IAPMMBilling addPayment " + cpInfo.toString());
			curProductInfo = cpInfo;
			// Empty or missing payCode fails at once; a non-numeric one makes Integer.valueOf
			// throw, which the catch reports as "Pay failed".
			String id = curProductInfo.get("payCode");		
			
			if( id == null || id.length() == 0)	{ payResult(1,"product id error"); return;} 
			
			int payIndex = Integer.valueOf(id);			
			// An index with no case falls to default, so it bills this code and keeps price, pro
			// and coin from the previous order.
			String payId = PAY_TYPE_FISH_LIBAO;
			switch (payIndex) 
			{	
			case PAY_INDEX_FISH_LIBAO:
				payId = PAY_TYPE_FISH_LIBAO;				
				price = 0.01f;
				pro = "0.01yuan";
				coin = 1;
				break;
				
			case PAY_INDEX_FISH_LIBAO2:
				payId = PAY_TYPE_FISH_LIBAO2;				
				price = 0.1f;
				pro = "0.1yuan";
				coin = 10;
				break;
				
			case PAY_INDEX_FISH_LIBAO3:
				payId = PAY_TYPE_FISH_LIBAO3;				
				price = 1f;
				pro = "1yuan";
				coin = 100;
				break;			
				
			case PAY_TYPE_NEW_FISH:
				payId = PAY_TYPE_NEW_FISH_LIBAO;
				price = 0.1f;
				pro = "newfishlibao";
				coin = 18;
				break;
				
			// Example: payCode "2" hits PAY_INDEX_DIAMOND2, so the order uses PAY_TYPE_DIAMOND2
			// with price 4, pro "72coin" and coin 72.
			case PAY_INDEX_DIAMOND1:
				payId = PAY_TYPE_DIAMOND1;			
				price = 28f;
				pro = "900coin";
				coin = 900;				
				break;
				
			case PAY_INDEX_DIAMOND2:
				payId = PAY_TYPE_DIAMOND2;			
				price = 4f;
				pro = "72coin";
				coin = 72;				
				break;
				
			case PAY_INDEX_DIAMOND3:
				payId = PAY_TYPE_DIAMOND3;			
				price = 6f;
				pro = "126coin";
				coin = 126;				
				break;
				
			case PAY_INDEX_DIAMOND4:
				payId = PAY_TYPE_DIAMOND4;			
				price = 8f;
				pro = "192coin";
				coin = 192;				
				break;
				
			case PAY_INDEX_DIAMOND5:
				payId = PAY_TYPE_DIAMOND5;			
				price = 10f;
				pro = "270coin";
				coin = 270;				
				break;													
				
			case PAY_INDEX_MAINMENU_LIBAO:
				payId = PAY_TYPE_MAINMENU_LIBAO;			
				price = 18f;
				pro = "libao";
				coin = 1292;				
				break;
				
			case PAY_INDEX_EXIT_LIBAO:
				payId = PAY_TYPE_EXIT_LIBAO;			
				price = 18f;
				pro = "libao";
				coin = 1292;				
				break;
				
			case PAY_INDEX_PAUSE_LIBAO:
				payId = PAY_TYPE_PAUSE_LIBAO;			
				price = 18f;
				pro = "libao";
				coin = 1292;				
				break;
				
			case PAY_INDEX_FIRST_LIBAO:
				payId = PAY_TYPE_FIRST_LIBAO;							
				price = 18f;
				pro = "libao";
				coin = 1292;	
				break;	
				
			case PAY_INDEX_DENGLU_LIBAO:
				payId = PAY_TYPE_DENGLU_LIBAO;				
				price = 18f;
				pro = "libao";
				coin = 1292;
				break;
				
			case PAY_INDEX_MIDWAY_LIBAO:
				payId = PAY_TYPE_MIDWAY_LIBAO;				
				price = 18f;
				pro = "libao";
				coin = 1292;
				break;
				
			case PAY_INDEX_ONECENT:
				payId = PAY_TYPE_ONECENT;				
				price = 18f;
				pro = "libao";
				coin = 1292;
				break;
				
			default:
				break;		
			}
			
			// Quantity is 1; the outcome arrives later through mOnPurchaseListener.onBillingFinish
			// rather than as a return value.
			mPurchase.order(mContext, payId, 1, mOnPurchaseListener);
        } catch (Exception e)
        {
        	LogE("Error during payment e" + e.getLocalizedMessage());
			payResult(1,"Pay failed");
        }
	}
	
	/**
	 * Static so the listener and addPayment share one reporting path; it reports through
	 * mMmBilling.
	 */
	private static void payResult(int ret, String msg)
	{
		IAPWrapper.onPayResult(mMmBilling, ret, msg);
		LogD("IAPMMBilling payResult : " + ret + " msg : " + msg);
	}
	
	@Override
	public void setDebugMode(boolean debug) 
	{
		mbDebug = debug;
	}

	@Override
	public String getSDKVersion() 
	{
		// Returned if mPurchase is null or the SDK call throws.
		String version = "3.1.9";
		try {
			version = mPurchase.getSDKVersion(mContext);
			
		} catch (Exception e) 
		{
			e.printStackTrace();
			
			//use default version
		}
		
		return version;
	}

	@Override
	public String getPluginVersion() 
	{
		return "0.1";
	}
	
	protected static void LogD(String msg) 
	{
		if (mbDebug) 
		{
			Log.d(LOG_TAG, msg);
		}
	}

	protected void LogE(String msg) 
	{
		if (mbDebug) 
		{
			Log.e(LOG_TAG, msg);
		}
	}
	
	public void showHint(String hint)
	{
		LogD("showHint invoked! event : ");
		try
		{
			// Toast must be shown on the UI thread.
			PluginWrapper.runOnMainThread(new Runnable() {
				@Override
				public void run() 
				{					
					Toast.makeText(mContext, hint, Toast.LENGTH_SHORT).show();
				}
			});
		}
		catch (Exception e)
		{
			LogE("Exception in initializeAppUsGameNameSpCp e = " + e.getLocalizedMessage());
		}		
	}
	
	private static final int LEVEL_ENTER = 0;
	private static final int LEVEL_FAILED = 1;
	private static final int LEVEL_EXIT = 2;
	/**
	 * Reads Param1 as the level and Param2 as the state; if a key is missing, the exception is
	 * caught and the defaults stay, level 0 and state LEVEL_ENTER. Example:
	 * {"Param1":3,"Param2":1} calls failLevel("level_3"). Any state other than 0 or 1 is treated
	 * as finishing the level.
	 */
	protected void levelInfo( JSONObject eventInfo )
	{				
		int level = 0;
		int levelState = LEVEL_ENTER;
		
		try {
			level = eventInfo.getInt("Param1");
			levelState = eventInfo.getInt("Param2");
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		String levelStr = "level_" + level;
		
		if (levelState == LEVEL_ENTER) {
			UMGameAgent.startLevel(levelStr);
		} else if (LEVEL_FAILED == levelState) {
			UMGameAgent.failLevel(levelStr);
		} else {
			UMGameAgent.finishLevel(levelStr);
		}	
		LogD("levelInfo invoked! event level = " + level + " , levelState = " + levelState);
	}
	
	/**
	 * Normalizes a null subscriber id to "" and then classifies the carrier; on any exception it
	 * sets "" and the unknown carrier.
	 */
	public void getSubscriberId() 
	{
		try {
			TelephonyManager tm = (TelephonyManager) mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			mSubscriberId = tm.getSubscriberId();
			Log.i("IAPMMPay", "getSubscriberId mSubscriberId = "+mSubscriberId);
			if (mSubscriberId == null)
				mSubscriberId = "";
			getCarrietType();
		} catch (Exception e) {
			mSubscriberId = "";
			Log.e("IAPMMPay", "getSubscriberId Exception e = "+e.getLocalizedMessage());
			mCarrietType = CARRIET_TYPE_UNKNOWN;
		}	
	}
	
	public int getCarrietType()
	{
		// Called before any subscriber id is read, this fetches it first, and that fetch also
		// classifies the carrier.
		if (mSubscriberId == null)
		{
			getSubscriberId();
		}
		if (mSubscriberId.length() == 0)
		{
			mCarrietType = CARRIET_TYPE_UNKNOWN;
			return mCarrietType;
		}
		// Needs at least 10 characters; the first three must be "460", and characters 3 to 4 are
		// parsed as a number. Example: "46001..." gives mnc "01", which is 1, so CU. A number in
		// none of the lists leaves mCarrietType at its previous value.
		if ( mSubscriberId != null && mSubscriberId.length() >= 10 )
		{
			String mcc = mSubscriberId.substring(0, 3);
			String mnc = mSubscriberId.substring(3, 5);
			if ( !mcc.equals("460") )
			{
				mCarrietType = CARRIET_TYPE_UNKNOWN;
				return mCarrietType;
			}
			try 
			{
				int nMNC = Integer.parseInt(mnc);
				if ( nMNC == 0 || nMNC == 2 || nMNC == 7 )
				{
					mCarrietType = CARRIET_TYPE_CM;
				}
				else if ( nMNC == 1 || nMNC == 6 )
				{
					mCarrietType = CARRIET_TYPE_CU;
				}
				else if ( nMNC == 3 || nMNC == 5 || nMNC == 11 )
				{
					mCarrietType = CARRIET_TYPE_CT;
				}
			} 
			catch (Exception ex) 
			{
				mCarrietType = CARRIET_TYPE_UNKNOWN;
				return mCarrietType;
			}
			return mCarrietType;
		}
		else
		{
			mCarrietType = CARRIET_TYPE_UNKNOWN;
			return mCarrietType;
		}
	}
	
	/**
	 * Returns "" if the package has no signatures or any step throws; otherwise it hashes the
	 * first certificate.
	 */
	public String getKeyId()
	{
        String result = "";
        try
        {
		    PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),PackageManager.GET_SIGNATURES);
		    Signature[] signatures = info.signatures;
		    if (signatures.length != 0)       
		    {           
			    Signature signature = signatures[0];           
			    // "SHA" is SHA-1 in Java, so the 20-byte digest Base64-encodes to 28 characters.
			    MessageDigest md = MessageDigest.getInstance("SHA");    
			    md.update(signature.toByteArray());         
			    result = Base64.encodeToString(md.digest(),Base64.DEFAULT);     
			    
			    // Base64.DEFAULT wraps lines and ends with a newline; removing spaces and newlines
			    // leaves one continuous string.
			    result =  result.replaceAll(" ", "");      
			    result =  result.replaceAll("\n", "");
			    LogD("getKeyId result = " + result);      
			    return result;
		    }   
        }
        catch (Exception e){}
        LogD("getKeyId result = " + result);  
	    return result;
    }
	
	public boolean isChangeKey()
	{
	    // True whenever DxInitializer.CURRENT_SHANGYONG holds any value other than -1.
	    return !(DxInitializer.CURRENT_SHANGYONG==-1);
	}
	
	/**
	 * Maps the cached mCarrietType without reclassifying, so it returns 9 until getCarrietType or
	 * getSubscriberId has set a known carrier.
	 */
	public int getPayRes()
	{
		if (mCarrietType == CARRIET_TYPE_CM) 
		{
			return 5;
		}
		else if (mCarrietType == CARRIET_TYPE_CT)
		{
			return 7;
		}
		else if (mCarrietType == CARRIET_TYPE_CU)
		{
			return 6;
		}
		else
		{
			return 9;
		}
	}	
}
