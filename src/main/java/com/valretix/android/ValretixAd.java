/*
 * Exposes a static ad and analytics API that forwards each call by method name, with explicit
 * parameter types, to plugins that PluginManager finds under the keys "ad" and "analysis".
 * initialize lazily starts one background HandlerThread, loads all plugins on it, invokes the ad
 * plugin's initialize and then sets sHasInited. Most later calls are queued on that same handler,
 * so they run in posting order after the initialize task. Plugin results arrive through
 * PluginResultHandler objects; their messages or statuses are decoded and re-posted to the main
 * looper before any listener method runs. A few methods (generateBannerView, isCachedAdReady,
 * getCachedAd, trackPayment and others) call the plugin synchronously on the caller's thread and
 * need initialization to have finished already.
 */
package com.valretix.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;
import com.s1.lib.plugin.interfaces.AdAnalysisPluginInterface;
import com.s1.lib.plugin.interfaces.AdPluginInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Holds only static state and static methods; every public method is reached without an instance.
 */
public class ValretixAd {

    /**
     * Null until the first initialize call creates it; checkInit guards every post to it, because
     * sHasCallInit is set only after this field has been assigned.
     */
    static Handler sInterfaceHandler;

    /**
     * Set synchronously on the caller's thread inside initialize, before the init task runs, so it
     * means "initialize was called", not "initialize finished".
     */
    private static boolean sHasCallInit;

    /**
     * Holds the isFromSDK flag of the latest internal initialize call; while it is true, the
     * public initialize returns without doing anything.
     */
    private static boolean mFromSDK;

    /**
     * Set on the background thread once plugin loading and the ad plugin's initialize have
     * returned (or, when isFromSDK is true, failed and been caught); checkInitReady reads it.
     */
    static boolean sHasInited;

    /**
     * Bound to the main looper; every listener callback in this class is delivered through it,
     * never on the plugin or background thread.
     */
    static Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Values for the fullType argument of activatePromotionAd, matching its documented 1 = full
     * screen, 0 = not full screen.
     */
    public static final int TYPE_PROMOTION_NOT_FULL_SCREEN = 0;
    public static final int TYPE_PROMOTION_FULL_SCREEN = 1;

    /**
     * Values passed as mediaAdType to generateBannerView; they are handed to the plugin as a plain
     * int without any range check here.
     */
    public static final int TYPE_BANNER_DEFAULT = 0;
    public static final int TYPE_BANNER_DETAIL = 1;
    public static final int TYPE_BANNER_INSERT = 2;
    public static final int TYPE_BANNER_FLOATING = 3;

    /**
     * Shared by preloadPromotionAd and both refreshPromotionAd overloads: success carries the OK
     * result converted to ValretixAdInfo, failure is called only for ERROR status, and any other
     * status produces no callback.
     */
    public interface LoadAdCallback {

        void onAdLoadSuccess(ValretixAdInfo info);

        void onAdLoadFailed();
    }

    /**
     * Used by preloadListAd; failure is reported for every non-OK status and also when converting
     * the OK result to a list throws.
     */
    public interface LoadAdListCallback {

        void onAdListLoadSuccess(ArrayList<ValretixAdInfo> list);

        void onAdListLoadFailed();
    }

    /**
     * Only plugin messages beginning with "onAdDismiss" reach this listener; every other message
     * from showListAdView is dropped.
     */
    public interface AdListEventListener {
        // 广告被关闭后回调
        void onAdDismiss();
    }

    /**
     * 异步初始化接口
     *
     */
    public interface InitializeListener {

        /**
         * 初始化接口回调
         */
        void onInitializeFinish();
    }

    /**
     * onConfigRetrieve receives the "retrieveName" field of a JSON message whose "status" is 0; a
     * non-zero status calls onConfigRetrieveFailed.
     */
    public interface RetrieveConfigListener {

        void onConfigRetrieve(String config);

        void onConfigRetrieveFailed();
    }

    /**
     * Banner广告操作事件状态回调
     */
    public interface BannerAdEventListener {

        /** 用户行为回调
         * @param operation 行为标识
         * */
        void onAdActionCallback(String operation);

        /**
         * Fired for any banner plugin message that starts with "onAdReady".
         */
        void onAdReady();

        /**
         * Fired only when the banner message equals "onAdFailed" exactly, unlike the promotion
         * listener, which matches the prefix.
         */
        void onAdFailed();
    }

    /**
     * Each method corresponds to a plugin message: prefix matches for ready, dismiss, failed and
     * action, but an exact match for "onAdPresent".
     */
    public interface PromotionAdEventListener {

        void onAdReady();

        void onAdDismiss();

        void onAdPresent();

        /** 广告失败回调 */
        void onAdFailed();

        void onAdActionCallback(String operation);
    }

    /**
     * 初始化广告系统。<br>
     *
     * @param activity       启动广告的当前Activity
     * @param appkey         广告宿主应用的AppKey
     * @param listener       初始化结果异步通知监听器
     */
    public static void initialize(final Activity activity, final String appkey, final InitializeListener listener) {
        // Once an internal initialize has stored mFromSDK as true, public calls here are ignored,
        // so the listener passed in is never notified.
        if (!mFromSDK) {
            initialize(activity, appkey, false, listener);
        }
    }

    /**
     * With isFromSDK true, exceptions from the plugin's initialize are printed and swallowed, so
     * sHasInited still becomes true and the listener still fires; with false, an exception escapes
     * the runnable on the background thread and neither happens.
     */
    static void initialize(final Activity activity, final String appkey, final boolean isFromSDK, final InitializeListener listener) {
        // 使用同一个Handler保证加载相关的流程中各个任务是依次执行不会交错
        // The thread is created once, and later initialize calls reuse it.
        if (sInterfaceHandler == null) {
            // The thread is named so it can be told apart in thread dumps; it is never quit, and
            // its looper serves every posted call that follows.
            HandlerThread handlerThread = new HandlerThread("interface_handler");
            handlerThread.start();
            sInterfaceHandler = new Handler(handlerThread.getLooper());
        }
        // Set before posting, so a call made right after initialize returns passes checkInit and
        // its task is queued behind the init task.
        sHasCallInit = true;
        // Stored on the caller's thread before the task is posted; a true value makes every later
        // public initialize call a no-op.
        mFromSDK = isFromSDK;
        sInterfaceHandler.post(new Runnable() {

            @Override
            public void run() {
                // Plugins must be loaded before invokeAdPluginMethod looks up the "ad" plugin, so
                // loadAllPlugins runs ahead of the plugin's initialize in this same task.
                PluginManager pm = PluginManager.getDefault(activity);

                pm.loadAllPlugins();

                if (isFromSDK) {
                    try {
                        invokeAdPluginMethod("initialize", new Class<?>[] {Activity.class, String.class},
                                new Object[] {activity, appkey});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    invokeAdPluginMethod("initialize", new Class<?>[] {Activity.class, String.class},
                            new Object[] {activity, appkey});
                }
                // Set only after the plugin's initialize has returned, so synchronous methods
                // guarded by checkInitReady never see a half-initialized plugin on this path.
                sHasInited = true;
                // 结果要回到UI线程执行
                sMainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // A null listener is allowed; initialization still completes and
                        // sHasInited is still set.
                        if (listener != null) {
                            listener.onInitializeFinish();
                        }
                    }
                });
            }
        });
    }

    /**
     * 调用广告插件接口中的方法
     *
     *
     * @param methodName  方法名
     * @param paramTypes  参数类型, 不含参数则需传入null
     * @param params      参数列
     */
    static Object invokeAdPluginMethod(String methodName, Class<?>[] paramTypes, Object[] params) {
        // Obtains the manager with a null context and finds the ad plugin by the key "ad"; if
        // nothing is registered under that key, adp is null and the invoke call throws
        // NullPointerException.
        PluginManager mgr = PluginManager.getDefault(null);
        AdPluginInterface adp = (AdPluginInterface) mgr.findPlugin("ad");
        // Returns whatever the plugin returns; callers cast it to the expected type, so a
        // mismatched or null result fails at the cast or unboxing in the caller.
        return adp.invoke(methodName, paramTypes, params);
    }

    /**
     * 检查是否进行过初始化，未初始化会抛出异常
     */
    static void checkInitReady() {
        // Guards methods that call the plugin directly on the caller's thread; they cannot rely on
        // queue order, so they need the init task to have actually finished.
        if (!sHasInited) {
            throw new IllegalStateException("please invoke ValretixAd.initialize() first");
        }
    }

    /**
     * only check invoke initialize method
     */
    static void checkInit() {
        // This only shows that initialize was called. That is enough for work posted to
        // sInterfaceHandler, because the initialize task was queued first on the same thread and
        // runs before it.
        if(!sHasCallInit){
            throw new IllegalStateException("please invoke ValretixAd.initialize() first");
        }
    }

    /**
     * 激活一个全屏广告<br>
     *
     * @param activity 广告当前显示在的Activity
     * @param bid      广告位ID
     */
    public static void activatePromotionAd(final Activity activity, final String bid,
                                           final PromotionAdEventListener listener) {
        // Throws on the caller's thread before anything is queued if initialize was never called.
        checkInit();
        // 这个类型需要写成局部变量，否则不能在Runnable里引用
        final PluginResultHandler handler =
                new PluginResultHandler() {

                    @Override
                    public void onHandlePluginResult(PluginResult result) {
                        // The message is read here, on the thread that delivers the result, and
                        // only the final String is captured for the main-thread runnable.
                        final String message = result.getMessage();
                        // 结果要回到UI线程执行
                        sMainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                String adActionStart = "onAdActionCallback";
                                // Checks run in order and only the first match fires; for example
                                // "onAdReady:x" calls onAdReady, while "onAdPresent:x" matches
                                // nothing, because onAdPresent needs an exact match.
                                if (message != null && listener != null) {
                                    if (message.startsWith("onAdReady")) {
                                        listener.onAdReady();
                                    } else if (message.equals("onAdPresent")) {
                                        listener.onAdPresent();
                                    } else if (message.startsWith("onAdDismiss")) {
                                        listener.onAdDismiss();
                                    } else if (message.startsWith("onAdFailed")) {
                                        listener.onAdFailed();
                                    } else if (message.startsWith(adActionStart)) {
                                        // Skips the prefix plus one separator character:
                                        // "onAdActionCallback" is 18 characters, so
                                        // "onAdActionCallback:click" yields substring(19) =
                                        // "click"; a message of the bare prefix with nothing after
                                        // it makes substring throw.
                                        String action = message.substring(adActionStart.length() + 1);
                                        listener.onAdActionCallback(action);
                                    }
                                }
                            }
                        });
                    }
                };
        // Queued behind the initialize task on the same thread, so the plugin is initialized
        // before this call reaches it.
        sInterfaceHandler.post(new Runnable() {

            @Override
            public void run() {
                invokeAdPluginMethod("activatePromotionAd",
                        new Class<?>[] {Activity.class, String.class, PluginResultHandler.class},
                        new Object[] {activity, bid, handler});
            }
        });
    }

    /**
     * 激活一个插屏广告<br>
     *
     * @param activity 广告当前显示在的Activity
     * @param fullType  1: 全屏  0: 非全屏
     * @param bid      广告位ID
     */
    public static void activatePromotionAd(final Activity activity, final int fullType, final String bid,
                                           final PromotionAdEventListener listener) {
        // Same flow as the three-argument overload; fullType is the only extra argument and uses
        // the TYPE_PROMOTION_* values.
        checkInit();
        // 这个类型需要写成局部变量，否则不能在Runnable里引用
        final PluginResultHandler handler =
                new PluginResultHandler() {

                    @Override
                    public void onHandlePluginResult(PluginResult result) {
                        final String message = result.getMessage();
                        // 结果要回到UI线程执行
                        sMainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                String adActionStart = "onAdActionCallback";
                                if (message != null && listener != null) {
                                    if (message.startsWith("onAdReady")) {
                                        listener.onAdReady();
                                    } else if (message.equals("onAdPresent")) {
                                        listener.onAdPresent();
                                    } else if (message.startsWith("onAdDismiss")) {
                                        listener.onAdDismiss();
                                    } else if (message.startsWith("onAdFailed")) {
                                        listener.onAdFailed();
                                    } else if (message.startsWith(adActionStart)) {
                                        String action = message.substring(adActionStart.length() + 1);
                                        listener.onAdActionCallback(action);
                                    }
                                }
                            }
                        });
                    }
                };
        sInterfaceHandler.post(new Runnable() {

            @Override
            public void run() {
                // int.class is declared so the plugin's overload with a primitive int parameter is
                // selected; fullType is autoboxed into the Object array.
                invokeAdPluginMethod("activatePromotionAd",
                        new Class<?>[] {Activity.class, int.class, String.class, PluginResultHandler.class},
                        new Object[] {activity, fullType, bid, handler});
            }
        });
    }

    /**
     * 生成Banner广告显示View<br>
     *
     * @param ac 用于广告在当前Activity显示
     * @param mediaAdType 广告类型
     *                              详见{@link  ValretixAd#TYPE_BANNER_DEFAULT} <br>
     *                              {@link  ValretixAd#TYPE_BANNER_DETAIL} <br>
     *                              {@link  ValretixAd#TYPE_BANNER_INSERT} <br>
     *                              {@link  ValretixAd#TYPE_BANNER_FLOATING} <br>
     * @param listener      监听状态回调
     */
    public static View generateBannerView(final Activity ac, final int mediaAdType, final BannerAdEventListener listener) {
        // Returns a View immediately, so the plugin is called synchronously and initialization
        // must already be finished; calling before onInitializeFinish throws
        // IllegalStateException.
        checkInitReady();
        // 这个类型需要写成局部变量，否则不能在Runnable里引用
        final PluginResultHandler handler =
                new PluginResultHandler() {

                    @Override
                    public void onHandlePluginResult(PluginResult result) {
                        final String message = result.getMessage();
                        // 结果要回到UI线程执行
                        sMainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                final String adActionStart = "onAdActionCallback";

                                if (message != null && listener != null) {
                                    if (message.startsWith("onAdReady")) {
                                        listener.onAdReady();
                                    } else if (message.equals("onAdFailed")) {
                                        listener.onAdFailed();
                                    } else if (message.startsWith(adActionStart)) {
                                        String action = message.substring(adActionStart.length() + 1);
                                        listener.onAdActionCallback(action);
                                    }
                                }
                            }
                        });
                    }
                };
        // The plugin's return value is cast to View; a null return passes through to the caller as
        // null.
        return (View) invokeAdPluginMethod("generateBannerView",
                new Class<?>[] {Activity.class, int.class, PluginResultHandler.class},
                new Object[] {ac, mediaAdType, handler});
    }

    /**
     * 生成自定义尺寸的Banner<br>
     *
     * @param ac 用于广告在当前Activity显示
     * @param bannerWidthPX width of banner view in px
     * @param bannerHeightPX heigth of banner view in px
     * @param listener      监听状态回调
     */
    public static View generateBannerView(final Activity ac, final int bannerWidthPX, final int bannerHeightPX,
                                          final BannerAdEventListener listener) {
        // Same as the typed overload, except the plugin receives explicit width and height in
        // pixels instead of a banner type.
        checkInitReady();
        // 这个类型需要写成局部变量，否则不能在Runnable里引用
        final PluginResultHandler handler =
                new PluginResultHandler() {

                    @Override
                    public void onHandlePluginResult(PluginResult result) {
                        final String message = result.getMessage();
                        // 结果要回到UI线程执行
                        sMainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                final String adActionStart = "onAdActionCallback";
                                if (message != null && listener != null) {
                                    if (message.startsWith("onAdReady")) {
                                        listener.onAdReady();
                                    } else if (message.equals("onAdFailed")) {
                                        listener.onAdFailed();
                                    } else if (message.startsWith(adActionStart)) {
                                        String action = message.substring(adActionStart.length() + 1);
                                        listener.onAdActionCallback(action);
                                    }
                                }
                            }
                        });
                    }
                };
        return (View) invokeAdPluginMethod("generateBannerView",
                new Class<?>[] {Activity.class, int.class, int.class, PluginResultHandler.class},
                new Object[] {ac, bannerWidthPX, bannerHeightPX, handler});
    }

    /**
     * 展示广告列表界面<br>
     *
     * @param activity        用于广告在当前Activity显示
     * @param listener        监听状态回调
     */
    public static void showListAdView(final Activity activity, final AdListEventListener listener) {
        // Only checks that initialize was called, because the plugin call below is queued behind
        // the init task.
        checkInit();
        // 这个类型需要写成局部变量，否则不能在Runnable里引用
        final PluginResultHandler handler =
                new PluginResultHandler() {

                    @Override
                    public void onHandlePluginResult(PluginResult result) {
                        final String message = result.getMessage();
                        // 结果要回到UI线程执行
                        sMainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (message != null && listener != null) {
                                    if (message.startsWith("onAdDismiss")) {
                                        listener.onAdDismiss();
                                    }
                                }
                            }
                        });
                    }
                };
        sInterfaceHandler.post(new Runnable() {

            @Override
            public void run() {
                invokeAdPluginMethod("showListAdView", new Class<?>[] {Activity.class , PluginResultHandler.class},
                        new Object[] {activity, handler});
            }
        });
    }

    /**
     * 更新SDK操作的当前Activity，保证SDK始终能够获得一份最新的Activity可供广告显示之用。这里更新的Activity和initialize
     * 方法中传入的一致。
     *
     *
     * <p><b>SDK提供方注意事项：</b> SDK必须使用该方法提供的当前Activity，而不能自己保存Activity引用，否则
     * 很容易造成Activity被内存泄漏
     *
     * @param activity 当前Activity
     */
    public static void setCurrentActivity(final Activity activity) {
        // Queued rather than run directly, so the new activity reaches the plugin only after every
        // call posted earlier.
        checkInit();
        sInterfaceHandler.post(new Runnable() {

            @Override
            public void run() {
                invokeAdPluginMethod("setCurrentActivity", new Class<?>[] {Activity.class}, new Object[] {activity});
            }
        });
    }

    /**
     * 预加载一个广告
     *
     * @param activity
     * @param preemType 抢占优先级队列种类
     * @param bid 广告位ID
     * @param listener 广告加载回调，加载成功或加载失败
     */
    public static void preloadPromotionAd(final Activity activity, final int preemType, final String bid,
                                          final LoadAdCallback listener) {
        // Only checks that initialize was called; the preload itself is queued on the background
        // handler.
        checkInit();
        final PluginResultHandler handler =
                new PluginResultHandler() {

            @Override
            public void onHandlePluginResult(final PluginResult result) {
                // 结果要回到UI线程执行
                sMainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) {
                            if (result.getStatus() == PluginResult.Status.OK) {
                                // On OK, the result is converted to ValretixAdInfo before the
                                // listener sees it.
                                ValretixAdInfo adInfo = (ValretixAdInfo) result.asObject(ValretixAdInfo.class);
                                listener.onAdLoadSuccess(adInfo);
                            } else if (result.getStatus() == PluginResult.Status.ERROR) {
                                // Only ERROR reports failure; any other non-OK status leaves the
                                // listener uncalled.
                                listener.onAdLoadFailed();
                            }
                        }
                    }
                });
            }
        };
        sInterfaceHandler.post(new Runnable() {

            @Override
            public void run() {
                // preemType selects the preemption priority queue; the declared types must match
                // the plugin method's signature exactly for the lookup by name.
                invokeAdPluginMethod("preloadPromotionAd",
                        new Class<?>[] {Activity.class, int.class, String.class, PluginResultHandler.class},
                        new Object[] {activity, preemType, bid, handler});
            }
        });
    }

    /**
     * 刷新广告
     *
     * @param activity
     * @param preemType 抢占优先级队列种类
     * @param bid 广告位ID
     * @param listener 广告刷新回调，成功或失败
     */
    public static void refreshPromotionAd(final Activity activity, final int preemType,
                                          final String bid, final LoadAdCallback listener) {
        // Same callback handling as preloadPromotionAd; only the plugin method name differs.
        checkInit();
        final PluginResultHandler handler =
                new PluginResultHandler() {

            @Override
            public void onHandlePluginResult(final PluginResult result) {
                // 结果要回到UI线程执行
                sMainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) {
                            if (result.getStatus() == PluginResult.Status.OK) {
                                ValretixAdInfo adInfo = (ValretixAdInfo) result.asObject(ValretixAdInfo.class);
                                listener.onAdLoadSuccess(adInfo);
                            } else if (result.getStatus() == PluginResult.Status.ERROR) {
                                listener.onAdLoadFailed();
                            }
                        }
                    }
                });
            }
        };
        sInterfaceHandler.post(new Runnable() {

            @Override
            public void run() {
                // Calls the plugin's "refreshPromotionAd" with the same four-parameter signature
                // used for the preload.
                invokeAdPluginMethod("refreshPromotionAd",
                        new Class<?>[] {Activity.class, int.class, String.class, PluginResultHandler.class},
                        new Object[] {activity, preemType, bid, handler});
            }
        });
    }

    /**
     * 刷新广告，广告队列由广告位ID决定
     *
     * @param activity
     * @param bid 广告位ID
     * @param listener 广告刷新回调，成功或失败
     */
    public static void refreshPromotionAd(final Activity activity, final String bid,
                                          final LoadAdCallback listener) {
        // Omits preemType; the plugin resolves this overload from the three declared parameter
        // types.
        checkInit();
        // 这个类型需要写成局部变量，否则不能在Runnable里引用
        final PluginResultHandler handler =
                new PluginResultHandler() {

            @Override
            public void onHandlePluginResult(final PluginResult result) {
                // 结果要回到UI线程执行
                sMainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) {
                            if (result.getStatus() == PluginResult.Status.OK) {
                                ValretixAdInfo adInfo = (ValretixAdInfo) result.asObject(ValretixAdInfo.class);
                                listener.onAdLoadSuccess(adInfo);
                            } else if (result.getStatus() == PluginResult.Status.ERROR) {
                                listener.onAdLoadFailed();
                            }
                        }
                    }
                });
            }
        };
        sInterfaceHandler.post(new Runnable() {

            @Override
            public void run() {
                invokeAdPluginMethod("refreshPromotionAd",
                        new Class<?>[] {Activity.class, String.class, PluginResultHandler.class},
                        new Object[] {activity, bid, handler});
            }
        });
    }

    /**
     * 预加载一个广告列表
     *
     * @param activity 用于广告在当前Activity显示
     * @param listener 广告加载回调，加载成功或加载失败
     */
    public static void preloadListAd(final Activity activity, final LoadAdListCallback listener) {
        // Queued like the other asynchronous calls; the result list is delivered on the main
        // thread.
        checkInit();
        final PluginResultHandler handler =
                new PluginResultHandler() {

            @Override
            public void onHandlePluginResult(final PluginResult result) {
                // 结果要回到UI线程执行
                sMainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) {
                            if (result.getStatus() == PluginResult.Status.OK) {
                                try {
                                    // A TypeToken supplies the full generic type
                                    // ArrayList<ValretixAdInfo>, which a plain class literal
                                    // cannot express because of type erasure.
                                    ArrayList<ValretixAdInfo> result_list = (ArrayList<ValretixAdInfo>)
                                            result.asObject(new TypeToken<ArrayList<ValretixAdInfo>>() {}.getType());
                                    listener.onAdListLoadSuccess(result_list);
                                } catch (Exception e) {
                                    listener.onAdListLoadFailed();
                                }
                            } else {
                                // Unlike the single-ad callbacks, every non-OK status is reported
                                // as a failure here.
                                listener.onAdListLoadFailed();
                            }
                        }
                    }
                });
            }
        };
        sInterfaceHandler.post(new Runnable() {

            @Override
            public void run() {
                // The plugin method is named "preloadAdList", not "preloadListAd".
                invokeAdPluginMethod("preloadAdList", new Class<?>[] {Activity.class, PluginResultHandler.class},
                        new Object[] {activity, handler});
            }
        });
    }

    /**
     * Synchronous query; the (boolean) cast unboxes the plugin's result, so the plugin must return
     * a non-null Boolean.
     */
    public static boolean isCachedAdReady(int cacheType, String bid) {
        checkInitReady();
        return (boolean) invokeAdPluginMethod("isCachedProductReady",
                new Class<?>[] {int.class, String.class}, new Object[] {cacheType, bid});
    }

    public static ValretixAdInfo getCachedAd(int cacheType, String bid) {
        checkInitReady();
        // Synchronous call; the plugin returns the cached ad as a JSON string, or null when none
        // is cached.
        String strResult =
                (String) invokeAdPluginMethod("getCachedProduct", new Class<?>[] {int.class, String.class},
                        new Object[] {cacheType, bid});
        ValretixAdInfo adInfo = null;
        // A null result from the plugin means nothing is cached and is returned as null. Any other
        // string is parsed as JSON into ValretixAdInfo.
        if (strResult == null) {
            adInfo = null;
        } else {
            // Gson maps the JSON fields onto ValretixAdInfo; malformed JSON makes fromJson throw,
            // and that exception reaches the caller.
            adInfo = new Gson().fromJson(strResult, ValretixAdInfo.class);
        }

        return adInfo;
    }

    /**
     * Reports a click for productId; it is queued, so it reaches the plugin after any call posted
     * earlier.
     */
    static void onAdClick(final String productId) {// 上报广告点击
        checkInit();
        sInterfaceHandler.post(new Runnable() {

            @Override
            public void run() {
                invokeAdPluginMethod("onProductClick", new Class<?>[] {String.class}, new Object[] {productId});
            }
        });
    }

    /**
     * Synchronous; returns the plugin's result cast to Bitmap on the caller's thread, and a null
     * result passes through as null.
     */
    static Bitmap getIconBitmap(String url) {
        checkInitReady();
        return (Bitmap) invokeAdPluginMethod("getIconBitmap", new Class<?>[] {String.class}, new Object[] {url});
    }

    /**
     * Runs on the caller's thread without waiting for queued work, hence checkInitReady.
     */
    public static void trackPayment(float price) {
        checkInitReady();
        // float.class selects the primitive-float overload; price is autoboxed to Float in the
        // argument array.
        invokeAdPluginMethod("trackPayment", new Class<?>[] {float.class}, new Object[] {price});
    }

    /**
     * Calls the plugin's "getAddupAmount" with no arguments; the (float) cast unboxes its result,
     * so a null return throws.
     */
    public static float getRecord() {
        checkInitReady();
        return (float) invokeAdPluginMethod("getAddupAmount", null, null);
    }

    /**
     * Called directly on the caller's thread, not through sInterfaceHandler, hence checkInitReady.
     */
    public static void analysisAdImpression(String event) {
        checkInitReady();
        // The event string is forwarded unchanged; nothing is returned.
        invokeAdPluginMethod("analysisAdImpression", new Class<?>[] {String.class}, new Object[] {event});
    }

    /**
     * Called directly on the caller's thread with no arguments, not through sInterfaceHandler,
     * hence checkInitReady.
     */
    public static void analysisListAdImpression() {
        checkInitReady();
        // Passing null for both the types and the arguments selects the plugin's no-argument
        // method.
        invokeAdPluginMethod("analysisListAdImpression", null, null);
    }

    /**
     * Every method name except "initialize" requires initialize to have been called, so the
     * analysis plugin's own initialize can be reached before this class's init.
     */
    static Object invokeAnalysisPluginMethod(String methodName, Class<?>[] paramTypes, Object[] params) {
        if(!methodName.equals("initialize")) {
            checkInit();
        }
        PluginManager mgr = PluginManager.getDefault(null);
        AdAnalysisPluginInterface aapi = (AdAnalysisPluginInterface) mgr.findPlugin(
                "analysis");
        // A missing analysis plugin is reported with a RuntimeException here, instead of the
        // NullPointerException the ad path would give.
        if (aapi == null) {
            throw new RuntimeException("[ad] plugin not found");
        }

        return aapi.invoke(methodName, paramTypes, params);
    }

    /**
     * Queued behind the init task; the analysis plugin receives the context and the game version
     * string.
     */
    public static void analysisStartApp(final Context context, final String gameVer) {
        checkInit();
        sInterfaceHandler.post(new Runnable() {

            @Override
            public void run() {
                invokeAnalysisPluginMethod("analysisStartApp", new Class<?>[] {Context.class, String.class},
                        new Object[] {context, gameVer});
            }
        });
    }

    /**
     * Same queued flow as analysisStartApp, calling the plugin's "analysisRegist" method.
     */
    public static void analysisRegist(final Context context, final String gameVer) {
        checkInit();
        sInterfaceHandler.post(new Runnable() {

            @Override
            public void run() {
                invokeAnalysisPluginMethod("analysisRegist", new Class<?>[] {Context.class, String.class},
                        new Object[] {context, gameVer});
            }
        });
    }

    /**
     * The timeout in milliseconds reaches the plugin method "setTimeout", with long.class
     * selecting the primitive-long overload.
     */
    public static void setShowAdTimeout(final long millisecond) {
        checkInit();
        sInterfaceHandler.post(new Runnable() {

            @Override
            public void run() {
                invokeAdPluginMethod("setTimeout", new Class<?>[] {long.class}, new Object[] {millisecond});
            }
        });
    }

    /**
     * Queued with no arguments; it runs only after every call posted earlier has reached the
     * plugin.
     */
    public static void cancelAllPreemptive() {
        checkInit();
        sInterfaceHandler.post(new Runnable() {

            @Override
            public void run() {
                invokeAdPluginMethod("cancelAllPreemptive", null, null);
            }
        });
    }

    /**
     * Same queued, argument-free flow as cancelAllPreemptive, for the plugin's
     * "cancelTopPreemptive".
     */
    public static void cancelTopPreemptive() {
        checkInit();
        sInterfaceHandler.post(new Runnable() {

            @Override
            public void run() {
                invokeAdPluginMethod("cancelTopPreemptive", null, null);
            }
        });
    }

    public static void retrieveConfig(final RetrieveConfigListener listener) {
        // Only checks that initialize was called; the request is queued, and the plugin's answer
        // comes back through the handler below.
        checkInit();
        // 这个类型需要写成局部变量，否则不能在Runnable里引用
        final PluginResultHandler handler =
                new PluginResultHandler() {

                    @Override
                    public void onHandlePluginResult(PluginResult result) {
                        final String message = result.getMessage();
                        // 结果要回到UI线程执行
                        sMainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // With no listener the result is dropped without even being
                                // parsed.
                                if (listener == null) {
                                    return;
                                }
                                // A null message, a message that is not JSON, or one without an
                                // integer "status" produces no callback at all; the JSON errors
                                // are only printed.
                                if (message != null) {
                                    try {
                                        JSONObject jsonObj = new JSONObject(message);
                                        int status = jsonObj.getInt("status");
                                        if (status == 0) {
                                            // For {"status":0,"retrieveName":"abc"} the listener
                                            // gets "abc"; for {"status":0} it gets the default
                                            // string "false".
                                            listener.onConfigRetrieve(jsonObj.optString("retrieveName",
                                                    "false"));
                                        } else {
                                            listener.onConfigRetrieveFailed();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                };
        sInterfaceHandler.post(new Runnable() {

            @Override
            public void run() {
                // The plugin method is "retrieveGameConfig", and its only argument is the result
                // handler.
                invokeAdPluginMethod("retrieveGameConfig", new Class<?>[] {PluginResultHandler.class},
                        new Object[] {handler});
            }
        });
    }

    /**
     * The mediaAdType string is passed unchanged to the plugin's "push" method on the background
     * handler.
     */
    public static void pushAd(final String mediaAdType) {
        checkInit();
        sInterfaceHandler.post(new Runnable() {

            @Override
            public void run() {
                invokeAdPluginMethod("push", new Class<?>[] {String.class}, new Object[] {mediaAdType});
            }
        });
    }
}
