/*
 * Application subclass whose onCreate logs a marker line and loads the megjb native library.
 */
package com.evsarel.kongfu;

import android.app.Application;

public class CmgameApplication extends Application {
    @Override
    public void onCreate() {
    	System.out.println("------------>CmgameApplication - onCreate");
    	System.loadLibrary("megjb"); //加载so动态库
    }
}
