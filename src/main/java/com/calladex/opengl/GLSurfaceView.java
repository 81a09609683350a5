package com.calladex.opengl;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.calladex.mplayerdroid.IMPlayerAndroidInterfaceListener;

import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL10;

/**
 * The video callbacks arrive on the mplayer thread, while the SurfaceHolder callbacks arrive on
 * the UI thread; the shared flags are guarded by this object's lock.
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback, IMPlayerAndroidInterfaceListener.IMPlayerAndroidVideoListener{
	
    	public GLSurfaceView(Context context) {
    		super(context);
    		init();
    	}

    	public GLSurfaceView(Context context, AttributeSet attrs) {
    		super(context, attrs);
    		init();
    	}
    
        private void init() {
        	// The helper and mEGLNeedStart are static, so every new view shares one helper and
        	// forces it to be started again.
        	if(mEglHelper == null)mEglHelper = new EglHelper();
        	if(START_FINISH_HELPER)mEGLNeedStart = true; 
        	mSYSHasSurface = false; 
        	mNeedRestartSurface = false; 
        	mVisibility = true;
        	mWidth = -1;
        	mHeight = -1;
        	gl = null;
            mHolder = getHolder();
            mHolder.addCallback(this);
            //Treat is as a GPU surface and not memory out of the box
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
        }
        
        private SurfaceHolder mHolder;
        private boolean mSYSHasSurface = false;
        private boolean mNeedRestartSurface = false;
        private boolean mHasFocus = true;
        private boolean mVisibility = true;		  // Begin as visible because we get no notice of the initialization
        /**
         * -1 means the size is unknown; newFrameAvailable drops frames until surfaceChanged
         * reports a positive size.
         */
        private int mWidth = -1; // Initialize by bogus values (but at least distinct from 0)
        private int mHeight = -1;
        
        private static boolean START_FINISH_HELPER = true; // Whether the EGL helper is (re)started before a surface is created
        private static boolean mEGLNeedStart = false; // Set when the EGL needs to be started
        private static EglHelper mEglHelper = null; // Helper is created once
        
   
        /* The methods of mEglHelper will be touched only when sEglSemaphore is free
         */
        private static final Semaphore sEglSemaphore = new Semaphore(1);
        
        /*
         * This method indicates to mplayer this surface can be used for GL Rendering
         * (non-Javadoc)
         * @see com.calladex.mplayerdroid.IMPlayerAndroidVideoListener#requestGLEnvironment()
         */
        GL10 gl = null;
        /**
         * Returns 1 only if the system surface exists and creation succeeds. The permit taken here
         * is released by endGLEnvironment or on detach, or at once when creation fails, so a second
         * request before either one blocks.
         */
        public int requestGLEnvironment() {
            synchronized (this) {
                if(mSYSHasSurface == true)
                {
                	try {
                		sEglSemaphore.acquire();
                		return createSurfaceUsingHelper(mHolder);
                	} catch (InterruptedException e) {
                	} catch (Exception e){
                		// Creation failed after the permit was taken, so it is given back
                		sEglSemaphore.release();
                		e.printStackTrace();
                	}
            }
        }
         return 0;
        }
        
        /*
         * Creates a surface using the egl helper
         */
        private int createSurfaceUsingHelper(SurfaceHolder sHolder){
        	// The helper is started once after each finish; endGLEnvironment sets mEGLNeedStart
        	// again, so the next request restarts it.
        	if(mEGLNeedStart && START_FINISH_HELPER)
	    		{
	    			int[] configSpec = getConfigSpec(); 
	    			mEglHelper.start(configSpec);
	    			mEGLNeedStart = false;
	    		}
	    	gl = (GL10) mEglHelper.createSurface(mHolder);
	    	System.out.println("Vendor:"+ gl.glGetString(GL10.GL_VENDOR));
			System.out.println("Renderer:"+ gl.glGetString(GL10.GL_RENDERER));
			System.out.println("Version:"+ gl.glGetString(GL10.GL_VERSION));
			//Recreated the view port used by android if needed
			gl.glViewport(0, 0, Math.max(mWidth, 50), Math.max(mHeight, 50));
	    	mNeedRestartSurface = false;
	    	return 1;
        }
        
        // -- Surface creation callbacks --
		// Holder dictates the allocation of the OpenGl thread, beware
        public void surfaceCreated(SurfaceHolder holder)
        {
            // Size stays unknown until surfaceChanged, which can follow later.
            mWidth = -1;
            mHeight = -1;
        }
        
        public void surfaceDestroyed(SurfaceHolder holder)
        {
        	mSYSHasSurface = false;
            mWidth = -1;
            mHeight = -1;
        }
        
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
        {
        	// Sets the size and flags under the lock, so the render thread never sees a new size
        	// without the restart flag; the next frame recreates the EGL surface on that thread.
        	synchronized (this) {
                mWidth = w;
                mHeight = h;
                mSYSHasSurface = true;
            	mNeedRestartSurface = true;
            	//Sending handler message to request rendering on the VIDEOGL layout
            	//Is needed because if the mplayer is used to draw outside (frame reception)
            	//is usually paused...
            }
        	synchronized (this) {
                    Handler hnd = handler;
                    // A handler given through setHandler takes priority; otherwise the view's own
                    // handler is used, which is null while detached, and then no message is sent.
                    if(hnd == null) hnd = getHandler();
                    if (hnd != null) {
                        Message tmp = hnd.obtainMessage(HANDLER_NOTIFICATION_RESIZE);
                        hnd.sendMessage(tmp);
                }
        	}
        }
        
        public void setSurfaceVisibility(boolean visibility){
        	mVisibility = visibility;
        }
        
        protected void onDetachedFromWindow()
        {
            super.onDetachedFromWindow();
            containingActivityToBackground();
        }
        
        public void containingActivityToBackground()
        {
        	// Releasing on detach lets a requestGLEnvironment blocked in acquire continue. A permit
        	// that is free already is not added to.
        	if(sEglSemaphore != null && sEglSemaphore.availablePermits() == 0)sEglSemaphore.release();
        }
        

        public int newFrameAvailable(){
    		//Call native render only if required; under the lock, so a resize is not lost
    		synchronized (this) {
    			if (mNeedRestartSurface) createSurfaceUsingHelper(mHolder);
    			mNeedRestartSurface = false;
    		}
    		
    		if(mSYSHasSurface == true && gl != null){
        		if(mWidth > 0 && mHeight > 0)//Bypass if size is not confirmed
        		{
        			// Frames are also dropped, returning 0, while unfocused or hidden by onPause.
        			if(!mHasFocus)return 0;
        			if(!mVisibility)return 0;
        			synchronized(this){
    	        		if (!mEglHelper.swap())
    	        		{
    		                Log.w("GLThread", "Swap failed in glhelper");
    	        		}else{
    	    				// The redraw message is posted, and 1 returned, only after a
    	    				// successful swap.
    	    				// As in surfaceChanged: the handler given through setHandler first,
    	    				// else the view's own, and none while detached.
    	    				Handler h = handler;
    	    				if (h == null) h = this.getHandler();
    	    				if (h != null) {
    	    					Message tmp = h.obtainMessage(HANDLER_NOTIFICATION_REDRAW);
    	    					h.sendMessage(tmp);
    	    				}
    	    				return 1;
    	    			}
        			}
        		}
        	}
        	else{
        		System.out.println("GLSurfaceView::newFrameAvailable rejected frame");
        	}
        	return 0;
        }
        
        boolean autoReset = false;
        /**
         * Order: optionally clear twice 50 ms apart, drop gl, finish the helper, mark it for
         * restart, then release the permit taken in requestGLEnvironment.
         */
        public int endGLEnvironment(){
        		if(autoReset){
        		try {
        			blackScreen();Thread.sleep(50);
        			blackScreen();
        		} catch (InterruptedException e) {e.printStackTrace();}
        		}
        		gl =null;
        		if(mEglHelper != null)mEglHelper.finish();
        		mEGLNeedStart = true;
        		if(sEglSemaphore != null)sEglSemaphore.release(); // The render thread finished with the eglhelper
        		System.out.println("Destroyed all gl stuff");
        		return 1;
        }
        
        /**
         * Clears whenever gl exists, but swaps and posts a redraw only with a surface of positive
         * size.
         */
        public void blackScreen(){
        	if(gl != null){
        		gl.glClearColor(0f, 0f, 0f, 1.0f);
        		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        	
        		if(mSYSHasSurface == false){
            		System.out.println("blackScreen rejected frame");
            	}
            	else{
            		if(mWidth > 0 && mHeight > 0)//Bypass if size is not confirmed
            		{
            			synchronized(this){//Synch to swap
	    	        		if (!mEglHelper.swap())
	    	        		{
	    		                Log.w("GLThread", "Clear Swap failed in glhelper");
	    	        		}
	    	        		Handler h = handler;
	    	        		if (h == null) h = getHandler();
	    	        		if (h != null) {
	    	        			Message tmp = h.obtainMessage(HANDLER_NOTIFICATION_REDRAW);
	    	        			h.sendMessage(tmp);
	    	        		}
            			}
            		}
            	}
        	}
        }
        
    	private int[] getConfigSpec() {
            // Request a 16-bit depth buffer, color depth is left to the default.
    			int[] configSpec = new int[]{
                            EGL10.EGL_DEPTH_SIZE, 16,
                            EGL10.EGL_NONE
                    };
			return configSpec;
    	}
    	
		public int getRenderBufferHeight() {
			return mHeight;
		}

		public int getRenderBufferWidth() {
			return mWidth;
		}
		
		/*
		 * handler to upload the render in the thread that owns it
		 */

		public static final int HANDLER_NOTIFICATION_REDRAW = 100;
		public static final int HANDLER_NOTIFICATION_RESIZE = 101;
		
		private Handler handler;
		
		public void setHandler(Handler h){handler = h;}
		public void enableAutoReset(boolean enable){ autoReset = enable;}
		
		public boolean hasGLEnvironment(){if(gl!= null){return true;}return false;}
		
}
