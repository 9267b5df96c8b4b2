/*
 * Base class for plugins. It keeps the application context given by onInitialize, lets callers
 * reach public methods by name through reflection, and posts loading dialogs, their dismissal and
 * toasts to a main-looper handler, so these can be requested from any thread.
 */
package com.s1.lib.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Base of every plugin. Its public methods can be called by name through invoke; dialogs and
 * toasts are posted to the main thread.
 */
public abstract class Plugin {

    protected Context                mAppContext;
    protected boolean                mShowToast  = true;
    final     ArrayList<Dialog>      loadDialogs = new ArrayList<Dialog>();
    /**
     * It is bound to the main looper at construction, so posted runnables always run on the UI
     * thread, whichever thread created the plugin.
     */
    private final Handler            mUiHandler  = new Handler(Looper.getMainLooper());

    /**
     * Called once by the loader after the plugin is created.
     */
    public void onInitialize(Context context) {
        mAppContext = context.getApplicationContext();
    }

    /**
     * Calls the public method methodName with the given parameter types; null types and args
     * stand for a method without parameters.
     */
    public Object invoke(String methodName, Class<?>[] paramTypes, Object[] params) {
        try {
            // getMethod finds only public methods, including inherited ones, and needs the exact
            // parameter types.
            Method method = getClass().getMethod(methodName, paramTypes);
            return method.invoke(this, params);
        } catch (InvocationTargetException e) {
            // The reflection wrapper is stripped, so the RuntimeException's cause is the plugin
            // method's own exception.
            throw new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException("[" + getClass().getName() + "] " + methodName, e);
        }
    }

    protected void showLoadingDialog(Activity activity) {
        mUiHandler.post(new LoadingDialogRunnable(this, activity));
    }

    protected void dismissLoadingDialogs() {
        mUiHandler.post(new DismissDialogsRunnable(this));
    }

    protected void showToast(CharSequence message) {
        mUiHandler.post(new ToastRunnable(this, message));
    }
}
