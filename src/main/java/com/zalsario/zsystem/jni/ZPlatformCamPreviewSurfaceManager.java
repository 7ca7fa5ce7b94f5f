package com.zalsario.zsystem.jni;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** Class for managing the camera preview SurfaceView, which is
    created and attached on the activity's UI thread.
*/

class ZPlatformCamPreviewSurfaceManager
implements ZActivityUIRunnable.ZActivityUIRunner
{
	static protected String logTag = "Z-System CamPreviewManager";
	
	public enum ZPVCameraOverlayDisplayType {
	 
			ZPVCameraOverlayDisplay_OFF,
			ZPVCameraOverlayDisplay_FULLSCREEN,
			ZPVCameraOverlayDisplay_FIT_IMAGE,
			ZPVCameraOverlayDisplay_FIT_WINDOW,
			ZPVCameraOverlayDisplay_UNKNOWN;
		 
		    /**
		     * Maps the native mode 0 to OFF, 1 to FULLSCREEN, 2 to FIT_IMAGE and 3 to FIT_WINDOW.
		     * Any other value gives UNKNOWN, which AddBackView leaves without padding.
		     */
		    public static ZPVCameraOverlayDisplayType fromValue(int value) {
		    	ZPVCameraOverlayDisplayType mt = ZPVCameraOverlayDisplay_UNKNOWN;
		        switch (value) {
		        case 0:
		        	mt = ZPVCameraOverlayDisplay_OFF;
		            break;
		        case 1:
		        	mt = ZPVCameraOverlayDisplay_FULLSCREEN;
		            break;
		        case 2:
		        	mt = ZPVCameraOverlayDisplay_FIT_IMAGE;
		            break;
		        case 3:
		        	mt = ZPVCameraOverlayDisplay_FIT_WINDOW;
		            break;
		        default:
		        	break;
		        }
		        return mt;
		    }
		}
		
	/**
	 * Action the UI thread runs next; IDLE means none is pending.
	 */
	public enum ZPVCameraUIRunTo {
		ZPVCameraUIRun_IDLE,
		ZPVCameraUIRun_RESUME,
		ZPVCameraUIRun_STOP,
		ZPVCameraUIRun_UNKNOWN;
	}

    public ZPlatformCamPreviewSurfaceManager(Activity theActivity) {
    	m_activity = theActivity;
    }
    
	/** Embedded class for managing the custom-created camera preview surface
	 * view, forwarding its surface events to the preview callback.
	 */
	
	static class CamPreviewSurfaceView
	extends SurfaceView
	implements SurfaceHolder.Callback {
		/**
		 * The callback is stored first so it is set even if a holder call throws. Exceptions are
		 * swallowed, so the view may exist without being registered for surface events.
		 */
		CamPreviewSurfaceView(ZPlatformCamPreviewSurfaceManager theManager, Context context, ZPlatformCamPreviewCallback theCallback) {
			super(context);
			m_manager = theManager;
			m_resizeRequestedWidth = -1;
			m_resizeRequestedHeight = -1;

			// set-up the underlying member surface
			try {
				m_callback = theCallback;
				SurfaceHolder holder = getHolder();
				// size the surface from its layout
				holder.setSizeFromLayout();
				// set translucent pixel format
				holder.setFormat(PixelFormat.TRANSLUCENT);
				// add ourselves as a callback to hear about surface events
				holder.addCallback(this);
				// set type
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
			catch (Exception ex) {
				// squelch it -and- keep processing away
			}
		}
		
		public final void setRequestedSize(int requestedWidth, int requestedHeight) {
			m_resizeRequestedWidth = requestedWidth;
			m_resizeRequestedHeight = requestedHeight;
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.w(m_manager.logTag, " *** surfaceChanged *** Before *** format = " + format + " width = " + width + " height = " + height);

			// fall back to the reported size if none was requested
			if (m_callback != null) {
				// With no requested size, the first reported size is latched. Every later change
				// then reports that same size, not the new one.
				if (m_resizeRequestedWidth < 0) {
					m_resizeRequestedWidth = width;
					m_resizeRequestedHeight = height;
				}

				// The callback gets the requested size, which can differ from the surface's real
				// width and height.
				m_callback.onSurfaceChanged(holder, format, m_resizeRequestedWidth, m_resizeRequestedHeight);
			}
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// let delegate callback know
			if (m_callback != null)
				m_callback.onSurfaceCreated(holder);
			Log.w(m_manager.logTag, " *** surfaceCreated *** After *** ");
		}
		
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.w(m_manager.logTag, " *** surfaceDestroyed *** Before *** ");

			// let delegate callback know
			if (m_callback != null)
				m_callback.onSurfaceDestroyed();
		}


		// Data
		private ZPlatformCamPreviewSurfaceManager m_manager;
		/**@member m_callback
		 * callback notified when the preview surface is created,
		 * changed and destroyed
		 */
		private ZPlatformCamPreviewCallback m_callback = null;

		/**
		 * Width -1 means no size has been requested.
		 */
		int m_resizeRequestedWidth = -1;
		int m_resizeRequestedHeight = -1;
	};
	
    
	public void getDebugInfo()
	{
		return;
	}

    
    public void doPause() {
   	       // Skipped only while a stop is already pending. onUIRun resets the state to IDLE, so a
   	       // later pause posts again.
   	       if(m_pendingRunTo != ZPVCameraUIRunTo.ZPVCameraUIRun_STOP ) {
        	     m_pendingRunTo = ZPVCameraUIRunTo.ZPVCameraUIRun_STOP;

        	      // A fresh lock and condition for each call are handed to the runner so the UI
        	      // thread can wake this caller.
        	      Lock lock = new ReentrantLock();
        	      Condition condition = lock.newCondition();
        	      // The lock is held before posting, so a signaller that must take the same lock
        	      // can only signal once awaitUninterruptibly has released it, and the wake-up is
        	      // not lost.
        	      lock.lock();

        	      // create activity -specific runner
        	      ZActivityUIRunnable onPauseRunnable = new ZActivityUIRunnable(this, lock, condition);
            try {
         	      m_activity.runOnUiThread(onPauseRunnable);              
                 // wait for the thing to finish!
                condition.awaitUninterruptibly();
            } 
            catch(Exception ex) {
                Log.i(logTag, "ZPlatformCamPreviewSurfaceManager::doStop() : " + ex.toString());
               }
             finally {
            	 lock.unlock();
               }
         }
   }

    /** Stores the preview parameters, then runs the resume step on the
     * activity's UI thread and waits for it to finish.
     */
	public void init(ZPlatformCamPreviewCallback theCallback, int theWidth, int theHeight, int theOverlayDisplayMode, int theFrameWidth, int theFrameHeight, int theXOffset, int theYOffset)
	{
    	m_callback = theCallback;
    	m_width = theWidth;
    	m_height = theHeight;
		
		m_overlayDisplayType = ZPVCameraOverlayDisplayType.fromValue(theOverlayDisplayMode);

		m_windowWidth = theFrameWidth;
		m_windowHeight = theFrameHeight;
		m_offsetX = theXOffset;
		m_offsetY = theYOffset;

		Log.w(logTag, " *** init *** Before run *** width = " + theWidth + " height = " + theHeight);
        
    	// The parameters above are stored even when a resume is already pending. That pending run
    	// picks them up, and no second run is posted.
    	if(m_pendingRunTo != ZPVCameraUIRunTo.ZPVCameraUIRun_RESUME) {
       	     m_pendingRunTo = ZPVCameraUIRunTo.ZPVCameraUIRun_RESUME;
       	     
       	     Lock lock = new ReentrantLock();
       	     Condition condition = lock.newCondition();
       	     // Held before posting for the same reason as in doPause: the wake-up cannot arrive
       	     // before this thread is waiting.
       	     lock.lock();

       	     // create activity -specific runner
       	     ZActivityUIRunnable onResumeRunnable = new ZActivityUIRunnable(this, lock, condition);
           try {
        	      m_activity.runOnUiThread(onResumeRunnable);              
                // wait for the thing to finish!
                condition.awaitUninterruptibly();
           } 
           catch(Exception ex) {
               Log.i(logTag, "ZPlatformCamPreviewSurfaceManager::init() : " + ex.toString());
              }
            finally {
        	     lock.unlock();
              }
           
           	   // Set only after a resume was posted and waited for. onPause does nothing until
           	   // then.
           	   m_inited = true;
        }
    	
    }

    /** Removes the back view and drops the preview surface, once
     * initialised.
     */
    public void onPause() {
		// m_backViewControl exists only after the first resume, hence this guard.
		if (m_inited == true) {				
			m_backViewControl.RemoveBackView();
	    	m_camSurface = null;
			System.gc();
		}
    }

    /** Creates (or resets) the back view, creates a new preview surface
     * inside it and attaches it next to the activity's SurfaceView.
     */
    public void  onResume () {
    	if (m_backViewControl == null)
    	  m_backViewControl = new BackViewControl(this, m_activity);
    	else {
    		// A reused back view is detached first so AddBackView does not insert it into the
    		// parent twice, and emptied so only the new preview surface stays in it.
    		m_backViewControl.RemoveBackView();
    		m_backViewControl.removeAllViews();
        	m_camSurface = null;
   			System.gc();
    	}

    	// Layout inputs are copied before AddBackView, which computes the padding from them.
    	m_backViewControl.imageWidth = m_width;
    	m_backViewControl.imageHeight = m_height;
		m_backViewControl.overlayDisplayType = m_overlayDisplayType;
		m_backViewControl.windowWidth = m_windowWidth;
		m_backViewControl.windowHeight = m_windowHeight;
		m_backViewControl.offsetX = m_offsetX;
		m_backViewControl.offsetY = m_offsetY;
    	
		m_backViewControl.setClipChildren(false);
		m_backViewControl.setClipToPadding(false);

    	// A 1x1 minimum keeps the views measurable even when the padding leaves almost no room, as
    	// in OFF mode.
    	m_backViewControl.setMinimumHeight(1);
    	m_backViewControl.setMinimumWidth(1);
    	
    	Log.w(logTag, " *** onResume *** run *** before m_camSurface = " + m_camSurface + " width = " + m_width + " height = " + m_height);
    	m_camSurface = new CamPreviewSurfaceView(this, m_activity, m_callback);
    	// A non-negative width here means surfaceChanged reports these sizes in place of the real
    	// ones.
    	m_camSurface.setRequestedSize(m_width, m_height);

    	m_camSurface.setMinimumHeight(1);
    	m_camSurface.setMinimumWidth(1);

    	// The surface is added before AddBackView attaches the back view, so both enter the
    	// hierarchy together.
    	m_backViewControl.addView(m_camSurface);

    	Log.w(logTag, " *** onResume *** run *** before AddBackView");
    	m_backViewControl.AddBackView();
    	
       	m_camSurface.invalidate();
    }


    /** Embedded class that hosts the camera preview surface and places
     * it next to the activity's existing SurfaceView.
     */

    static class BackViewControl
    extends FrameLayout {
     BackViewControl(ZPlatformCamPreviewSurfaceManager theManager, Activity activity) {
      super(activity);
      m_manager = theManager;
      m_activity = activity;
      
      // prepare our decorator's dimensions
      m_decorGroup = (ViewGroup)activity.getWindow().getDecorView();
      // The decor size can still be 0 if the decor has not been laid out. searchForSurfaceView
      // reads it again before any padding is computed.
      m_dcx = m_decorGroup.getWidth();
      m_dcy = m_decorGroup.getHeight();
     }

      /**
       * Depth-first search that returns the first SurfaceView found. m_surfaceViewIndex is its
       * index within its own parent, which is the group AddBackView inserts into.
       */
      private SurfaceView findSurfaceView(ViewGroup theViewGroup) {
       final int childCount = theViewGroup.getChildCount();
       int windowVisibility = theViewGroup.getWindowVisibility();
       int width = theViewGroup.getWidth();
       int height = theViewGroup.getHeight();
       int viewId = theViewGroup.getId();
       Log.w(m_manager.logTag, " RetrieveSurfaceViewRecur id = " + viewId + " win visibility = " + windowVisibility + " width = " + width + " height = " + height + " has children  " + childCount);
       for (int i = 0; i < childCount; i++) {
        final View childView = theViewGroup.getChildAt(i);
        // GLSurfaceView is a SurfaceView subclass, so the next check would also catch it.
        if (childView instanceof GLSurfaceView) {
           m_surfaceViewIndex = i;
   		   return (SurfaceView)childView;
        }
        if (childView instanceof SurfaceView) {
           m_surfaceViewIndex = i;
   		   return (SurfaceView)childView;
        }
        else if(childView instanceof ViewGroup) {
   		  SurfaceView surfaceView = 
           findSurfaceView((ViewGroup) childView);
   		  if (surfaceView != null)
    		return surfaceView;
        }
        else {
     	  int childId = childView.getId(); 
     	  int childVisibility = childView.getVisibility(); 
     	  int childWidth = childView.getWidth();
     	  int childHeight = childView.getHeight();
     	  Handler handler = childView.getHandler(); 
          Log.w(m_manager.logTag, " Unknown child View id = " + childId + " visibility = " + childVisibility + " width = " + childWidth + " height = " + childHeight + " handler = " + handler.toString());
        }
       }

      // didn't find it
      return null;
     }

     /**
      * Refreshes the decor size and the found view on every call. Returns false when nothing is
      * found or the lookup throws; both callers ignore the result.
      */
     private boolean searchForSurfaceView(Activity activity) {
        try {
         final Window window = activity.getWindow();
         final View decorView = window.getDecorView();
         m_dcx = decorView.getWidth();
         m_dcy = decorView.getHeight();

         m_androidSurfaceView = 
       	 findSurfaceView((ViewGroup)decorView);
         if(m_androidSurfaceView == null)
        	Log.w(m_manager.logTag, " *** No SurfaceView found in Activity's view hierarchy *** ");
        }
        catch(Exception e) {
          Log.e(m_manager.logTag, "Failed to search for SurfaceView");
           return false;
        }
     
        return m_androidSurfaceView != null;
     }
     
     /** @method RemoveBackView
      *  Remove this back view from the parent of the activity's SurfaceView
      */
     		public final void RemoveBackView() {
     			// Removes only when this view is a direct child of the SurfaceView's parent;
     			// otherwise nothing changes.
     			searchForSurfaceView(m_activity);
     			if(m_androidSurfaceView != null) {
    				final ViewGroup activityContentView = 
    					(ViewGroup)m_androidSurfaceView.getParent();
    				final int childCount = activityContentView.getChildCount();

    				int nextView = 0;
    				while (nextView < childCount && activityContentView.getChildAt(nextView) != this)
    					nextView++;
    				if (nextView < childCount) {
    					activityContentView.removeViewAt(nextView);
    					
    			          Log.w(m_manager.logTag, " *** RemoveBackView *** at " + nextView);
    				}
    			}
     		}
     
     public final boolean AddBackView() {
       	searchForSurfaceView(m_activity);
       	if(m_androidSurfaceView != null) {
    			// We have discovered the SurfaceView.
    			// Obtain the view under the SurfaceView and add our
    			// overlay BackView to it.
    			final ViewGroup activityContentView = 
    					(ViewGroup)m_androidSurfaceView.getParent();
    			// This view is inserted at the SurfaceView's index + 1 in the same parent, so it
    			// draws after the SurfaceView.
    			activityContentView.setClipChildren(false);
    			
    			// Add ourselves into the parent just after the SurfaceView
    			activityContentView.addView(this, m_surfaceViewIndex + 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

    			this.setClipChildren(false);
    			this.setClipToPadding(false);
    			
    			// compute padding so the preview sits where requested; FULLSCREEN and unknown
    			// modes keep none, even on a reused view
    			setPadding(0, 0, 0, 0);
				switch(overlayDisplayType) {
				 case ZPVCameraOverlayDisplay_OFF:
						// implement offsets and size...
						d_paddingLeft = m_dcx - 20;
						// With a 1080x1920 decor this gives padding 1060, 1919, 19, 0, leaving a
						// 1x1 area at the bottom-right corner.
						setPadding(d_paddingLeft, m_dcy - 1, m_dcx - d_paddingLeft - 1, 0);
				 break;
				 case ZPVCameraOverlayDisplay_FULLSCREEN:
					 // full parent bounds
				  break;
				 case ZPVCameraOverlayDisplay_FIT_IMAGE:
						// implement offsets and size...
						d_paddingLeft = (m_dcx - imageWidth) / 2 + offsetX;
						d_paddingTop = (m_dcy - imageHeight) / 2 + offsetY;
						// Centres the image, then shifts it by the offsets. A 1080x1920 decor, a
						// 640x480 image and offsetX 10 give padding 230, 720, 210, 720. An image
						// larger than the decor makes the padding negative.
						setPadding(d_paddingLeft, d_paddingTop, m_dcx - d_paddingLeft - imageWidth, m_dcy - d_paddingTop - imageHeight);
				  break;
				 case ZPVCameraOverlayDisplay_FIT_WINDOW:
				  // implement offsets and size...
				  d_paddingLeft = (m_dcx - windowWidth) / 2 + offsetX;
				  d_paddingTop = (m_dcy - windowHeight) / 2 + offsetY;
				  // Same centring, using the window size. windowWidth and windowHeight are -1
				  // unless init supplied them.
				  setPadding(d_paddingLeft, d_paddingTop, m_dcx - d_paddingLeft - windowWidth, m_dcy - d_paddingTop - windowHeight);
				  break;
				 default:
				  break;
				}
    			
    		 	Log.w(m_manager.logTag, " *** After adding BackView *** ");
    			return true;
    		}

    		// no SurfaceView found
    		return false;

     }


     //////////////////////////////////////////////////////
     // 
     // data

     private ZPlatformCamPreviewSurfaceManager m_manager = null;
     private SurfaceView m_androidSurfaceView;
     private Activity m_activity = null;
     private ViewGroup m_decorGroup = null;
     private int m_surfaceViewIndex = 0;
  
  public int offsetX = 0;
  public int offsetY = 0;

  private int d_paddingLeft = 0; 
  private int d_paddingTop = 0;

  public int imageWidth = 0;
  public int imageHeight = 0;
  
  private int m_dcx = 0;
  private int m_dcy = 0;
  
  public ZPVCameraOverlayDisplayType overlayDisplayType = ZPVCameraOverlayDisplayType.ZPVCameraOverlayDisplay_FULLSCREEN;

  private int alignmentType = 0;
  private int resizeOption = 0;
  public int windowWidth = -1;
  public int windowHeight = -1;
}
  
	private ZPlatformCamPreviewCallback m_callback = null;
	private CamPreviewSurfaceView m_camSurface = null;
	private BackViewControl m_backViewControl = null;
	private boolean m_inited = false;
	private Activity m_activity = null;

	private int m_width = 0;
	private int m_height = 0;

	private ZPVCameraOverlayDisplayType m_overlayDisplayType = ZPVCameraOverlayDisplayType.ZPVCameraOverlayDisplay_FULLSCREEN;
	private int m_offsetX = 0;
	private int m_offsetY = 0;
	private int m_windowWidth = -1;
	private int m_windowHeight = -1;
		
    /** Pending action for the UI thread to run; set back to idle once
     * it has been serviced.
     */
    private ZPVCameraUIRunTo m_pendingRunTo = ZPVCameraUIRunTo.ZPVCameraUIRun_IDLE;


    /** Runs the pending resume or stop action on the activity's UI thread.
     */
    @Override
    public final void onUIRun() {
    		  
    	Log.w(logTag, " *** OnUIRun *** Start run *** m_backViewControl = " + m_backViewControl);
    	
        // Only RESUME and STOP do work. Resetting to IDLE afterwards lets the next init or doPause
        // post again.
        if (m_pendingRunTo == ZPVCameraUIRunTo.ZPVCameraUIRun_RESUME)
        	onResume();
        else if (m_pendingRunTo == ZPVCameraUIRunTo.ZPVCameraUIRun_STOP)
        	onPause();


        // set back to idle
        m_pendingRunTo = ZPVCameraUIRunTo.ZPVCameraUIRun_IDLE;

		Log.w(logTag, " *** onResume *** After run *** ");
   	}

}
