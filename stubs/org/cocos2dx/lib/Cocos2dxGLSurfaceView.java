/*
 * Stand-in for the Cocos2d-x engine's GL view. No renderer is set: the native game that would
 * draw here is not rebuilt. It keeps its text field and passes keys on to the game's side.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	private EditText textField;

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTextField(EditText textField) {
		this.textField = textField;
	}

	public EditText getTextField() {
		return textField;
	}

	/** Hands a key to the game; the stand-in prints it, as the engine would queue it. */
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		System.out.println("------------>Cocos2dxGLSurfaceView - handleKeyDown " + keyCode);
		return true;
	}
}
