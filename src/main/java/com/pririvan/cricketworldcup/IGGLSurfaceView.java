/*
 * A GLSurfaceView that drives a DemoRenderer continuously and forwards input and lifecycle changes
 * to it as ICE3DEvents codes through handleEvents. Touches become mouse down, up, drag or hover
 * events carrying the touch position. Keys reuse the mouse down and up codes, with the key code in
 * place of x. Pause and resume reach the renderer after the view's own handling. Both constructors
 * set the renderer up the same way and start its render thread.
 */
package com.pririvan.cricketworldcup;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

class IGGLSurfaceView extends GLSurfaceView{

	protected DemoRenderer mRenderer;

	/**
	 * True from a down until an up, cancel or outside touch; it decides whether a move counts as a
	 * drag or a hover.
	 */
	boolean bMouseDown = false;

	int mousePosX = 0;
	int mousePosY = 0;

	private static native void nativePause();

	public IGGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		ICE3DLogging.LogDebug(null, "IGGLSurfaceView(context,attrs) contructor called");

		getHolder().setKeepScreenOn(true);

		mRenderer = new DemoRenderer();
		setRenderer(mRenderer);
		
		mRenderer.setIGGLSurfaceView(this);

		setRenderMode(RENDERMODE_CONTINUOUSLY);

		mRenderer.init();
		mRenderer.getRenderThread().start();
	}

	public IGGLSurfaceView(Context context) {
		
		super(context);
		
		ICE3DLogging.LogDebug(null, "IGGLSurfaceView contructor called");

		getHolder().setKeepScreenOn(true);

		mRenderer = new DemoRenderer();
		setRenderer(mRenderer);
		
		mRenderer.setIGGLSurfaceView(this);

		setRenderMode(RENDERMODE_CONTINUOUSLY);

		mRenderer.init();
		mRenderer.getRenderThread().start();
	}
	
	@Override
	public void onPause(){
		ICE3DLogging.LogDebug(null, "onPause called");
		
		// The view's own pause handling runs before the renderer gets the event.
		super.onPause();
		if(mRenderer != null){
			mRenderer.handleEvents(ICE3DEvents.APP_PAUSE_EVENT, 0, 0);
		}
	}
	
	@Override
	public void onResume() {
		ICE3DLogging.LogDebug(null, "onResume called");
		
		super.onResume();
		if(mRenderer != null){
			mRenderer.handleEvents(ICE3DEvents.APP_RESUME_EVENT, 0, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		mousePosX = (int)event.getX();
		mousePosY = (int)event.getY();
		
		if (event.getAction() == MotionEvent.ACTION_DOWN) 
		{
			bMouseDown = true;
			mRenderer.handleEvents(ICE3DEvents.MOUSE_DOWN_EVENT, mousePosX, mousePosY);
		} 
		else if (event.getAction() == MotionEvent.ACTION_UP) 
		{
			bMouseDown = false;
			mRenderer.handleEvents(ICE3DEvents.MOUSE_UP_EVENT, mousePosX, mousePosY);
		} 
		else if (event.getAction() == MotionEvent.ACTION_MOVE) 
		{
			if(bMouseDown)
			{
				mRenderer.handleEvents(ICE3DEvents.MOUSE_DRAG_EVENT, mousePosX, mousePosY);
			}
			else
			{
				mRenderer.handleEvents(ICE3DEvents.MOUSE_HOVER_EVENT, mousePosX, mousePosY);
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL) 
		{
			// An outside or cancelled touch ends a drag as though the pointer had been lifted.
			bMouseDown = false;
			mRenderer.handleEvents(ICE3DEvents.MOUSE_UP_EVENT, mousePosX, mousePosY);
		}
		
		// Every touch is consumed, so later events of the same gesture keep arriving here.
		return true;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_DOWN) 
		{
			mRenderer.handleEvents(ICE3DEvents.MOUSE_DOWN_EVENT, keyCode, 0);
		}
		else if (event.getAction() == KeyEvent.ACTION_UP) 
		{
			mRenderer.handleEvents(ICE3DEvents.MOUSE_UP_EVENT, keyCode, 0);
		}
		// Returning false leaves the key unconsumed, so the framework's default key handling still
		// runs.
		return false;
	}
	
	public DemoRenderer getDemoRenderer(){
		return mRenderer;
	}

}
