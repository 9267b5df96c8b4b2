/*
 * Static bridge between the game's native code and the GameInterface billing library. Most public
 * entry points post a Message carrying an ID_ code to mProcessHandler, and its handleMessage
 * dispatches to the matching private to... method, so SDK calls run on the handler's thread.
 * Results return through the native loginCallback, rechargeCallback and windowFocusChanged.
 * setContext must come first, because the activity it stores in CURACTIVITY is used by the SDK
 * calls, dialogs and intents. openUrl with type 100 stores its string in mcpparam and then calls
 * initSDK.
 */
package com.payment.commplatform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;

import cn.cmgame.billing.api.GameInterface;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class NdPlatformUtil
{
	private static final String TAG = "NdPlatformUtil";
	/**
	 * Handler Action:
	 * 	0：init
	 *	1: login
	 *	2: loginEx
	 *	3: logout
	 *	4: chkver
	 *  5: payforproduce
	 *  6: payforcoin
	 *  7: platform
	 *  8: fenxiang
	 * 
	 * */
	private static final int ID_INIT = 0;
	/**
	 * Each ID_ value is a Message.what code matched by the switch in mProcessHandler. A code with
	 * no case there falls to default and is ignored.
	 */
	private static final int ID_LOGIN = 1;
	private static final int ID_LOGINEX = 2;
	private static final int ID_LOGOUT = 3;
	private static final int ID_CHKVER = 4;
	private static final int ID_PAYFORPRODUCE = 5;
	private static final int ID_PAYFORCOIN = 6;
	private static final int ID_PLATFORM = 7;
	private static final int ID_FENXIANG = 8;
	
	/**
	 * the Activity of context 
	 * */
	private static Activity CURACTIVITY = null;
	private static Context mContext = null;
	private static Cocos2dxActivity mCocos2dxActivity;

	private static String mUid = null;
	private static String mSid = null;
	/**
	 * Passed to GameInterface.initializeApp. It stays "0" unless openUrl with type 100 replaces it
	 * before initSDK.
	 */
	private static String mcpparam = "0";

	private static ProgressDialog progressDialog;
	
	/**
	 * Must run before any other method here. The cast throws ClassCastException unless act is a
	 * Cocos2dxActivity.
	 */
	public static void setContext(Activity act)
	{
		Log.d(TAG, "Call setContext.");
		
		CURACTIVITY = act;
		mCocos2dxActivity = (Cocos2dxActivity)act;
		mContext = act.getApplicationContext();
	}
	
	public static void initSDK()
	{
		// obtainMessage returns a pooled Message already targeted at mProcessHandler, so toInitSDK
		// runs later on the handler's thread rather than inside this call.
		Message msg = mProcessHandler.obtainMessage();
		msg.what = ID_INIT;
		mProcessHandler.sendMessage(msg);
	}
	
	/**
	 * When APNUtil reports no network, shows a dialog whose only button ends the process through
	 * exitGame, then returns.
	 */
	public static void initSDKEx(boolean bChkVer)
	{
	    if(!APNUtil.isNetworkAvailable(CURACTIVITY))
	    {
	    	//检测网络是否连接
	        AlertDialog.Builder ab = new AlertDialog.Builder(CURACTIVITY);
	        ab.setMessage("网络未连接,请设置网络");
	        ab.setNegativeButton("退出",new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					exitGame();
				}
			});
	        ab.show();
	        
	        return;
	    }
	}
	
	private static void toInitSDK(boolean bChkVer)
	{
		// Registers mILoginCallback, so the SDK's initialization result reaches native code as a
		// login result tagged YDLOGIN.
		GameInterface.initializeApp(CURACTIVITY, null, null, null, mcpparam, mILoginCallback);
	}
	
	public static void updateVersion()
	{
	}
	
	public static void enterPlatform()
	{
		Message msg = mProcessHandler.obtainMessage();
		msg.what = ID_PLATFORM;
		mProcessHandler.sendMessage(msg);
	}
	
	private static void toEnterPlatform()
	{
		//进入推荐平台，更多游戏
		GameInterface.viewMoreGames(CURACTIVITY);
	}
	
	/**
	 * 登录
	 ***/
	public static void login()
	{
		// isLogin returns true, so this branch is the one taken. uid and sid are cleared, and
		// loginCallback reports result 0 at once on the calling thread.
		if(isLogin())
		{
			mUid = "";
			mSid = "";
			loginCallback(mUid, mSid, 0, "");
		}
		else
		{
			Message msg = mProcessHandler.obtainMessage();
			msg.what = ID_LOGIN;
			mProcessHandler.sendMessage(msg);
		}
	}
	
	private static void toLogin()
	{
    	mUid = "";
		mSid = "";
		loginCallback(mUid, mSid, 0, "");
	}

	public static boolean loginEx()
	{
		return isLogin();
	}
	
	public static boolean isLogin()
	{
		return true;
	}
	
	public static void logout()
	{
	    Message msg = mProcessHandler.obtainMessage();
	    msg.what = ID_LOGOUT;
	    mProcessHandler.sendMessage(msg);
	}
	
	/**
	 * 账号退出
	 * */
	private static void toLogout()
	{
		Log.d(TAG, "Call toLogout.");
		
		// Confirming the SDK's exit prompt passes 100 to windowFocusChanged and then kills the
		// process. Cancelling passes 200.
		GameInterface.exit(CURACTIVITY, new GameInterface.GameExitCallback() {
            @Override
            public void onConfirmExit() {
                // 恢复界面显示
                NdPlatformUtil.windowFocusChanged(100);
				exitGame();
            }

            @Override
            public void onCancelExit() {
            	//返回，恢复界面显示
            	NdPlatformUtil.windowFocusChanged(200);
            }
        });
	}
	
	public static void payForProduce(String strOrderId, String strSubject, String strBody, String strPrice, String strNumber)
	{
        final Message msg = mProcessHandler.obtainMessage();
        msg.what = ID_PAYFORPRODUCE;
        
        // All five strings go into the Bundle under fixed keys, but toPayForProduce reads only
        // OrderId and Price.
        Bundle bundle = new Bundle();
        bundle.putString("OrderId", strOrderId);
        bundle.putString("Subject", strSubject);
        bundle.putString("Body", strBody);
        bundle.putString("Price", strPrice);
        bundle.putString("Number", strNumber);
        
        msg.setData(bundle);
        mProcessHandler.sendMessage(msg);
	}
	
	private static void toFenXiang()
	{
		GameInterface.doScreenShotShare(CURACTIVITY, null);
	}
	
	private static void toPayForProduce(Bundle bundle)
	{
		if(isLogin())
		{
			String strOrderId = bundle.getString("OrderId");
			String strPrice = bundle.getString("Price");
			
			// The order id becomes the cp parameter and the price string the billing index. For
			// example, OrderId "A1" with Price "003" calls doBilling with index "003" and
			// parameter "A1".
			final String strCpParam = strOrderId;
			
			String strBillingIndex = strPrice;
			
		    GameInterface.IPayCallback billingCallback = new GameInterface.IPayCallback() {
			        @Override
			        public void onResult(int resultCode, String billingIndex, Object objStr) {
			            int nRet = 0;
			            // Maps resultCode to the native scale: 1 becomes 0, 2 becomes 1, 3 becomes
			            // 2, 0 becomes 3, and anything else becomes 4. A cancelled payment (3) is
			            // therefore reported as 2.
			            switch (resultCode) {
				            case 1:
				                // 计费成功
        				        nRet = 0;
				                break;
				            case 2:
				                // 计费失败
        				        nRet = 1;
				                break;
				            case 3:
				                // 取消计费
        				        nRet = 2;
				                break;
				            case 0:
				                // 计费结果未知
        				        nRet = 3;
				                break;
				            default:
				                nRet = 4;
				                break;
			            }
			            if (null == billingIndex) {
			                billingIndex = "";
			            }
			            rechargeCallback(nRet, strCpParam, billingIndex);
			        }
			    };
			
			Log.d(TAG,"Price/strBillingIndex = " + strBillingIndex + " ; OrderId/strCpParam = " + strCpParam);
			GameInterface.doBilling(CURACTIVITY, true, true, strBillingIndex, strCpParam, billingCallback);
		}
	}
	
	/**
	 * 购买货币
	 * */
	public static void payForCoin(String strOrderId, String strCoin)
	{
	    // This exact pair triggers the screenshot share rather than a purchase. Calling equals on
	    // the literals lets null arguments fall through to the coin path.
	    if("yidong".equals(strOrderId) && "fenxiang".equals(strCoin))
	    {
	    	Message msg = mProcessHandler.obtainMessage();
	    	msg.what = ID_FENXIANG;
	    	mProcessHandler.sendMessage(msg);
	    	
	    	return;
	    }
	    
		final Message msg = mProcessHandler.obtainMessage();
		msg.what = ID_PAYFORCOIN;
		
		Bundle bundle = new Bundle();
        bundle.putString("OrderId", strOrderId);
        bundle.putString("Coin", strCoin);
        
        msg.setData(bundle);
        mProcessHandler.sendMessage(msg);
	}
	
	private static void toPayForCoin(Bundle bundle)
	{
	}
	
	/**
	 * These are implemented in native code. The library that provides them must be loaded before
	 * any of them is called, or the call throws UnsatisfiedLinkError.
	 */
	private static native void loginCallback(String uid, String sessionId, int result, String extra);
	private static native void rechargeCallback(int result, String orderId, String billingIndex);
	private static native void windowFocusChanged(int type);
	
	private static void exitGame() {

		// killProcess ends this process at once, so no further lifecycle callbacks run.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	protected static void showLoading(String strHint)
	{
		// Creates a new indeterminate dialog that Back cannot dismiss, and it stays open until
		// hideLoading cancels it.
		progressDialog = new ProgressDialog(CURACTIVITY);
		progressDialog.setMessage(strHint);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	
	protected static void hideLoading()
	{
		if (progressDialog != null)
		{
			progressDialog.cancel();
		}
	}
	
	public static void openUrl(String strUrl, int nType)
	{
		System.out.println("------------>NdPlatformUtil - openUrl");
		// With type 100, when the billing library reports music disabled, both game volumes are
		// set to 0, and then strUrl becomes mcpparam before ID_INIT is posted. Any other type
		// opens strUrl with an ACTION_VIEW intent, which throws ActivityNotFoundException if no
		// app handles it.
		if(nType == 100)
		{
			if (!GameInterface.isMusicEnabled()) {
				// 关闭声音
				Cocos2dxActivity.setBackgroundMusicVolume(0F);
				Cocos2dxActivity.setEffectsVolume(0F);
            }
			mcpparam = strUrl;
			initSDK();
		}
		else
		{
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.setData(Uri.parse(strUrl));   //设置一个URL
			CURACTIVITY.startActivity(intent);
		}
	}
	
	public static String getPhoneNumber()
	{
		return "";
	}
	
	/**
	 * Prepares an SMS; the message itself is not sent.
	 * */
	public static void sendSMS(String mobile, String content)
	{
		Log.d(TAG, "Send SMS Data: " + content);
		// Only content of 70 or more characters is split with divideMessage. A null content throws
		// inside the try, where it is logged and not rethrown.
		try
		{
			SmsManager smsManger = SmsManager.getDefault();
			
			PendingIntent pi = PendingIntent.getBroadcast(CURACTIVITY, 0, new Intent(), 0);
			
			// 拆分短信内容（手机短信长度限制）
			if(content.length() >= 70)
			{
				List<String> divideContents = smsManger.divideMessage(content);
				for(String text : divideContents)
				{
				}
			}
		}
		catch (Exception e)
		{
			Log.d(TAG, "Send SMS Exception");
		} 
	}
	
	/**
	 * 处理资源暂停
	 */
	public static void handleWindowFocusChanged(int hasFoucs) {
		windowFocusChanged(hasFoucs);
	}
	
	/**
	 * new Handler() binds to the Looper of the thread that initializes this class, so every posted
	 * call runs on that thread, and that thread must have a Looper.
	 */
	private static Handler mProcessHandler = new Handler(){
		 
		 public void handleMessage(Message msg)
		 {
			 switch(msg.what)
			 {
			 case ID_INIT:
				 toInitSDK(false);
				 break;
			 case ID_LOGIN: 
				 toLogin();
				 break;
			 case ID_LOGINEX: 
				 break;
			 case ID_LOGOUT:
				 toLogout();
				 break;
			 case ID_CHKVER:
				 break;
			 case ID_PAYFORPRODUCE:
				 Bundle bundle = msg.getData();
				 toPayForProduce(bundle);
				 break;
			 case ID_PAYFORCOIN:
				 Bundle bundleCoin = msg.getData();
				 toPayForCoin(bundleCoin);
				 break;
			 case ID_PLATFORM:
				 toEnterPlatform();
				 break;
			 case ID_FENXIANG:
				 toFenXiang();
				 break;
			 default:
			 }
		 }
	};
	
	
    private static GameInterface.ILoginCallback mILoginCallback = new GameInterface.ILoginCallback() {
        @Override
        public void onResult (int resultCode, String userId, Object objStr) {
            // 登录结果
            // resultCode == 2||1 账号成功
            // resultCode == 22||11 账号失败
            // 其他 账号未知
            int nRet = 2;
            // 1 or 2 maps to 0, 11 or 22 maps to 1, and any other code maps to 2, so 11 reports 1.
            // A null or empty userId becomes an empty uid.
            if (2 == resultCode || 1 == resultCode) {
                nRet = 0;// 账号成功
            } else if (22 == resultCode || 11 == resultCode) {
                nRet = 1;// 账号失败
            } else {
                nRet = 2;// 账号未知
            }
            String strUid = "";
            if (null == userId || userId.length() < 1) {
                    strUid = "";
            } else {
            	strUid = userId;
            }
            NdPlatformUtil.loginCallback(strUid, "", nRet, "YDLOGIN");
        }
    };
}
