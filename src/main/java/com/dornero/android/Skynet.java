/*
 * Static facade that routes game-SDK calls to plugins that PluginManager loads. initialize starts
 * a background HandlerThread and stores its Handler in sApiHandler. The runnable it posts there
 * loads config and cache through reflection, loads all plugins, starts tracking and a service, and
 * hands the skynet plugin's own initialize to a single-thread executor. Every public entry point
 * except getSkynetUser calls checkInit, then posts a runnable to that same handler. The runnable
 * finds a plugin by name ("user", "payment", "charge", "float_layer") and turns its PluginResult
 * into the caller's callback interface. Because the looper runs tasks in FIFO order, calls posted
 * after initialize run after the init runnable.
 */
package com.dornero.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;
import com.s1.lib.plugin.dynload.config.DynConfig;
import com.s1.lib.plugin.dynload.util.FileUtils;
import com.s1.lib.plugin.dynload.util.Logger;
import com.s1.lib.plugin.dynload.util.ServiceUtil;
import com.s1.lib.plugin.interfaces.ChargeFrameInterface;
import com.s1.lib.plugin.interfaces.FloatLayerInterface;
import com.s1.lib.plugin.interfaces.PaymentFrameworkInterface;
import com.s1.lib.plugin.interfaces.UserInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Skynet {
	/**
	 * Only tests that the handler exists. initialize sets sApiHandler before its posted work runs,
	 * so passing this check does not mean plugins are loaded yet.
	 */
	static void checkInit() {
		if (sApiHandler == null)
			throw new IllegalStateException("please invoke Skynet.initialize() first");
	}
	
	/**
	 * Looks up the plugin registered as "skynet" and invokes a method on it by name, with explicit
	 * parameter types so the plugin can pick the matching overload. It is only called from the
	 * task that initialize submits after loadAllPlugins succeeds.
	 */
	static Object invokeSkynetPluginMethod(
			final String methodName,
			final Class<?>[] argsType,
			final Object[] args) {
		return PluginManager.getDefault(null)
				.findPlugin("skynet")
				.invoke(methodName, argsType, args);
	}
	
	public static class OrderInfo {
		/**
		 * The constructor ignores its int, so the numbers in brackets are stored nowhere.
		 * requestOrder maps server codes 1, 2 and anything else to OK, WAITING and FAILED, not to
		 * these numbers.
		 */
		public static enum OrderStatus {
			OK(0),   // 支付成功
			FAILED(1), // 失败
			WAITING(3);  // 支付中
			
			OrderStatus(int status) {
			}
		}
		
		public OrderStatus status;
		public String orderId;
	}
	
	/**
	 * showLoginView copies every entry of the plugin's JSON object into the bundle, so the bundle
	 * holds whatever keys the plugin returned. These constants are not read in this class.
	 */
	public static interface LoginListener {
		static final String EXTRAS_OPEN_ID = "open_id";
		static final String EXTRAS_SESSION_ID = "session_id";
		static final String EXTRAS_GAME_ID = "game_id";
		static final String EXTRAS_EXTRA_INFO = "extra_info";
		
		void onUserLoggedIn(Bundle userInfoBundle);
		void onLoginCanceled();
	}
	
	public static interface OrderCallback {
		void onOrderStatusGot(ArrayList<OrderInfo> orders);
		void onOrderStatusGotFailed(String message);
	}
	
	public static interface ChargeCallback {
		void onOrderCreated(String extraInfo, String serverId, String orderId);
		void onChargePageFinished();
	}
	
	/**
	 * Stays null until the first initialize call, and checkInit uses that null as its "not
	 * initialized" signal.
	 */
	static Handler sApiHandler;
	static final Handler sMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set from SkynetConfig.DEBUG_VERSION by loadSkynetConfig. It gates the SDK-version log and
	 * the order-parsing stack traces.
	 */
	static boolean openDebug = false;
	static Object skynetCache ;
	/**
	 * A single worker, so the skynet plugin's initialize runs off the api thread without blocking
	 * the handler queue.
	 */
	static final ExecutorService es = Executors.newSingleThreadExecutor();
	/**
	 * Filled from the cache by initSkynetCache, then passed to PluginManager, DsStateAPI and the
	 * S1 service. It may be empty if the cache has no channel id.
	 */
	static String channel_id;
	/**
	 * Set on the api thread after plugins load. getSkynetUser reads it on the caller's thread and
	 * returns null while it is false.
	 */
	static boolean sHasInitializingDone;
	public static void initialize(final Activity activity, final SkynetSettings settings) {
		
		// Repeated initialize calls reuse one thread, but each call still posts another full init
		// runnable.
		if(sApiHandler == null){//创建sApiHandler
		    HandlerThread thread = new HandlerThread("api_call_thread",Process.THREAD_PRIORITY_BACKGROUND);  
		    thread.start();  
		    sApiHandler = new Handler(thread.getLooper());
		}
		
		Runnable initRunnable = new Runnable(){
			@Override
			public void run() {
				long a = System.currentTimeMillis();
				
				PluginManager manager = PluginManager
						.getDefault(activity, settings.key, false);
				Logger.debug("PluginManager.getDefault时间====>"+(System.currentTimeMillis()-a));
				// The non-short-circuit & runs initSkynetCache even when loadSkynetConfig fails, so
				// both log their errors. loadSkynetConfig must come first because it sets openDebug,
				// which initSkynetCache reads.
				boolean all = loadSkynetConfig( activity.getApplicationContext() ) &
						initSkynetCache(activity.getApplicationContext(), settings );
				// Throwing ends the init runnable before plugins load, so sHasInitializingDone
				// stays false.
				if (!all)
					throw new RuntimeException("See logs above");
				
				// setCacheCurrentActivity runs right away, using skynetCache from initSkynetCache.
				// The float-view check it posts runs only after this runnable returns, by which time
				// plugins are loaded.
				setCurrentActivity(activity); // FIXME: 可能需要由用户来调用setCurrentActivity
				
				//----------步骤一加载插件-----------
				manager.setChannelId(channel_id);
				boolean loadResult = manager.loadAllPlugins();
				if (!loadResult)
					throw new RuntimeException("See logs above");
				
				// Tracking is set up after plugin loading succeeds, with the channel id read from
				// the cache. A failure here is only logged.
				initDsStateApi(activity,settings.key);

				// The api thread does not wait for this task. sHasInitializingDone is set right
				// after submit, possibly before the skynet plugin's initialize has run. The null
				// result handler means no result comes back.
				es.submit(new Runnable(){

					@Override
					public void run() {

						invokeSkynetPluginMethod(
								"initialize",
								new Class<?>[]{Activity.class, String.class, String.class, PluginResultHandler.class},
								new Object[]{activity, settings.key, settings.secret, null});
					
					}});
				
				sHasInitializingDone = true;
				
				//开启s1Service
				startS1Service(activity,settings.key,channel_id);
				
				Logger.debug("skeynet initialize时间====>"+(System.currentTimeMillis()-a));
			}};
				
		sApiHandler.post(initRunnable);
	
	}
	
	/**
	 * Looks up SkynetConfig by reflection and runs checkConfig. It then copies DEBUG_VERSION into
	 * both openDebug and DynConfig, and the feed URL into DynConfig. Any failure is logged and
	 * returns false: a missing class or field, or checkConfig itself throwing (wrapped by invoke).
	 * Values already assigned before the failure stay set.
	 */
	static boolean loadSkynetConfig(Context context){
		Class<?> skynetConfig = null;
		boolean isSucceed = false;
		try {
			skynetConfig = Class.forName("com.s1.lib.config.SkynetConfig");
			skynetConfig.getMethod("checkConfig", Context.class).invoke(null,context);
			DynConfig.DEBUG_VERSION = openDebug = skynetConfig.getField("DEBUG_VERSION").getBoolean(null);
			DynConfig.REQUEST_URL =  (String)skynetConfig.getField("SKYNET_FEED_URL").get(null);
			isSucceed = true;
		} catch (Exception e) {
			FileUtils.logError("反射调用SkynetConfig.checkConfig出错!===>", e);
		}
		
		return isSucceed;
		
	}
	
	@SuppressWarnings("unused")
	static boolean initSkynetCache(Context context, SkynetSettings settings ){
		Class<?> skynetCacheCls = null;
		boolean isSucceed = false;
		try {
			skynetCacheCls = Class.forName("com.s1.lib.internal.SkynetCache");
			skynetCache  = skynetCacheCls.getMethod("get",Context.class).invoke(null, context);
			skynetCacheCls.getMethod("put",String.class,Object.class).invoke(skynetCache, skynetCacheCls.getField("KEY_CONSUMER_KEY").get(null),settings.key);
			skynetCacheCls.getMethod("put",String.class,Object.class).invoke(skynetCache, skynetCacheCls.getField("KEY_CONSUMER_SECRET").get(null),settings.secret);
			skynetCacheCls.getMethod("commit").invoke(skynetCache);
			
			//获取渠道号
			Method getChannelId = skynetCacheCls.getMethod("getChannelId");
			String sdkVersion = (String) skynetCacheCls.getMethod("getSdkVersion").invoke(skynetCache);
			if(openDebug){
				Log.i("Skynet", "SDK_VERSION="+sdkVersion);
			}
			// An empty or null channel id still counts as success; the id is only logged when it
			// is non-empty.
			channel_id = (String) getChannelId.invoke(skynetCache);
			if(!TextUtils.isEmpty(channel_id) ){
				Logger.log("获取渠道号成功  cid: "+channel_id);
			}
			
			isSucceed = true;
		} catch (Exception e) {
			FileUtils.logError("反射调用skynetCache出错!===>", e);
		}
		
		return isSucceed;
	}

	private static void setCacheCurrentActivity(Activity activity){
		// Does nothing while skynetCache is null, which happens when initSkynetCache failed or has
		// not run yet.
		if(skynetCache!=null){//自动setCurrentActivity
			try {
				skynetCache.getClass().getMethod("setCurrentActivity",Activity.class).invoke(skynetCache, activity);
			} catch (Exception e) {
				FileUtils.logError("反射调用setCurrentActivity出错!===>", e);
			}
		}
	}
	
	/**
	 * Reaches the tracking library through reflection, so a missing class is logged rather than
	 * stopping initialization.
	 */
	static void initDsStateApi(Activity activity,String key){
		try {
			Class<?> clazz = Class.forName("com.dsstate.track.DsStateAPI");
					clazz.getMethod("initApi",Context.class,String.class,String.class).invoke(null, activity.getApplicationContext(),key,channel_id);
			
		} catch (Exception e) {
			FileUtils.logError("反射调用DsStateAPI出错!===>", e);
		} 
	}
	//TODO: catch exception
	static void startS1Service(Activity activity,String key,String channel_id){
		// Runs last in the init runnable, after sHasInitializingDone is already true, so a failure
		// here does not reset that flag.
		Bundle bundle = new Bundle();
		bundle.putString("key_consume_key", key);
		bundle.putString("key_channel_id", channel_id);
		ServiceUtil.startService(activity.getApplicationContext(), bundle);
	}
	
	//TODO: catch exception
	public static SkynetUser getSkynetUser() {
		// Unlike the other entry points, this runs synchronously on the caller's thread rather
		// than through sApiHandler.
		checkInit();
		
		if (!sHasInitializingDone)
			return null;
		
		PluginManager manager = PluginManager.getDefault(null);
		UserInterface user = (UserInterface) manager.findPlugin("user");
		
		PluginResult result = user.getSkynetUser();
		// Any non-OK status yields null, the same as calling before initialization finishes.
		if (result.getStatus() == PluginResult.Status.OK) {
			return (SkynetUser) result.asObject(SkynetUser.class);
		}
		
		return null;
	}
	
	/**
	 * ignore is passed straight to the plugin. The public overload sends true and
	 * autoShowFloatView sends false. Exceptions are printed, not rethrown, including a missing
	 * float_layer plugin failing on a null reference.
	 */
	private static void showFloatView(final Activity activity, final boolean ignore) {
		checkInit();
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					PluginManager manager = PluginManager.getDefault(null);
					FloatLayerInterface impl = (FloatLayerInterface) manager.findPlugin("float_layer");
					impl.showFloatView(activity,ignore);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		// When reached from autoShowFloatView, which already runs on the api thread, this queues a
		// further task that runs after the current one.
		sApiHandler.post(runnable);
	}
	
	public static void showFloatView(final Activity activity) {
		showFloatView(activity,true);
	}
	
	public static void hideFloatView(final Activity activity) {
		checkInit();
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					PluginManager manager = PluginManager.getDefault(null);
					FloatLayerInterface impl = (FloatLayerInterface) manager.findPlugin("float_layer");
					impl.hideFloatView(activity);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		sApiHandler.post(runnable);
	}
	
	/**
	 * The cache learns the activity at once on the caller's thread, while the float-view check is
	 * queued behind any pending api work.
	 */
	public static void setCurrentActivity(final Activity activity) {
		checkInit();
		
		//在每次切换或者出现activity的时候，调用这个方法
		
		//检测是否需要弹出浮标
		setCacheCurrentActivity(activity);
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				autoShowFloatView(activity);
				
			}
		};
		sApiHandler.post(runnable);
	}
	
	/**
	 * 检测是否有权限使用插件，如有权限则自动弹出浮标  
	 * @param activity
	 */
	static void autoShowFloatView(Activity activity) {
		// Runs on the api thread. The float view appears only when the user plugin exists and
		// reports isAuthorized. A null plugin shows nothing.
		try {
			PluginManager manager = PluginManager.getDefault(null);
			UserInterface user = (UserInterface) manager.findPlugin("user");
			if(user != null){//判断是否有权限使用
				if(user.isAuthorized()){
					showFloatView(activity,false);
				}
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示s1账号融合登录界面,即登录界面
	 * @param activity 
     * @param extraInfo  额外信息
	 * @param listener 监听登录
	 */
	public static void showLoginView(final Activity activity, final String extraInfo, final LoginListener listener) {
		checkInit();
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				PluginManager manager = PluginManager.getDefault(null);
				UserInterface user = (UserInterface) manager.findPlugin("user");
				PluginResultHandler pluginListener = new PluginResultHandler() {
					
					@Override
					public void onHandlePluginResult(PluginResult result) {
						
						// A JsonObject raw message counts as a login. Each value is converted with
						// getAsString, so the bundle holds flat strings. Any other raw message
						// type reports a cancel.
						Object obj = result.getRawMessage();
						// With a null listener the plugin's result is ignored entirely.
						if(listener != null){
							if(obj instanceof JsonObject){
								JsonObject jobj = (JsonObject)obj;
								Set<Map.Entry<String, JsonElement>> eset = jobj.entrySet();
								Bundle b = new Bundle();
								
								for(Map.Entry<String, JsonElement> entry :eset){
									b.putString(entry.getKey(), entry.getValue().getAsString());
								}
								
								listener.onUserLoggedIn(b);
							}else{
								listener.onLoginCanceled();//返回字符串时,认为是失败的
							}
						}
					}
				};
				user.showLoginView(activity,extraInfo,pluginListener);
			}
		};
		
		sApiHandler.post(runnable);
	}
	
	/**
	 * 查询订单信息
	 * @param orderIds
	 * @param cb
	 */
	public static void requestOrder(final OrderCallback cb, final String... orderIds) {
		checkInit();
		
		Runnable runnable = new Runnable() { 
			@Override
			public void run() {
				PluginManager manager = PluginManager.getDefault(null);
				PaymentFrameworkInterface impl = (PaymentFrameworkInterface) manager.findPlugin("payment");
				PluginResultHandler orderCallback = new PluginResultHandler() {
					@Override
					public void onHandlePluginResult(PluginResult result) {
						// FIXME: 忽略了多个请求返回结果有个请求失败的情况
						PluginResult.Status status= result.getStatus();

						// On OK, the message must hold a "result" array. For example,
						// [{"order_id":"a","status":2}] gives one OrderInfo with orderId "a" and
						// status WAITING. Statuses other than OK and ERROR trigger no callback.
						if(status == PluginResult.Status.OK){
							String message = result.getMessage();
							ArrayList<OrderInfo> al = new ArrayList<OrderInfo>();
							
							try {
								JSONObject mesObj = new JSONObject(message);
								JSONArray jsonarr = (JSONArray) mesObj.get("result");
								int n = jsonarr.length();
								for(int i=0;i<n;i++){
									OrderInfo orderInfo = new OrderInfo();
									JSONObject jobj = jsonarr.getJSONObject(i);
									orderInfo.orderId = jobj.getString("order_id");
									int os = jobj.getInt("status");
									if(os == 1){
										orderInfo.status = OrderInfo.OrderStatus.OK;
									}else if(os==2){
										orderInfo.status = OrderInfo.OrderStatus.WAITING;
									}else{
										orderInfo.status = OrderInfo.OrderStatus.FAILED;
									}
									al.add(orderInfo);
								}								
							} catch (Exception e) {
								if(openDebug)e.printStackTrace();
							}	
							if(cb != null)cb.onOrderStatusGot(al);	
							
						} else if (status == PluginResult.Status.ERROR) {
							if(cb != null)cb.onOrderStatusGotFailed(result.getMessage());
						}
					}
				};
				
				// The varargs reach the plugin as an array. Calling with no ids passes an empty
				// array.
				impl.requestOrder(orderCallback, orderIds);
			}
		};
		
		sApiHandler.post(runnable);
	}
	
	/**
	 * 打开界面-个人信息管理
	 */
	public static void showUserSettingsPage() {
		checkInit();
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// 是否需要支持无插件
				PluginManager manager = PluginManager.getDefault(null);
				UserInterface impl = (UserInterface) manager.findPlugin("user");
				// No callback is given, so the caller learns nothing about when the page closes.
				impl.showSettingsPage();
			}
		};
		
		sApiHandler.post(runnable);
	}
	
	/**
	 * 打开界面-充值
     * @param extraInfo  额外信息
	 */
	public static void showChargePage(final String extraInfo,
									  final String serverId,
									  final ChargeCallback cb) {
		checkInit();
		
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// 是否需要支持无插件
				PluginResultHandler callback = new PluginResultHandler() {
					@Override
					public void onHandlePluginResult(PluginResult result) {
						// On OK, the raw message is read as a JsonObject with extra_info, order_id
						// and server_id. These locals shadow the method's parameters, so the
						// callback reports the plugin's values. Any other status reports
						// onChargePageFinished.
						if (result.getStatus() == PluginResult.Status.OK) {
							JsonObject rawMessage = (JsonObject) result.getRawMessage();
							String extraInfo = rawMessage.get("extra_info").getAsString();
							String orderId = rawMessage.get("order_id").getAsString();
							String serverId = rawMessage.get("server_id").getAsString();
							if(cb != null)cb.onOrderCreated(extraInfo, serverId,orderId);
						} else {
							if(cb != null)cb.onChargePageFinished();
						}
					}
				};
				PluginManager manager = PluginManager.getDefault(null);
				ChargeFrameInterface impl = (ChargeFrameInterface)manager.findPlugin("charge");
				impl.showChargeView(extraInfo,serverId, callback);
			}
		};
		
		sApiHandler.post(runnable);
	}
	
	/**
	 * Same callback adaptation as the overload above, but the price and description also go to the
	 * charge plugin.
	 */
	public static void showChargePage(final float price,
			  final String desc,
			  final String extraInfo,
			  final String serverId,
			  final ChargeCallback cb) {
		checkInit();

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// 是否需要支持无插件
				PluginResultHandler callback = new PluginResultHandler() {
					@Override
					public void onHandlePluginResult(PluginResult result) {
						// Order details come from the plugin's JSON rather than the arguments. A
						// non-OK status means the page finished without a created order.
						if (result.getStatus() == PluginResult.Status.OK) {
							JsonObject rawMessage = (JsonObject) result.getRawMessage();
							String extraInfo = rawMessage.get("extra_info").getAsString();
							String orderId = rawMessage.get("order_id").getAsString();
							String serverId = rawMessage.get("server_id").getAsString();
							if(cb != null)cb.onOrderCreated(extraInfo, serverId,orderId);
						} else {
							if(cb != null)cb.onChargePageFinished();
						}
					}
				};
				PluginManager manager = PluginManager.getDefault(null);
				ChargeFrameInterface impl = (ChargeFrameInterface)manager.findPlugin("charge");
				impl.showChargeView(price,desc,extraInfo,serverId, callback);
			}
		};

		sApiHandler.post(runnable);
	}
	
	
}
