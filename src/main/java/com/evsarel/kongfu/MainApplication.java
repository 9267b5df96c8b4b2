/*
 * Cocos2d-x activity that loads the native libraries, builds its view around a
 * Cocos2dxGLSurfaceView and hands itself to NdPlatformUtil. onCreate calls initActivity, which
 * assigns mGLView. onPause, onResume and onKeyDown use that field, so they depend on initActivity
 * having run. The other lifecycle overrides only log and delegate to the parent.
 */
package com.evsarel.kongfu;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;

import com.payment.commplatform.NdPlatformUtil;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxBitmap;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.UtilityJni;

public class MainApplication extends Cocos2dxActivity {
	
	////////////////////////////////////////////////////////////
	// 加载动态库
	////////////////////////////////////////////////////////////
	static {
		// Cocos库
		System.loadLibrary("G");
			
		// SDK库
		System.loadLibrary("Payment");
	}
	
	////////////////////////////////////////////////////////////
	// 初始化
	////////////////////////////////////////////////////////////
	public static MainApplication mMainActivity = null;  // 单例模式
	
	/**
	 * The parent onCreate runs first. Then this instance is stored in mMainActivity, where each
	 * new instance overwrites the last, and only after that are the views built.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		System.out.println("------------>MainApplication - onCreate");
		// call parent to do the main job.
		super.onCreate(savedInstanceState);
		
		mMainActivity = this;
        
		initActivity();
	}
	
	/**
	 * setContext must run before initSDKEx, because initSDKEx reads the stored activity for its
	 * network check and dialog.
	 */
	private void initActivity(){
		// 初始化JNI工具
        UtilityJni.initJni(this);
        
        super.setPackageName(getApplication().getPackageName());
		
		setContentView(R.layout.helloworld_demo);
        
		this.mGLView = this.findViewById(R.id.helloworld_gl_surfaceview);
		((Cocos2dxGLSurfaceView)this.mGLView).setTextField(this.findViewById(R.id.ghost_edit));

		// Posting defers the size read until the Runnable runs on the UI thread after onCreate
		// returns, since a view not yet laid out reports 0 by 0.
		this.mGLView.post(new Runnable() {

			public void run() {
				MainApplication.mGLSurfaceView = (Cocos2dxGLSurfaceView)mGLView;
				MainApplication.screenHeight = mGLView.getHeight();
				MainApplication.screenWidth  = mGLView.getWidth();
				Cocos2dxBitmap.setPixels(mGLView.getWidth(), mGLView.getHeight());
			}
		});
        
        // 初始化平台
        NdPlatformUtil.setContext(MainApplication.this);
        NdPlatformUtil.initSDKEx(true);
        
        System.out.println("------------>MainApplication - initActivity");
    }

	@Override
    protected void onRestart(){
    	System.out.println("------------>MainApplication - onRestart");
    	super.onRestart();
    }
	
	@Override
    public void onLowMemory(){
		System.out.println("------------>MainApplication - onLowMemory");
    	super.onLowMemory();
    }
	
	@Override
    public boolean onKeyDown(final int keyCode,final KeyEvent event){
		// Back and Menu are consumed and passed to the GL view. Returning true stops the
		// activity's default Back handling, which would finish it. Other keys go to the parent.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			((Cocos2dxGLSurfaceView)this.mGLView).handleKeyDown(keyCode,event);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
    }

    private GLSurfaceView mGLView;
    
    @Override
    protected void onPause() {
    	System.out.println("------------>MainApplication - onPause");
        super.onPause();
        this.mGLView.onPause();
    }

    @Override
    protected void onResume() {
    	System.out.println("------------>MainApplication - onResume");
        super.onResume();
        this.mGLView.onResume();
    }
    
    @Override
    protected void onStart(){
    	System.out.println("------------>MainApplication - onStart");
		super.onStart();
    }
		
	@Override
    protected void onStop(){
    	System.out.println("------------>MainApplication - onStop");
        super.onStop();
    }
}
