package com.pririvan.cricketworldcup;

import android.opengl.GLSurfaceView;
import android.os.AsyncTask;

import java.util.Stack;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs a pacing thread that requests renders at most once per minDelay and drives the native
 * framework from onDrawFrame on the GL thread.
 */
class DemoRenderer implements GLSurfaceView.Renderer, Runnable
{
	private volatile boolean bRun;
	Thread rendererThread;
	private int width, height;
	GL10 currentGLContext;
	String glVendorName;
	String glVersion;
	String glRenderer;
	long minDelay = 50; // interval delay in milliseconds;
	long prevTime = 0;
	Stack<AsyncTask> asyncTaskStack;
	Stack<Boolean> iaAdVisibilityCommStack;
	Runnable command2Run;
	private IGGLSurfaceView igGLSurfaceView;

	public String getGLVendorName()
	{
		return glVendorName;
	}

	public String getGLVersion()
	{
		return glVersion;
	}

	public String getGLRenderer()
	{
		return glRenderer;
	}

	/**
	 * Both queues are LIFO stacks, so the most recently pushed item is taken first.
	 */
	public void enqueAsyncTask(AsyncTask task)
	{
		try
		{
			synchronized (asyncTaskStack)
			{
				asyncTaskStack.push(task);
			}
		} catch (Exception e)
		{ICE3DLogging.LogThrowable(e);
		}
	}

	/**
	 * Returns null when the stack is empty; callers must check for it.
	 */
	public AsyncTask dequeAsyncTask()
	{
		AsyncTask task = null;

		try
		{
			synchronized (asyncTaskStack)
			{
				if (!asyncTaskStack.empty())
					task = asyncTaskStack.pop();
			}
		} catch (Exception e)
		{
			
			ICE3DLogging.LogThrowable(e);
		} catch (Throwable t)
		{
		}
		return task;
	}

	// Queues an iaAd UI visibility command.
	public void enqueiaAdUIComm(Boolean bEnable)
	{
		try
		{
			synchronized (iaAdVisibilityCommStack)
			{
				ICE3DLogging.LogDebug(null, "enqueing ui command: "
						+ bEnable);
				iaAdVisibilityCommStack.push(bEnable);
			}
		} catch (Exception e)
		{
			ICE3DLogging.LogThrowable(e);
		}
	}

	public Boolean dequeiaAdUIComm()
	{
		Boolean command = null;
		try
		{
			synchronized (iaAdVisibilityCommStack)
			{
				if (!iaAdVisibilityCommStack.empty())
					command = iaAdVisibilityCommStack.pop();
			}
		} catch (Exception e)
		{
			
			ICE3DLogging.LogThrowable(e);
		} catch (Throwable t)
		{
		}
		return command;
	}

	/**
	 * Converts a frame rate to a per-frame delay in milliseconds, e.g. 30 fps gives 33; values
	 * below 1 are treated as 1 to avoid dividing by zero.
	 */
	public void setMaxFPS(int fps)
	{
		minDelay = (1000 / (fps < 1 ? 1 : fps));
	}

	/**
	 * Overwrites minDelay with 16 on start, so any earlier setMaxFPS value is lost; later calls
	 * still apply.
	 */
	public void run()
	{
		long prevTime = System.currentTimeMillis();
		long currTime;

		minDelay = 16;
		
		try
		{
			try
			{
				while (bRun)
				{
					
					currTime = System.currentTimeMillis();
					if ( (currTime - prevTime) < minDelay )
					{
						try
						{
							// Sleeps 1 ms between checks so the loop polls the clock instead of
							// spinning flat out.
							Thread.sleep(1);
						} catch (Exception e)
						{
						}
					}
					else if(igGLSurfaceView != null)
					{
						prevTime = currTime;
						/** this will try to render at the max frame rate. */
						try
						{
							igGLSurfaceView.requestRender();
						}catch(Exception glEx)
						{ICE3DLogging.LogThrowable(glEx);
						}
					}

					// Pops and discards one ad visibility command per loop pass, so queued
					// commands are drained without being acted on here.
					dequeiaAdUIComm();
				}
			} catch (Exception e)
			{
				ICE3DLogging.LogThrowable(e);
			}
		} catch (Throwable t)
		{
			throw t;
		}
	}

	public void killRenderThread()
	{
		bRun = false;
	}

	public Thread getRenderThread()
	{
		return rendererThread;
	}

	/**
	 * Creates the thread but does not start it; IGGLSurfaceView starts getRenderThread(). bRun is
	 * set true so the loop runs once started.
	 */
	public boolean init()
	{
		boolean bRetVal = true;

		if (asyncTaskStack == null)
		{
			asyncTaskStack = new Stack<AsyncTask>();
		}

		if (iaAdVisibilityCommStack == null)
		{
			iaAdVisibilityCommStack = new Stack<Boolean>();
		}

		try
		{
			rendererThread = new Thread(this);
			bRun = true;
		} catch (Exception exp)
		{
			bRetVal = false;
		}

		return bRetVal;
	}
	
	private int resumeTextureWidth;
	private int resumeTextureHeight;
	private int resumeTexture;
	
	public void setIGGLSurfaceView(IGGLSurfaceView igGLSurfaceView)
	{
		this.igGLSurfaceView = igGLSurfaceView;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		/* 	Called by GLSurfaceView when the surface is created or recreated.
		 *  Called when the rendering thread starts and whenever the EGL
		 *  context is lost. The EGL context will typically be lost when the
		 *  Android device awakes after going to sleep.
		 *  Since this generally does not happen very often, the application should
		 *  use this method to initialize textures etc. 
		*/
		
		glVendorName = gl.glGetString(GL10.GL_VENDOR);
		glVersion = gl.glGetString(GL10.GL_VERSION);
		glRenderer = gl.glGetString(GL10.GL_RENDERER);
		ICE3DLogging.LogInfo(null, "onSurfaceCreated called");
		/* Inform the native framework that a new OpenGL context has been created*/
		handleEvents(ICE3DEvents.APP_GLSURFACECREATED_EVENT, width, height);
	}
	
	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
                ICE3DLogging.LogInfo(null, "Size: " + w + " " + h);
		// Set global references to surface width and height
		width = w;
		height = h;
		handleEvents(ICE3DEvents.APP_SIZE_EVENT, width, height);
	}

	public int handleEvents(int eventId, int wparam, int lparam)
	{
		/* 	
		 *This function is used to process the native callbacks from the
		 * 	native C layer. No need to stuff other events here. As
		 *	most of the application functions are being processed by the
		 *	native frame returning true and false does not make any difference
		 *
		 *	Event:        APP_SIZE_EVENT
		 *	Description:  Since we have to make the changes to the viewport to fit the desired width and height
		 *			we are passing the width and height of the view to the native framework in this callback.
		 *	Parameters:   int    eventId   
		 *			int    wParam    ( x coordinate )
		 *			int    lParam    ( y coordinate )
		 *
		 *  Return Value: true    Handled
		 */ 
		int result = 0;
		
		if(eventId == ICE3DEvents.APP_PAUSE_EVENT)
		{
			// Pause and resume events only update WorldCupCricket flags; resume returns without
			// reaching the native framework, while pause falls through to return 0 as well.
			WorldCupCricket.bResumed = false;
			WorldCupCricket.bTextureReloaded = false;
		}
		else if(eventId == ICE3DEvents.APP_RESUME_EVENT)
		{
			WorldCupCricket.bResumed = true;
			return 0;	
			
		}
		else
		{
			ICE3DAndroidFramework af = WorldCupCricket.getAndroidFramework();
		
			if(af != null)
			{
				try
				{
					result = af.handleNativeFrameworkEvent(eventId, wparam, lparam);
				}
				catch(Exception e)
				{
					ICE3DLogging.LogThrowable(e);
					}
			}
		}
		
		return result;
    }
	
	public void onDrawFrame(GL10 gl)
	{
		currentGLContext = gl;
		boolean bCallGameTick = true;

		long currTime;
		try
		{

			currTime = System.currentTimeMillis();
			// prevTime is refreshed here but nothing in this method uses the result to skip a
			// frame.
			if ((currTime - prevTime) >= minDelay)
			{
				prevTime = currTime;
			}
		} catch (Exception e)
		{

		}

		/** if there is a runnable command to run call it. */
		if (command2Run != null)
		{
			try
			{
				command2Run.run();
			} catch (Exception e)
			{
				ICE3DLogging.LogThrowable(e);
			}
			command2Run = null;
		} else
		{
			ICE3DAndroidFramework af = WorldCupCricket.getAndroidFramework();
			// The first frame with no framework builds and initialises it on the GL thread, so
			// native setup has a live GL context; the framework is published only if every step
			// succeeds, otherwise the next frame retries.
			if (af == null)
			{
				ICE3DLogging.LogVerbose(null, "GL_VENDOR: "+gl.glGetString(GL10.GL_VENDOR));
				ICE3DLogging.LogVerbose(null, "GL_RENDERER: "+ gl.glGetString(GL10.GL_RENDERER));
				ICE3DLogging.LogVerbose(null, "GL_VERSION: "+ gl.glGetString(GL10.GL_VERSION));
				ICE3DLogging.LogVerbose(null, "GL_EXTENSIONS: "+ gl.glGetString(GL10.GL_EXTENSIONS));
				
				// Create instance of Android Framework class
				af = new ICE3DAndroidFramework(WorldCupCricket.self);
				try
				{
					ICE3DLogging.LogInfo(null, "creating object of AndroidFramework");
					af.createNativeFramework();
					
					af.initNativeFramework();
					
					
					af.handleNativeFrameworkEvent(ICE3DEvents.APP_CREATE_EVENT,
							0, 0);
					af.handleNativeFrameworkEvent(ICE3DEvents.APP_SIZE_EVENT, width,
							height);

					WorldCupCricket.setAndroidFramework(af);
					
					
				} catch (Exception e)
				{
					ICE3DLogging.LogThrowable(e);
				}
			} else
			{

				if (bCallGameTick)
				{
					try
					{
						af.loopNativeFramework(gl,
								System.currentTimeMillis());
					} catch (Exception e)
					{
						ICE3DLogging.LogThrowable(e);
					}
				}
			}
		}
	}

	public int getRandomNumber()
	{
        return 65536;
	}

}
