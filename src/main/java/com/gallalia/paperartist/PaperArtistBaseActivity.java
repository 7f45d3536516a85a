package com.gallalia.paperartist;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallalia.paperartist.camera.CameraManager;
import com.gallalia.paperartist.camera.FlashStateChangedListener;
import com.gallalia.paperartist.camera.PreviewFrame;
import com.gallalia.paperartist.camera.ZoomChangedListener;
import com.gallalia.paperartist.gl2view.GL2View;
import com.gallalia.paperartist.image.Image;
import com.gallalia.paperartist.image.ImageDecodeThread;
import com.gallalia.paperartist.image.ImageDecoder;
import com.gallalia.paperartist.image.ImageLoader;
import com.gallalia.paperartist.image.StringTextureFactory;
import com.torsato.shared.util.FeedbackManager;
import com.torsato.shared.util.Log;
import com.torsato.shared.util.LogBuffer;
import com.torsato.shared.util.Memory;
import com.torsato.shared.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import junit.framework.Assert;

/**
 * The activity is its own Runnable for the 33 ms update loop, and it is also the touch and hover
 * listener of the GL view, so every pointer event passes through onTouch or onHover before it
 * reaches the native queue.
 */
@TargetApi(14)
public class PaperArtistBaseActivity extends Activity implements Runnable, View.OnTouchListener, View.OnHoverListener
{
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult;
	 * picking from the gallery uses 1, and 2 is the capture code checked against the
	 * WaitingForCapture state.
	 */
	protected static final int ACTIVITY_PICK_IMAGE = 1;
	protected static final int ACTIVITY_CAPTURE_IMAGE = 2;
	
	// Immersive sticky fullscreen, with navigation bar hidden
	@SuppressLint("InlinedApi")
	private final int UiVisibilityFlags =
		View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
		View.SYSTEM_UI_FLAG_FULLSCREEN |
		View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
		View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
		View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
		View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	
	/**
	 * Holds back touches that begin in the top or bottom edge band while immersive mode is on.
	 * Events are buffered while the gesture could still be a system bar swipe. They are replayed
	 * to native if it turns out to be an ordinary touch, and thrown away if it becomes a swipe.
	 * Swipe types: 1 held in the top band, 2 dragged down from the top, 3 held in the bottom band,
	 * 4 dragged up from the bottom, 0 not a swipe.
	 */
	class SwipeTracker
	{
		/**
		 * Buffer capacity. Once 64 events are held, later held events are no longer stored, while
		 * the gesture itself keeps being tracked.
		 */
		private static final int MaxTrackedEvents = 64;
		/**
		 * Parallel arrays indexed 0..numEvents-1. Each slot keeps the action, position, pressure
		 * and time of one held event, so the replay can use the original values.
		 */
		private int[]   mActions = new int[MaxTrackedEvents];
		private float[] mXs = new float[MaxTrackedEvents];
		private float[] mYs = new float[MaxTrackedEvents];
		private float[] mPs = new float[MaxTrackedEvents];
		private long[]  mTs = new long[MaxTrackedEvents];
		/**
		 * Pointer id of the first buffered event. While events are buffered, only a later event
		 * from this pointer re-enters the swipe logic.
		 */
		private int  mTouchId = 0;
		/**
		 * Count of buffered events; zero means no edge gesture is being tracked.
		 */
		private int  numEvents = 0;
		
		/**
		 * Derives the band height used for all swipe thresholds. The fallback is 1/24 of the
		 * shorter side, e.g. 1080 x 1920 gives 1080 * 0.041666667 = 45 px. When the platform
		 * status_bar_height dimension exists, its pixel size replaces the fallback.
		 */
		private float getStatusBarHeight(float screenWidth, float screenHeight)
		{
			float result = Math.min(screenWidth, screenHeight) * 0.041666667f;
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) 
			{
    			result = getResources().getDimensionPixelSize(resourceId);
			}
			return result;
		}
		
		/**
		 * Decides for one pointer event whether to forward, buffer or drop it. Forwarding first
		 * flushes anything buffered, so native always receives the events in their original order
		 * with their original timestamps.
		 */
		void doTouch(int numPointers, int nativeAction, float x, float y, float p, int touchId, long timestamp)
		{
			int swipeType = 0;
			// Only a touch start, or a later event from the tracked pointer while events are
			// buffered, can be an edge swipe. Every other event, and every event when immersive
			// mode is off, falls through with type 0 and is forwarded at once.
			if (mUseImmersiveMode && (nativeAction == 100 || ((numEvents != 0) && (touchId == mTouchId))))
			{
				float screenWidth = mGlView.getWidth();
				float screenHeight = mGlView.getHeight();
				// One measure sets all limits: the top band is y <= h, the bottom band is y >=
				// screenHeight - h, and both the largest sideways drift and the smallest vertical
				// drag equal h. With h = 63 on a 1920 px tall view, the bands are y <= 63 and y >=
				// 1857.
				float statusBarHeight = getStatusBarHeight(screenWidth, screenHeight);
				float topThreshold = statusBarHeight;
				float bottomThreshold = screenHeight - statusBarHeight;
				float swipeDistanceThreshold = statusBarHeight;
				// With nothing buffered, only a touch start can open a gesture. A start between
				// the two bands keeps type 0 and is forwarded normally.
				if (numEvents == 0)
				{
					// Must start in top or bottom swipe zones
					if (nativeAction == 100)
					{
						if (y <= topThreshold) 
						{
							swipeType = 1;
						}
						else if (y >= bottomThreshold)
						{
							swipeType = 3;
						}
					} 
				}
				else if (nativeAction == 101) //touch continue
				{
					// Only continue if we touched quickly enough and the x coordinate hasn't changed much
					if ((timestamp < (mTs[0]+250)) && (Math.abs(x-mXs[0]) < swipeDistanceThreshold))
					{
						// Went in to top swipe zone
						float y0 = mYs[0];
						// y0 is the first buffered event's y, so the drag is measured from where
						// the touch began. A continue arriving 250 ms or more after the start, or
						// drifting h or more sideways, keeps type 0 and flushes the buffer.
						// Example with h = 63: a touch starting at y = 20 becomes type 2 once a
						// continue within 250 ms reaches y >= 83, and stays type 1 above that.
						if (y0 <= topThreshold)
						{
							// Dragged downwards?
							if (y >= (y0 + swipeDistanceThreshold))
							{
								swipeType = 2;
							}
							else
							{
								swipeType = 1;
							}
						}
						else if (y <= (y0 - swipeDistanceThreshold))
						{
							// The gesture began in the bottom band, since the top case was handled
							// above. It counts as an upward swipe once y has moved at least h
							// above the start, e.g. from 1890 to 1827 or less with h = 63.
							swipeType = 4;
						}
						else
						{
							// A bottom start that has not yet moved up far enough keeps being
							// held.
							swipeType = 3;
						}
					}
				}
			}
			
			// Not a swipe: replay the held events under the tracked pointer id first, then the
			// current event, so native sees one complete stroke.
			if (swipeType == 0)
			{
				for (int i = 0; i < numEvents; ++i)
				{
					NativeLib.enqueueTouchEvent(mAppInstanceId, mActions[i], mXs[i], mYs[i], mPs[i], mTouchId, mTs[i]);					
				}
				// The count is reset before the current event is enqueued, so the next touch start
				// begins a new gesture.
				numEvents = 0;
				NativeLib.enqueueTouchEvent(mAppInstanceId, nativeAction, x, y, p, touchId, timestamp);				
				mGlView.requestRender();
			}
			else
			{
				// Types 1 and 3 mean the gesture is still undecided and the event is held. Types 2
				// and 4 mean a completed swipe.
				if ((swipeType == 1) || (swipeType == 3))
				{
					if (numEvents == 0)
					{
						// The first held event fixes which pointer later events must belong to.
						mTouchId = touchId;
					}
					if (numEvents < MaxTrackedEvents)
					{
						mActions[numEvents] = nativeAction;
						mXs[numEvents] = x;
						mYs[numEvents] = y;
						mPs[numEvents] = p;
						mTs[numEvents] = timestamp;
						++numEvents;
					}
				}
				else
				{
					// A completed swipe discards both the held events and the current one. Because
					// nothing is then buffered, later events of the same touch skip the swipe
					// logic and go straight to native.
					numEvents = 0;
				}
			}		
		}
	};
	
	/**
	 * A single tracker serves all pointers, and it follows at most one pointer's edge gesture at a
	 * time.
	 */
	SwipeTracker mSwipeTracker = new SwipeTracker();
	/**
	 * Set once in onCreate: true only on API 19 or later when soft navigation keys are present. It
	 * gates swipe tracking, the flags applied in setWindowMode and the periodic flag reapply in
	 * update.
	 */
	boolean      mUseImmersiveMode = false;
	
	// =================================================================
	protected boolean       mIsTalkbackEnabled = false;
	
	/**
	 * Static URI of the bundled default drawable, built in onCreate. It is loaded when there is no
	 * last image and after any failed load.
	 */
	private static Uri 				mDefaultImageUri = null;
	/**
	 * Shows the native error dialog from update.
	 */
	private FeedbackManager         mFeedbackManager;
	/**
	 * Reasons for locking orientation, as separate bits of mOrientationLockFlags: 1 for a texture
	 * load, 2 for an import, 4 for a pause. Each bit is set and cleared on its own.
	 */
	public final static int         LOCK_FLAG_LOAD = 1;
	public final static int         LOCK_FLAG_IMPORT = 2;
	public final static int         LOCK_FLAG_PAUSE = 4;
	/**
	 * lockOrientation does nothing while this is false, and it is false by default.
	 * unlockOrientation is not gated by it.
	 */
	protected boolean               ShouldLockOrientationWhenPaused = false;
	/**
	 * Current mask of lock reasons. Orientation is released only when it drops back to zero.
	 */
	private int                     mOrientationLockFlags = 0;
	
	/**
	 * Records which external activity an import is waiting for, so updateLoad can tell after the
	 * activity returns whether the user backed out without a result.
	 */
	protected static enum ImportState
	{
		None,
		WaitingForImport,
		WaitingForCapture,
		WaitingForCaptureProcessing
	};
	/**
	 * Set when a gallery or capture import starts. It is reset to None by every setImport* call.
	 */
	private ImportState              mImportState = ImportState.None;
	/**
	 * Picked image URI stored by onActivityResult. It is applied and cleared by the next
	 * updateLoad pass after resume.
	 */
	private Uri 					 mPickImageUri = null;
	/**
	 * URI of the last image loaded or captured successfully. loadLastImage reopens it, and it
	 * stays null until the first success.
	 */
	private Uri 					 mLastImageUri = null;
	/**
	 * Stops the run loop while true; onResume clears it and restarts the loop.
	 */
	private boolean                  mIsPaused = false;
	
	
	/**
	 * Created in enableUI and used from many callbacks to request a redraw after state changes.
	 */
	protected GL2View				 mGlView = null;
	/**
	 * Created on the thread that constructs the activity, so the posted run loop executes on that
	 * thread's looper.
	 */
	private Handler 				 mHandler = new Handler();
	/**
	 * True after each resume, so the first run pass goes to updateLoad.
	 */
	private boolean 				 mFirstLoadUpdate = true;
	/**
	 * Next due times, in uptime milliseconds, for the battery check and the immersive flag check.
	 * onResume sets both to zero, so the first update after a resume does both checks.
	 */
	private long mBatteryCheckTimestamp = 0;
	private long mImmersiveModeCheckTimestamp = 0;
	public float mDebugCurrentSliderValue = 1.0f;
	
	/**
	 * Non-null while a decode started by setCurrentImage is in progress. While it is set, run
	 * keeps calling updateLoad instead of update; onImageLoaded clears it.
	 */
	private ImageDecodeThread 		 mImageDecodeThread = null;
	/**
	 * Native instance handle from NativeLib.getOrCreateInstance. Zero means no instance, and each
	 * native call takes this id.
	 */
	protected int                    mAppInstanceId = 0;
	
	// =================================================================
	protected boolean                mRestriction_CameraEnabled = true;
	/**
	 * Device-policy restrictions, reset to allowed and read again from the application
	 * restrictions on every resume.
	 */
	protected boolean                mRestriction_SharingEnabled = true;
	
	// =================================================================
	// =================================================================
	public final CameraInterfaceInstance mCameraInterfaceInstance = new CameraInterfaceInstance();
	/**
	 * The four service objects are created with the activity and never replaced. As inner classes
	 * they share the activity's fields and threads.
	 */
	public final ImportExportInterfaceInstance mImportExportInterfaceInstance = new ImportExportInterfaceInstance();
	public final ResourceInterfaceInstance mResourceInterfaceInstance = new ResourceInterfaceInstance();
	public final SystemInterfaceInstance mSystemInterfaceInstance = new SystemInterfaceInstance();
	
	// =================================================================
	// =================================================================
	private void printAppInfo()
	{
		// Logs application info, the native build time and the large-screen flag. It calls into
		// NativeLib, so it must run after the library is loaded.
		Log.logr(Util.getApplicationInfo(this));
		Log.logr("Native lib build time: " + NativeLib.getCppBuildTime());
		Log.logr("MODEL: " + Build.MODEL +
			"; isLargeScreenSupported=" + mSystemInterfaceInstance.isLargeScreenSupported());
	}
	
	// =================================================================
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		// Setup order matters here: logging and the exception handler come first, then the native
		// library, window mode, views and camera manager. It finishes early if the intent or the
		// storage state rules the session out.
		super.onCreate(savedInstanceState);
		
		Log.setDefaultTag("PaperArtist-Java");
		Log.setBuffer(new LogBuffer(50));
		// Logging is enabled only in the development configuration.
		Log.setEnabled(Definitions.getConfiguration() == Definitions.CONFIGURATION_DEVELOPMENT);
		Log.logr("PaperArtistActivity.onCreate()");
		// Installed before any other setup, so failures later in onCreate are reported to the
		// contact address.
		ErrorReporting.setExceptionHandler(getEmailAddress(), this);
		
		mDefaultImageUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.drawable.default_image);
		
		Memory.printMemoryUsage("onCreate() - start");
		// The native library must be loaded before any NativeLib call. printAppInfo, right after
		// this, already uses one.
		System.loadLibrary("paperartist");
		printAppInfo();
		
		// The short-circuit means hasSoftKeys, which uses getRealMetrics, only runs on API 19 or
		// later.
		mUseImmersiveMode = 
			(Build.VERSION.SDK_INT >= 19) &&
			hasSoftKeys(getWindowManager());
		
		// setWindowMode calls requestWindowFeature, which Android allows only before
		// setContentView, and enableUI calls setContentView. It also reads mUseImmersiveMode, set
		// just above.
		setWindowMode();
		
		mFeedbackManager = new FeedbackManager(this);
		
		// enableUI creates mCameraView, so it must run before the CameraManager that is
		// constructed with that view.
		enableUI();
		
		// Camera manager
		mCameraManager = new CameraManager(this, mCameraView);
		
		Memory.printMemoryUsage("onCreate() - end");
		
		// Ends the activity when the launch intent carries an image already processed by this app,
		// or when external storage is not mounted.
		if (!checkIntent(getIntent()))
	    {
	    	this.finish();
	    }
	    else if (!checkMediaMounted())
	    {
	    	this.finish();
	    }
	}

	/**
	 * Compares the storage state string with MEDIA_MOUNTED. Any other state shows a short toast
	 * and returns false.
	 */
	private boolean checkMediaMounted() 
	{
		boolean result = false;
		if (Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED) != 0)
		{
			Log.logr("Exiting due to MEDIA_UNMOUNTED");
			Toast toast = Toast.makeText(this, R.string.error_unmounted_memory, Toast.LENGTH_SHORT);
			toast.show();
		}
		else
		{
			result = true;
		}
		return result;
	}

	/**
	 * Logs the URI and shows the already-processed toast. It is used both when checking intents
	 * and when a loaded image reports isFiltered.
	 */
	private void showAlreadyProcessedMessage(Uri uri) 
	{
		Log.logr("Image '" + uri + "'was already processed with 飞鸟画板");
		Toast toast = Toast.makeText(this, R.string.aleady_processed, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Returns false only for a SEND or EDIT intent whose image ImageLoader recognises as produced
	 * by this app. A null intent, any other action, or a missing URI returns true.
	 */
	private boolean checkIntent(Intent intent)
    {
    	boolean result = true;
    	if (intent != null)
    	{
    		boolean isSendIntent = Intent.ACTION_SEND.equals(intent.getAction());
    		boolean isEditIntent = Intent.ACTION_EDIT.equals(intent.getAction());
			if (isSendIntent || isEditIntent)
			{
				Log.logr("checkIntent: " + intent.getAction() );
				Uri data = null;
				if (isSendIntent)
				{
					Bundle extras = intent.getExtras();
					if ((extras != null) && extras.containsKey(Intent.EXTRA_STREAM))
					{
						// SEND carries the image as the EXTRA_STREAM extra; EDIT carries it as the
						// intent data. checkSendIntent repeats the same lookup.
						data = (Uri)extras.get(Intent.EXTRA_STREAM);
					}					
				}
				else
				{
					data = intent.getData();
				}
				
				if (data == null)
				{
					Log.logr("Uri was null");
				}
				else
				{
					if (ImageLoader.isPaperArtistImage(this, data))
					{
						result = false;
						showAlreadyProcessedMessage(data);
					}
				}
			}
    	}
    	return result;
    }
	
	/**
	 * A rejected intent is not stored, so getIntent keeps the previous one; the later
	 * checkMainIntent and checkSendIntent passes read getIntent.
	 */
	@Override protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		if (checkIntent(intent))
		{
			setIntent(intent);
		}
		
	}

	@Override protected void onStart() 
	{
		Log.logr("PaperArtistActivity.onStart()");
		super.onStart();
		// Passing the current id reuses an existing instance. The first call passes 0, which
		// yields a new id.
		mAppInstanceId = NativeLib.getOrCreateInstance(mAppInstanceId);
		// A failure to enqueue this lifecycle message is treated as a fatal assertion.
		if (!NativeLib.enqueueMessageEvent(mAppInstanceId,  1001))
		{
			Assert.fail();
		}
	}

	// =================================================================
	@TargetApi(17)
	@Override protected void onResume() 
	{
		// Resets the loop state so the first pass after resume goes through updateLoad.
		Log.logr("PaperArtistActivity.onResume()");
		printAppInfo();
		
		mIsPaused = false;
		mFirstLoadUpdate = true;
		mIsUpdating = false;
		mImageDecodeThread = null;
		super.onResume();
		// Storage can be unmounted while the activity is in the background, so it is checked again
		// before native work resumes.
		if (!checkMediaMounted())
		{
			this.finish();
		}
		else
		{
			mAppInstanceId = NativeLib.getOrCreateInstance(mAppInstanceId);
			NativeLib.enqueueMessageEvent(mAppInstanceId,  1003);
			if (mGlView != null) 
			{
				mGlView.onResume();
				mGlView.setAppInstanceId(mAppInstanceId);
				mGlView.requestRender();
			}
			// Removing any pending run before posting keeps a single loop chain, even if a run
			// from before the pause is still queued.
			mHandler.removeCallbacks(this);
			mHandler.post(this);
			resumeAudioPlayback();
			
			mRestriction_CameraEnabled = true;
			mRestriction_SharingEnabled = true;
			// Application restrictions exist only from API 18. A key that is missing leaves the
			// allowed default set just above.
			if (Build.VERSION.SDK_INT >= 18)
			{
				UserManager userManager = (UserManager)getSystemService(Context.USER_SERVICE);
				Bundle appRestrictions = userManager.getApplicationRestrictions(this.getPackageName());
				if (appRestrictions.containsKey("allow_camera"))
				{
					if (!appRestrictions.getBoolean("allow_camera"))
					{
						mRestriction_CameraEnabled = false;
					}
				}
				if (appRestrictions.containsKey("allow_sharing"))
				{
					if (!appRestrictions.getBoolean("allow_sharing"))
					{
						mRestriction_SharingEnabled = false;
					}
				}
			}
			
			mBatteryCheckTimestamp = 0;
			mImmersiveModeCheckTimestamp = 0;
			// Read on every resume, since touch exploration can be turned on or off while the
			// activity is in the background.
			mIsTalkbackEnabled = isTalkbackEnabled();
			
			// If any locks are still on, they must have been due to pausing
			unlockOrientation(LOCK_FLAG_PAUSE);			
		}
	}

	// =================================================================
	@Override protected void onPause() 
	{
		// Tells native about the pause, stops the camera preview, releases wake locks and pauses
		// the GL view before marking the activity paused, which ends the run loop.
		Log.logr("PaperArtistActivity.onPause()");
		super.onPause();
		NativeLib.enqueueMessageEvent(mAppInstanceId,  1002);
		mCameraInterfaceInstance.onPause();
		mSystemInterfaceInstance.onPause();
		if (mGlView != null) mGlView.onPause();
		mIsPaused = true;
		mIsUpdating = false;
		// Has an effect only when ShouldLockOrientationWhenPaused is true.
		lockOrientation(LOCK_FLAG_PAUSE);
	}

	// =================================================================
	@Override protected void onStop() 
	{
		Log.logr("PaperArtistActivity.onStop()");
		super.onStop();
		NativeLib.enqueueMessageEvent(mAppInstanceId,  1000);
	}
	
	// =================================================================
	@Override protected void onDestroy()
	{
		Log.logr("PaperArtistActivity.onDestroy()");
		// The instance is destroyed only if one was created, and the id goes back to 0 so no later
		// call refers to it.
		if (mAppInstanceId != 0)
		{
			NativeLib.destroyInstance(mAppInstanceId);
			mAppInstanceId = 0;
		}

		super.onDestroy();
	}

	// =================================================================
	@Override protected void onSaveInstanceState(Bundle bundle) 
	{
		Log.logi("PaperArtistActivity.onSaveInstanceState()");
		super.onSaveInstanceState(bundle);	
	}
	
	// =================================================================
	protected String getWebsiteLabel() 
	{
		// Label and address shown in the about text built by setAboutDialogText.
		return getString(R.string.about_website);
	}
	
	// =================================================================
	protected String getWebsiteAddress() 
	{
		return "http://www.drawing-app.example";
	}
	
	// =================================================================
	protected String getEmailAddress() 
	{
		// Contact address used both by the crash handler installed in onCreate and by the about
		// dialog.
		return "contact@drawing-app.example";			
	}
	
	// =================================================================
	protected String getBugReportEmailAddress() 
	{
		// Address passed with the native error dialog shown by update.
		return "bugs@drawing-app.example";
	}
	
	@TargetApi(14)
	protected void enableUI()
	{
		// The camera preview surface is only 10 x 10 px and sits under the full-size GL view.
		// setZOrderMediaOverlay puts the GL surface above the camera surface, so the GL view is
		// what the user sees.
		mCameraView = new SurfaceView(this);
		mCameraView.setLayoutParams(new FrameLayout.LayoutParams(10, 10));
		
		mGlView = new GL2View(this, null);	
		mGlView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mGlView.setZOrderMediaOverlay(true);
		mGlView.setOnTouchListener(this);
		mGlView.setOnHoverListener(this);

		// Children of a FrameLayout are stacked in the order they are added, so adding the camera
		// view first keeps it below the GL view.
		FrameLayout mainLayout = new FrameLayout(this);
		mainLayout.addView(mCameraView);
		mainLayout.addView(mGlView);
		
		setContentView(mainLayout);
	}
	
	// =================================================================
	private boolean mIsUpdating;
	/**
	 * One tick of the loop, about 30 per second. Nothing is posted again once the activity is
	 * finishing or paused, so the chain stops until onResume posts it again.
	 */
	@Override public void run()
	{
		if (!isFinishing() && !mIsPaused)
		{
			if (mGlView != null)
			{
				// While a decode thread is pending, only updateLoad runs, so update does not run
				// in the meantime.
				if (mFirstLoadUpdate || (mImageDecodeThread != null))
				{
					mIsUpdating = false;
					updateLoad();
				}
				else
				{
					// mIsUpdating only records that the regular update phase has begun. Resume,
					// pause and load passes reset it.
					if (!mIsUpdating)
					{
						mIsUpdating = true;
					}
					update();
				}
			}

			// Do update, then wait 33ms before next update
			mHandler.postDelayed(this, 33);
		}
	}
			
	// =================================================================
	void updateLoad()
	{
		// Runs its body once per resume. A picked URI is loaded as a user import. Without one, a
		// pending gallery import or a capture still waiting for its result means the external
		// activity returned with nothing, so the import is reported as cancelled before the launch
		// intent is checked.
		if (mFirstLoadUpdate)
		{
			if (mPickImageUri != null)
			{
				Log.logi("Setting picked image: setCurrentImage(" + mPickImageUri + ")");
				setCurrentImage(mPickImageUri, true);
				mPickImageUri = null;
			}
			else
			{
				if (mImportState == ImportState.WaitingForImport)
				{
					// Example: the user opens the gallery picker and presses back.
					// onActivityResult leaves mPickImageUri null, the state is still
					// WaitingForImport, and the import is reported as cancelled.
					mImportExportInterfaceInstance.setImportCancelled();
				}
				else if (mImportState == ImportState.WaitingForCapture)
				{
					mImportExportInterfaceInstance.setImportCancelled();
				}

				// For MAIN only checkMainIntent loads an image, and for SEND or EDIT only
				// checkSendIntent does. Any other action loads nothing here.
				checkMainIntent();
				checkSendIntent();
			}
			// Later passes go to update, unless a decode thread started above is still pending.
			mFirstLoadUpdate = false;
		}
	}
	
	// =================================================================
	void update()
	{
		// Shows the native error dialog on any tick where NativeLib.hasError reports an error.
		if (NativeLib.hasError())
		{
			mFeedbackManager.showErrorDialog(
				getResources().getString(R.string.app_name),
				NativeLib.getLastErrorMessage(),
				getBugReportEmailAddress());
		}
				
		long currentTime = SystemClock.uptimeMillis();
		// Battery is sampled at most every 20 s. The due time is pushed ahead before the check
		// runs.
		if (currentTime >= mBatteryCheckTimestamp)
		{
			mBatteryCheckTimestamp = currentTime + 20000;
			this.checkBatterylevel();
		}		
	
		// Periodically reapply the immersive mode flags
		if (mUseImmersiveMode)
		{		
			// Every 2 s, the whole visibility value is compared with the wanted flags, and any
			// difference, including extra bits, reapplies them.
			if (currentTime >= mImmersiveModeCheckTimestamp)
			{
				mImmersiveModeCheckTimestamp = currentTime + 2000;
		        View decorView = getWindow().getDecorView();
			    int currentFlags = decorView.getSystemUiVisibility();
			    if (currentFlags != UiVisibilityFlags)
			    {
			    	Log.logi("SystemUiVisibility: overriding flags: " + currentFlags + "->" + UiVisibilityFlags);
			    	decorView.setSystemUiVisibility(UiVisibilityFlags);
			    }
		    }
	    }
	}
	
	// =================================================================
	private void checkBatterylevel()
	{
		// registerReceiver with a null receiver returns the last sticky battery broadcast without
		// registering anything. The percentage is level * 100 / scale in integer math: level 45 of
		// scale 100 gives 45, and level 3 of scale 4 gives 75.
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = this.registerReceiver(null, ifilter);
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		int percentRemaining = (level * 100) / scale;
		mSystemInterfaceInstance.setBatteryLevel(percentRemaining);
	}

	
	// =================================================================
	private void setWindowMode()
	{
		// Makes the window fullscreen and title-less. When immersive mode is on, it also applies
		// the immersive flags and restores them whenever the system clears the fullscreen bit, for
		// example after the user reveals the bars.
		final Window win = getWindow();
	    win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
		if ((Build.VERSION.SDK_INT >= 19) && mUseImmersiveMode)
		{
		    View decorView = getWindow().getDecorView();
		    decorView.setSystemUiVisibility(UiVisibilityFlags);

		    decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
		        @Override
		        public void onSystemUiVisibilityChange(int visibility) 
		        {
					Log.logi("SystemUiVisibility: onSystemUiVisibilityChanged(" + visibility + ")");
		        	if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
		        	{
		        		// Restore the immersive mode flags
		        		getWindow().getDecorView().setSystemUiVisibility(UiVisibilityFlags);
		        	}
		        }
		    });
		}
	}
	
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Regaining focus after a dialog or system overlay reapplies the flags, since the system
		// can change them while focus is elsewhere.
		if (hasFocus && mUseImmersiveMode)
		{
			if (Build.VERSION.SDK_INT >= 19)
			{
				Log.logi("SystemUiVisibility: onWindowFocusChanged(" + hasFocus + ")");
		        View decorView = getWindow().getDecorView();
		        decorView.setSystemUiVisibility(UiVisibilityFlags);		        
			}
		}
	}
	
	// =================================================================
	@Override public void onConfigurationChanged(Configuration configuration)
	{
		// Logs the new orientation and the display rotation, mapping rotations 0 to 3 to "0",
		// "90", "180" and "270", then makes sure the native instance exists. The activity itself
		// handles the change, so views and native state are kept.
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE); 
		Display display = windowManager.getDefaultDisplay(); 

		String orientation = configuration.orientation == Configuration.ORIENTATION_PORTRAIT ? "Portrait" : "Landscape";
		Log.logi("Configuration changed: " + orientation);
		
		String rotationText = "";
		int rotation = display.getRotation();
		switch (rotation)
		{
			case 0: 	rotationText = "0";		break;
			case 1:		rotationText = "90";	break;
			case 2: 	rotationText = "180";	break;
			case 3: 	rotationText = "270";	break;
		}
		Log.logi("Rotation: " + rotationText);

		mAppInstanceId = NativeLib.getOrCreateInstance(mAppInstanceId);
		super.onConfigurationChanged(configuration);
	}	
			
	// =================================================================
	private float adjustPressure(float p, boolean isStylus)
	{
		// Only stylus and eraser tools report real pressure. Every other tool reports 1.0,
		// whatever the sensor gives.
		float outPressure;
		if (isStylus)
		{
			outPressure = p;
		}
		else
		{
			outPressure = 1.0f;
		}
		return outPressure;
	}
	
	// =================================================================
	@Override public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Maps key down (200 or 202 for a repeat) and key up (201 or 203 when cancelled) on back,
		// menu, zoom/volume and camera keys to native codes. Volume keys act like zoom keys. Any
		// other key or action returns false without being forwarded, and for forwarded keys the
		// result comes from native.
		boolean consumed = false;
		int action = event.getAction();
		int keycode = event.getKeyCode();
		int nativeAction = -1;
		int nativeKeyId = -1;
		
	    if (action == KeyEvent.ACTION_DOWN) 
	    {
    		if (event.getRepeatCount() != 0) 
    		{
    			nativeAction = 202; // key repeat
    		}
    		else
    		{
    			nativeAction = 200; // key press
    		}
	    }
	    else if (action == KeyEvent.ACTION_UP)
	    {
	    	if (event.isCanceled())
	    	{
	    		nativeAction = 203; // key cancel
	    	}
	    	else
	    	{
	    		nativeAction = 201; // key release
	    	}
	    }
	    
	    if (keycode == KeyEvent.KEYCODE_BACK)
	    {
	    	nativeKeyId = 300;
	    }
	    else if (keycode == KeyEvent.KEYCODE_MENU)
	    {
	    	nativeKeyId = 301;
	    }
	    else if ((keycode == KeyEvent.KEYCODE_ZOOM_IN) || (keycode == KeyEvent.KEYCODE_VOLUME_UP))
	    {
	    	nativeKeyId = 302; // zoom in
	    }
	    else if ((keycode == KeyEvent.KEYCODE_ZOOM_OUT) || (keycode == KeyEvent.KEYCODE_VOLUME_DOWN))
	    {
	    	nativeKeyId = 303; // zoom out
	    }
	    else if (keycode == KeyEvent.KEYCODE_CAMERA)
	    {
	    	nativeKeyId = 304;
	    }
	    
	    if ((nativeAction != -1) && (nativeKeyId != -1))
	    {
		    long time = event.getEventTime();
		    consumed = NativeLib.enqueueKeyEvent(mAppInstanceId, nativeKeyId, nativeAction, time);
	    	mGlView.requestRender();
	    }
	    
	    return consumed;
	}
		
	// =================================================================
	public void pauseAudioPlayback()
	{
		// Soloing the system stream silences the other audio streams. It is used around photo
		// capture and undone by resumeAudioPlayback.
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamSolo(AudioManager.STREAM_SYSTEM, true);
	}

	// =================================================================
	public void resumeAudioPlayback()
	{
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamSolo(AudioManager.STREAM_SYSTEM, false);
	}
	
	// =================================================================
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only records the result. The activity resumes after this call, and updateLoad applies
		// the picked URI on its first pass; a gallery return without data leaves the URI null, so
		// updateLoad reports the import cancelled.
		Log.logr("PaperArtistActivity.onActivityResult");
		if (requestCode == ACTIVITY_PICK_IMAGE)
		{
			if (intent == null) 
			{
				Log.logr("onActivityResult: intent was null");
			}
			else
			{
				if (intent.getData() == null)
				{
					Log.logr("onActivityResult: data was null");
				}
				else
				{
					mPickImageUri = intent.getData();
					Log.logr("onActivityResult: data=" + mPickImageUri);
				}
			}
		}
		else if (requestCode == ACTIVITY_CAPTURE_IMAGE)
		{
			// A successful capture moves to WaitingForCaptureProcessing, so updateLoad does not
			// treat the return as a cancel. Any other result code leaves WaitingForCapture, which
			// updateLoad reports as cancelled.
			if (mImportState == ImportState.WaitingForCapture)
			{
				if (resultCode == RESULT_OK)
				{
					mImportState = ImportState.WaitingForCaptureProcessing;
				}
			}
		}
	}
	
	// =================================================================
	void checkMainIntent()
	{
		// A MAIN launch reopens the last image, or the default image if there is none yet.
		Intent intent = getIntent();
		if (intent != null)
		{
			if ((intent.getAction() != null) && intent.getAction().equals(Intent.ACTION_MAIN))
			{
				Log.logi("checkMainIntent: loadLastImage");
				loadLastImage();
			}
		}
	}
	
	// =================================================================
	void loadLastImage()
	{
		// Falls back to the bundled default when nothing has been loaded yet. Neither choice is a
		// user import.
		if (mLastImageUri == null)
		{
			setCurrentImage(mDefaultImageUri, false);
		}
		else
		{
			setCurrentImage(mLastImageUri, false);
		}
	}

	// =================================================================
	void checkSendIntent()
	{
		// Loads the image carried by a SEND or EDIT intent, or the last image when the intent has
		// none.
		Intent intent = getIntent();
		if (intent != null)
		{
			boolean isSendIntent = Intent.ACTION_SEND.equals(intent.getAction());
			boolean isEditIntent = Intent.ACTION_EDIT.equals(intent.getAction());
			if (isSendIntent || isEditIntent)
			{
				Log.logr("checkSendIntent: " + intent.getAction() );
				Uri data = null;
				if (isSendIntent)
				{
					Bundle extras = intent.getExtras();
					if ((extras != null) && extras.containsKey(Intent.EXTRA_STREAM))
					{
						data = (Uri)extras.get(Intent.EXTRA_STREAM);
					}					
				}
				else
				{
					data = intent.getData();
				}

				if (data != null)
				{
					Log.logi("checkSendIntent: setCurrentImage(" + data + ")");
					setCurrentImage(data, false);
					// For SEND intents, removing EXTRA_STREAM means later passes over the same
					// intent find no data and call loadLastImage. EDIT intents keep their data
					// URI.
					intent.removeExtra(Intent.EXTRA_STREAM);
				}
				else
				{
					Log.logi("checkSendIntent: loadLastImage");
					loadLastImage();
				}
			}
		}
	}
	
	// =================================================================
	protected void setCurrentImage(Uri data, boolean userImport)
	{
		// Starting a decode thread makes run call updateLoad instead of update until onImageLoaded
		// clears the reference. Calling this again replaces the reference with the new thread.
		Log.logr ("Setting current image: " + data);
		mImageDecodeThread = new ImageDecodeThread(this, data, userImport);
		mImageDecodeThread.start();
	}

	// =================================================================
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showErrorDialog(int messageId, int errorCode, int titleId)
	{
		// Builds an alert with the platform warning icon. A non-zero error code is added on its
		// own paragraph by replacing "[err]" in the error_code template, so code 51 puts "51"
		// where "[err]" stood; code 0 adds nothing.
		Log.logr("PaperArtistActivityBase.showErrorDialog(" + messageId + ", " + errorCode + ", " + titleId + ")");
		AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			errorDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
		}
		else
		{
			errorDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		}
		errorDialogBuilder.setTitle(titleId);
		
		String message = getString(messageId);
		if (errorCode != 0)
		{
			String errorCodeString = getString(R.string.error_code);
			errorCodeString = errorCodeString.replace("[err]", Integer.toString(errorCode));
			message += "\n\n" + errorCodeString;
		}
		errorDialogBuilder.setMessage(message);
		errorDialogBuilder.setPositiveButton(android.R.string.ok, null);
		errorDialogBuilder.show();
	}
	
	// =================================================================
	private void showErrorDialog(int messageId, int errorCode)
	{
		// Uses the platform's generic alert title.
		showErrorDialog(messageId, errorCode, android.R.string.dialog_alert_title);
	}
	
	// =================================================================
	public void onPreviewFrame(PreviewFrame previewFrame)
	{
		// Camera frames are only queued here. The camera interface drops them unless a preview is
		// running.
		mCameraInterfaceInstance.addPreviewFrame(previewFrame);
	}
	
	// =================================================================
	public void onPictureTaken(byte[] data, int rotation)
	{
		// Keeps raw JPEG bytes when native can decode JPEG, otherwise decodes to a bitmap. The
		// original is saved, added to the media store and tagged with EXIF orientation, and the
		// image is then handed to the camera interface, even when saving throws. A null image
		// reports the photo as failed.
		Image image;
		if (NativeLib.hasNativeJpegLoad())
		{
			image = new Image(data, rotation);
		}
		else
		{
			image = ImageDecoder.getInstance().decodeData(data, rotation);
		}
		
		if (image != null)
		{
			try
			{
				// Save the original picture
				File file = new File(MediaUtil.getOriginalPicturePath());
				String path = file.getAbsolutePath();
				Log.logi("Saving original picture: " + path);
				FileOutputStream outStream = new FileOutputStream(file);
				try
				{
					if (image.getJpegData() != null)
					{
						outStream.write(image.getJpegData());
					}
					else
					{
						// Used only when no JPEG bytes are kept and the bitmap has to be encoded
						// again.
						final int quality = 95;
						image.getBitmap().compress(Bitmap.CompressFormat.JPEG, quality, outStream);
					}
				}
				finally
				{
					// The stream is closed even if writing fails. The error then reaches the outer
					// catch, so the photo is still delivered.
					outStream.close();
				}
				// mLastImageUri points at the captured original, so loadLastImage reopens it after
				// a later resume.
				Uri uri = MediaUtil.addToMediaDatabase(path, image.getRotation(), this);
				mLastImageUri = uri;
				
				// Write exif info
				if (path != null)
				{
					ExifInterface exif = new ExifInterface(path);
					// Rotations of 90, 180 and 270 map to the matching EXIF orientations. Any
					// other value, including 0, is written as normal.
					int orientation =
						(image.getRotation() == 90)  ? ExifInterface.ORIENTATION_ROTATE_90 :
						(image.getRotation() == 180) ? ExifInterface.ORIENTATION_ROTATE_180 :
						(image.getRotation() == 270) ? ExifInterface.ORIENTATION_ROTATE_270 :
						ExifInterface.ORIENTATION_NORMAL;
					exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
					exif.setAttribute(ExifInterface.TAG_SOFTWARE, Util.getApplicationInfo(this));
					exif.saveAttributes();
				}
			}
			catch (Throwable e)
			{
				// Save, media store and EXIF failures are only logged. The photo still goes to
				// setPhoto below.
				Log.loge(e);
			}
			Log.logi("Setting image from camera");
			mCameraInterfaceInstance.setPhoto(image);
		}
		else
		{
			mCameraInterfaceInstance.setPhotoFailed();
		}
	}
	
	// =================================================================
	// Soft keys are present if the real display is larger than the usable display area
	private static boolean hasSoftKeys(WindowManager windowManager)
	{
		// Real metrics include the area used by on-screen navigation, and plain metrics do not. A
		// real height of 1920 against a usable 1794 means soft keys are present. Equal sizes in
		// both axes return false.
		Display display = windowManager.getDefaultDisplay();
		
		DisplayMetrics realDisplayMetrics = new DisplayMetrics();
		display.getRealMetrics(realDisplayMetrics);
		int realHeight = realDisplayMetrics.heightPixels;
		int realWidth = realDisplayMetrics.widthPixels;
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		int displayHeight = displayMetrics.heightPixels;
		int displayWidth = displayMetrics.widthPixels;
		
		return ((realWidth - displayWidth) > 0) || ((realHeight - displayHeight) > 0);
	}
	
	// =================================================================
	// =================================================================
	protected SurfaceView mCameraView = null;
	private CameraManager mCameraManager = null;
	
	/**
	 * Keeps camera state in volatile fields that the UI thread and the camera callbacks write, and
	 * that getState sends to native in one call. Calls into CameraManager are made on the UI
	 * thread through runOnUiThread.
	 */
	public class CameraInterfaceInstance implements 
		com.gallalia.paperartist.CameraInterface,
		ZoomChangedListener,
		FlashStateChangedListener
	{
		/**
		 * True from the first requestPhoto until startPreview resets it. It is also cleared again
		 * when the camera cannot take a picture yet, so a later requestPhoto retries.
		 */
		private boolean mPhotoRequested = false;
		private volatile boolean mState_CameraSwitchSupported = false;
		private volatile boolean mState_CameraShutterDisabled = false;
		private volatile boolean mState_IsStepZoomSupported = false;
		private volatile boolean mState_IsSmoothZoomSupported = false;
		private volatile float   mState_ZoomLevel = 0.0f;
		private volatile int     mState_FlashStatus = 0;
		private volatile int     mState_FlashMode = 0;
		private volatile boolean mState_CameraStopped = false;
		private volatile boolean mPhoto_Failed = false;
		private volatile Image   mPhoto_Image = null;
		private boolean          mDisableZoomForFrontCamera = false;
		/**
		 * Frames are added by addPreviewFrame and taken one per requestPreviewImage call, oldest
		 * first. stopPreview empties it.
		 */
		private ConcurrentLinkedQueue<PreviewFrame> mPreviewImageDataQueue = 
			new ConcurrentLinkedQueue<PreviewFrame>();
		/**
		 * Gates both ends of the queue: frames are neither added nor taken while it is false.
		 */
		private volatile boolean mIsPreviewRunning = false;
		
		/**
		 * Requested preview size, kept so cycleCamera can restart the preview at the same size.
		 */
		private int mApproxPreviewWidth = 0;
		private int mApproxPreviewHeight = 0;
		
		protected CameraInterfaceInstance()
		{
		}
		
		// =================================================================
		@Override public boolean isCameraSupported()
		{
			// Reflects only the device-policy restriction read in onResume.
			return mRestriction_CameraEnabled;
		}
		
		// =================================================================
		@Override public void startPreview(int approxWidth, int approxHeight)
		{
			Log.logr("CameraInterfaceInstance.startPreview(" + approxWidth + "," + approxHeight + ")");
			
			Assert.assertTrue(!mIsPreviewRunning);
			Assert.assertTrue(mPreviewImageDataQueue.size() == 0);
			mIsPreviewRunning = true;
			mApproxPreviewWidth = approxWidth;
			mApproxPreviewHeight = approxHeight;
			mPhotoRequested = false;
			mPhoto_Failed = false;
			mPhoto_Image = null;
			mState_CameraSwitchSupported = false;
			mState_IsStepZoomSupported = false;
			mState_IsSmoothZoomSupported = false;
			mState_ZoomLevel = 0;
			mState_FlashStatus = 0;
			mState_FlashMode = 0;
			mState_CameraStopped = false;
			
			runOnUiThread (new Runnable() 
			{ 
				@Override public void run() 
				{
					boolean success = mCameraManager.startPreview(
						mApproxPreviewWidth, 
						mApproxPreviewHeight);
					if (success)
					{
					    onStartPreview();
					    // Sent only after a successful start.
					    sendBroadcast(new Intent("intent.stop.app-in-app"));
					}
					else
					{
						mState_CameraStopped = true;
						showErrorDialog(R.string.camera_error_details, 0, R.string.camera_error_title);
					}
				}			
			});
		}
		
		// =================================================================
		@Override public void getState()
		{
			// Sends a snapshot of all camera state fields to native in one call.
			NativeLib.setCameraState(mState_CameraSwitchSupported,
			                         mState_CameraShutterDisabled,
			                         mState_IsStepZoomSupported,
			                         mState_IsSmoothZoomSupported,
			                         mState_ZoomLevel,
			                         mState_FlashStatus,
			                         mState_FlashMode,
			                         mState_CameraStopped);
		}
		
		// =================================================================
		@Override public void updateState(
			boolean cycleCamera,
			boolean cycleFlashMode, 
			boolean disableFlash,
			final int stepZoomAction,
			final int smoothZoomAction,
			final float zoomSliderValue)
		{
			// Each requested change posts its own runnable. The UI thread runs them in posting
			// order: camera switch, flash cycle, flash off, zoom.
			if (cycleCamera)
			{
				runOnUiThread (new Runnable() 
				{ 
					@Override public void run() 
					{
						boolean success = mCameraManager.cycleCamera(
							mApproxPreviewWidth, 
							mApproxPreviewHeight);
						if (!success) 
						{
							mState_CameraStopped = true;
							showErrorDialog(R.string.camera_error_details, 0, R.string.camera_error_title);
						}
					}			
				});
			}
			if (cycleFlashMode)
			{
				runOnUiThread (new Runnable() 
				{ 
					@Override public void run() 
					{
			            mCameraManager.cycleFlashMode();
					}			
				});
			}
			if (disableFlash)
			{
				runOnUiThread (new Runnable() 
				{ 
					@Override public void run() 
					{
			            mCameraManager.setFlashOff();
					}			
				});
			}
			// 5000 / 6000: keep current zoom
			if ((stepZoomAction != 5000) || 
				(smoothZoomAction != 6000))
			{
				// The zoom runnable is posted only when at least one of the two actions differs
				// from its keep value. For example, step 5000 with smooth 6001 only starts
				// continuous zoom in.
				runOnUiThread (new Runnable() 
				{ 
					@Override public void run() 
					{
						float newZoom = -1;
						if (stepZoomAction == 5001) // step zoom in
						{
							newZoom = mCameraManager.stepZoom(1);
						}
						else if (stepZoomAction == 5002) // step zoom out
						{
							newZoom = mCameraManager.stepZoom(-1);
						}
						else if (stepZoomAction == 5003) // set zoom level
						{
							newZoom = mCameraManager.setZoomLevel(zoomSliderValue);
						}
						else 
						{
							Assert.assertTrue(stepZoomAction == 5000);
						}
						
						// newZoom stays -1 for action 5000, so only non-negative results replace
						// the stored zoom level.
						if (newZoom >= 0)
						{
							mState_ZoomLevel = newZoom;
						}
						
						if (smoothZoomAction == 6001) // start zooming in
						{
							mCameraManager.startContinuousZoom(1);
						}
						else if (smoothZoomAction == 6002) // start zooming out
						{
							mCameraManager.startContinuousZoom(-1);
						}
						else if (smoothZoomAction == 6003) // stop zooming
						{
							mCameraManager.stopContinuousZoom();
						}
						else
						{
							Assert.assertTrue(smoothZoomAction == 6000);
						}
					}
				});
			}
		}
		
		// =================================================================
		@Override public void stopPreview()
		{
			// The flag and the queue are cleared right away on the calling thread, so
			// requestPreviewImage stops delivering frames before the UI thread stops the camera.
			Log.logr ("CameraInterfaceInstance.stopPreview");
			// Stop camera
			mIsPreviewRunning = false;
			mPreviewImageDataQueue.clear();
			runOnUiThread (new Runnable() 
			{ 
				@Override public void run() 
				{
			        mCameraManager.stopPreview();
			        onStopPreview();
	        		mGlView.requestRender(); 
				}	
			});
		}
		
		// =================================================================
		@Override public void requestPreviewImage()
		{
			// Delivers at most one frame per call. The frame buffer goes back to the camera
			// manager for reuse right after setPreviewImage returns.
			if (mIsPreviewRunning)
			{
				PreviewFrame previewFrame = mPreviewImageDataQueue.poll();
				if (previewFrame != null)
				{
					NativeLib.setPreviewImage(
						previewFrame.getBuffer(), 
						previewFrame.getWidth(), 
						previewFrame.getHeight(),
						previewFrame.isXMirrored(),
						previewFrame.isYMirrored(),
						previewFrame.isRotated90(),
						previewFrame.getCameraId());
					mCameraManager.recycleBuffer(previewFrame.getBuffer());
				}
			}
		}
		
		// =================================================================
		@Override public void requestPhoto()
		{
			// The first call schedules a capture on the UI thread. Later calls report the outcome:
			// a failure stays reported until startPreview clears it, while an image is sent once
			// and then cleared. Calls made before either outcome exists do nothing.
			if (!mPhotoRequested)
			{
				Log.logr ("CameraInterfaceInstance.requestPhoto");
				mPhotoRequested = true;
				
				runOnUiThread (new Runnable() 
				{ 
					@Override public void run() 
					{
						if (!mCameraManager.canTakePicture()) 
						{
							Log.logr ("Waiting for camera...");
							mPhotoRequested = false;
						}
						else
						{
							// Audio is soloed to the system stream for the capture and restored
							// here when takePicture fails.
							onStopPreview();
							pauseAudioPlayback();
							boolean success = mCameraManager.takePicture();
							if (!success) 
							{
								mPhoto_Failed = true;
								resumeAudioPlayback();
							}
							mGlView.requestRender();
						}
					}			
				});
			}
			else
			{
				if (mPhoto_Failed)
				{
					NativeLib.setPhotoFailed();
				}
				else if (mPhoto_Image != null) 
				{
					// Create bitmap from data and tell the engine that it exists
					if (mPhoto_Image.getJpegData() != null)
					{
						NativeLib.setPhotoJpeg(mPhoto_Image.getJpegData(), mPhoto_Image.getRotation());
					}
					else
					{
						// Bitmap photos go to native as one int per pixel in row order. A 640 x
						// 480 photo gives 307200 ints.
						Bitmap bitmap = mPhoto_Image.getBitmap();
						Assert.assertTrue(bitmap != null);
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						int[] samples = new int[width*height];
						bitmap.getPixels(samples, 0, width, 0, 0, width, height);
						NativeLib.setPhoto(samples, width, height);
					}
					// Clearing the image lets setPhoto accept the next photo, which asserts that
					// the slot is empty.
					mPhoto_Image = null;
				}
			}
		}
		
		// =================================================================
		public void addPreviewFrame(PreviewFrame previewFrame)
		{
			// Each frame also refreshes the capability flags, so getState reflects the camera that
			// is active now, for example after a switch.
			if (mIsPreviewRunning)
			{
				mPreviewImageDataQueue.add(previewFrame);
				boolean disableZoom = false;
				// A front camera reports no zoom support when
				// shouldDisableZoomForFrontCamera(true) has been called.
				if (mCameraManager.isFrontCamera() && mDisableZoomForFrontCamera)
				{
					disableZoom = true;
				}
				mState_CameraSwitchSupported = mCameraManager.isCameraSwitchSupported();
				mState_CameraShutterDisabled = !mCameraManager.canTakePicture();
				mState_IsStepZoomSupported = mCameraManager.isStepZoomSupported() && !disableZoom;
				mState_IsSmoothZoomSupported = mCameraManager.isSmoothZoomSupported() && !disableZoom;
				mGlView.requestRender();
			}
		}
		
		// =================================================================
		public void setPhoto(Image image)
		{
			// Asserts that the previous photo was delivered and that the new one is not null. The
			// image is then held until requestPhoto sends it.
			Log.logr ("CameraInterfaceInstance.setPhoto");
			Assert.assertTrue(mPhoto_Image == null);
			Assert.assertTrue(image != null);
			mPhoto_Image = image;
			mGlView.requestRender();
		}
		
		// =================================================================
		public void setPhotoFailed()
		{
			// Every later requestPhoto reports failure until startPreview clears the flag.
			Log.logr ("CameraInterfaceInstance.setPhotoFailed");
			mPhoto_Failed = true;
		}
		
		// =================================================================
		@Override public void onZoomChanged(float zoom)
		{
			// Called by the camera manager for zoom it changes itself, such as continuous zoom.
			mState_ZoomLevel = zoom;
			mGlView.requestRender();
		}
		
		@Override public void onFlashStateChanged(int flashMode, int flashStatus)
		{
			// Maps flash mode to native codes: off to 0, on to 1, auto to 2. Flash status maps
			// ready to 2, charging to 1, off to 0. Any other value fails the assertion.
			mState_FlashMode = 
				(flashMode == CameraManager.FLASH_MODE_OFF) ? 0 :
				(flashMode == CameraManager.FLASH_MODE_AUTO) ? 2 :
				(flashMode == CameraManager.FLASH_MODE_ON) ? 1 :
				-1;
			Assert.assertTrue(mState_FlashMode != -1);
			
			mState_FlashStatus =
				(flashStatus == CameraManager.FLASH_STATUS_READY) ? 2 :
				(flashStatus == CameraManager.FLASH_STATUS_CHARGING) ? 1 :
				(flashStatus == CameraManager.FLASH_STATUS_OFF) ? 0 :
				-1;
			Assert.assertTrue(mState_FlashStatus != -1);

			mGlView.requestRender();
		}

		// =================================================================
		public void onCallInProgress()
		{
			// Stops the preview, tells the user, and marks the camera stopped so the next getState
			// reports it. startPreview clears the mark.
			runOnUiThread (new Runnable() 
			{ 
				@Override public void run() 
				{
					stopPreview();
					Log.logr("Closing camera preview while call in progress");
					Toast toast = Toast.makeText(PaperArtistBaseActivity.this, R.string.unable_to_start_preview_during_call, Toast.LENGTH_SHORT);
					toast.show();				
					mState_CameraStopped = true;
					mGlView.requestRender();
				}	
			});		
		}
		
		/**
		 * Stops the preview when the activity pauses.
		 */
		public void onPause()
		{
			stopPreview();			
		}
		
		public void shouldDisableZoomForFrontCamera(boolean value)
		{
			mDisableZoomForFrontCamera = value;
		}
	}
	
	// =================================================================
	// =================================================================
	public class ImportExportInterfaceInstance implements 
		com.gallalia.paperartist.ImportExportInterface
	{		
		/**
		 * True from the first requestImport until the image or the result has been sent to native.
		 * While it is true, further requests do not start another import.
		 */
		private boolean         mIsImporting = false;
		/**
		 * While true, requestShare ignores requests.
		 */
		private volatile boolean mSaveInProgress = false;
		private volatile boolean mImportSucceeded = false;
		private volatile boolean mImportCancelled = false;
		private volatile boolean mImportFailed = false;
		private volatile Image  mImportImage = null;
		/**
		 * Location of the last successful save, used when sharing. Both stay null until a save
		 * succeeds.
		 */
		private Uri             mMostRecentSaveUri = null;
		private String          mMostRecentSavePath = null;
		
		// =================================================================
		ImportExportInterfaceInstance()
		{			
		}
		
		// =================================================================
		@Override public void requestImport(final int importService)
		{
			if (!mIsImporting)
			{
				Log.logr ("ImportExportInterfaceInstance.requestImport");
				mIsImporting = true;
				mImportSucceeded = false;
				mImportCancelled = false;
				mImportFailed = false;
				
			    runOnUiThread (new Runnable() 
			    {
			        @Override public void run() 
			        {
			        	// Service values other than 0 and 1 post nothing and set no result flag.
			        	if (importService == 0) // gallery
			        	{
				    		try 
				    		{
				    			// The state is set before the chooser opens, so updateLoad can
				    			// tell that the picker returned with no image.
				    			mImportState = ImportState.WaitingForImport;
				    			Intent intent = new Intent();
				                intent.setAction(Intent.ACTION_GET_CONTENT);
				                intent.setType("image/*");
				                startActivityForResult(
				                	Intent.createChooser(intent, null),
				                	ACTIVITY_PICK_IMAGE);
				    		} catch (Throwable e)
				    		{
				    			Log.loge(e);
				    			mImportFailed = true;
				    		}
			        	} 
			        	else if (importService == 1) // camera
			        	{
			        		// launchCaptureIntent returns false in this class, so a capture import
			        		// here is marked failed at once.
			        		mImportState = ImportState.WaitingForCapture;
			        		if (!launchCaptureIntent())
			        		{
			        			mImportFailed = true;
			        		}
			        	}
			        }
			    });
			}
			else if (mImportImage != null)
			{
				// Orientation stays locked while the pixels are copied and sent to native, and is
				// released once the image is delivered.
				lockOrientation(LOCK_FLAG_IMPORT);
				Bitmap bitmap = mImportImage.getBitmap();
				if (bitmap != null)
				{
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					Log.logr("ImportExportInterfaceInstance.requestImport - got image (" + width + "x" + height + ")");
					// Pixels go to native as one int per pixel in row order. A JPEG-only image
					// sends its bytes and rotation instead.
					int[] samples = new int[width*height];
					bitmap.getPixels(samples, 0, width, 0, 0, width, height);
					NativeLib.setImport(samples, width, height);
				}
				else
				{
					Log.logr("ImportExportInterfaceInstance.requestImport - got jpeg image (" + 
						mImportImage.getJpegData().length + 
						" bytes, " +
						"rotation=" + mImportImage.getRotation() + 
						")");
					NativeLib.setImportJpeg(mImportImage.getJpegData(), mImportImage.getRotation());
				}
				
				// The depth image is optional and is sent with the import's rotation.
				Bitmap disparity = mImportImage.getDisparityImage();
				if (disparity != null)
				{
					final int w = disparity.getWidth();
					final int h = disparity.getHeight();
					final int[] samples = new int[w * h];
					disparity.getPixels(samples,  0, w, 0, 0, w, h);
					NativeLib.setImportDepth(samples, w, h, mImportImage.getRotation());
				}				
								
				// The image branch returns before setImportResult, so a delivered image is never
				// also reported as a result. setImportImage also set mImportSucceeded, but that
				// flag is reset when the next import starts.
				mImportImage = null;
				mIsImporting = false;
				unlockOrientation(LOCK_FLAG_IMPORT);
			}
			else if (mImportSucceeded || mImportFailed || mImportCancelled)
			{
				Log.logr("ImportExportInterfaceInstance.requestImport - set result "+ 
					mImportSucceeded + "," +
					mImportCancelled + "," +
					mImportFailed);
				NativeLib.setImportResult(
					mImportSucceeded,
					mImportCancelled,
					mImportFailed);
				mIsImporting = false;
			}
		}

		// =================================================================
		@Override public boolean isShareServiceSupported(int shareService)
		{
			// Service 0 is supported unless sharing is restricted. Other services also need
			// supportNonGenericSharers, which is false here. With sharing restricted, every
			// service returns false.
			boolean result =
				(shareService == 0) ||
				(supportNonGenericSharers());
			
			result &= mRestriction_SharingEnabled;
			
			return result;
		}
		
		// =================================================================
		@Override public void requestShare(final int shareService)
		{
			// Ignored while a save runs. Otherwise native is told the share succeeded as soon as
			// the request is accepted, including when no picture has been saved. The chooser, if
			// any, opens later on the UI thread.
			if (!mSaveInProgress)
			{
				Log.logr ("ImportExportInterfaceInstance.requestShare(" + shareService + ")");
							
				if (mMostRecentSaveUri != null)
				{
				    runOnUiThread (new Runnable() 
				    {
				        @Override public void run() 
				        {
				        	// sharePicture in this class ignores both the path and the style name.
				        	String artStyleName = "X";
				        	sharePicture(mMostRecentSaveUri, mMostRecentSavePath, artStyleName, shareService);
				        }
				    });
				}
				NativeLib.setShareResult(true, false, false);
			}
		}

		// =================================================================
		@Override public void requestSave(boolean isTemporarySave)
		{
			// Saves on a new thread. A successful native save is added to the media store, kept
			// for sharing, tagged with the EXIF software field, and announced with a toast.
			// isTemporarySave is only logged. mSaveInProgress is cleared after both success and
			// failure.
			Log.logr ("ImportExportInterfaceInstance.requestSave(" + isTemporarySave + ")");

			mSaveInProgress = true;
			Thread thread = new Thread() 
			{
				@Override public void run()
				{
					final String path = MediaUtil.getProcessedPicturePath();
					Log.logr("Saving image as '" + path + "'");

					boolean success = NativeLib.saveJpeg(path);
					if (success)
					{
						Uri uri = MediaUtil.addToMediaDatabase(path, 0, PaperArtistBaseActivity.this);
						mMostRecentSaveUri = uri;
						mMostRecentSavePath = path;
						
						 // Write exif info
						try 
						{
							Log.logi("Writing Exif data");
							ExifInterface exif = new ExifInterface(path);
							exif.setAttribute(ExifInterface.TAG_SOFTWARE, Util.getApplicationInfo(PaperArtistBaseActivity.this));
							exif.saveAttributes();
						} 
						catch (IOException e) 
						{
							Log.loge(e);
						}
						Log.logr("Save completed");

						runOnUiThread (new Runnable() 
						{
					        @Override public void run() 
					        {
								// Shortens the path for the toast to start at the "Paper Pictures"
								// folder, so ".../Paper Pictures/a.jpg" shows as "Paper
								// Pictures/a.jpg". A path without that folder name is shown in
								// full.
								String shortPath = path;
								{
									int index = shortPath.indexOf("Paper Pictures");
									if (index >= 0)
									{
										shortPath = shortPath.substring(index);
									}
								}
								
								String message = getResources().getString(R.string.saving) + "\n" + shortPath;
								Toast toast = Toast.makeText(PaperArtistBaseActivity.this, message, Toast.LENGTH_SHORT);
								toast.show();
					        }
						});

					}
					else
					{
						Log.logr("Save failed");
					}
					mSaveInProgress = false;
	        		// The redraw lets native see the save finish on its next frame.
	        		mGlView.requestRender(); 
				}
			};

			thread.start();
		}
		
		@Override public boolean isImportServiceSupported(int importService)
		{
			// Defers to the activity method, which supports only the gallery here.
			return PaperArtistBaseActivity.this.isImportServiceSupported(importService);
		}
		
		/**
		 * Each setter sets its flag, requests a redraw so the next frame polls requestImport, and
		 * returns mImportState to None.
		 */
		public void setImportSucceeded()
		{
			mImportSucceeded = true;
			mGlView.requestRender();
			mImportState = ImportState.None;
		}
		
		public void setImportImage(Image image)
		{
			Log.logr ("ImportExportInterfaceInstance.setImportImage(" + image.getUri() + ")");
			// The image is kept until requestImport sends it. mImportSucceeded is set at the same
			// time.
			mImportImage = image;
			mImportSucceeded = true;
			mGlView.requestRender();
			mImportState = ImportState.None;
		}
		
		public void setImportCancelled()
		{
			Log.logr ("ImportExportInterfaceInstance.setImportCancelled()");
			mImportCancelled = true;
			mGlView.requestRender();
			mImportState = ImportState.None;
		}
		
		public void setImportFailed()
		{
			Log.logr ("ImportExportInterfaceInstance.setImportFailed()");
			mImportFailed = true;
			mGlView.requestRender();
			mImportState = ImportState.None;
		}
		
		public boolean isImporting()
		{
			return mIsImporting;
		}
	}
	
	// =================================================================
	// =================================================================
	public class ResourceInterfaceInstance implements 
		com.gallalia.paperartist.ResourceInterface
	{
		/**
		 * Image waiting to be sent as the "source" texture. It is set by setImage and taken by
		 * requestTextureResourceData, and both methods synchronize on this object.
		 */
		private Image             mImage = null;
		private StringTextureFactory mStringTextureFactory = null;
		
		ResourceInterfaceInstance()
		{
		}
		
		// =================================================================
		@Override public synchronized void requestTextureResourceData(String uri)
		{
			// "source" sends the pending image, if any. A call made before setImage does nothing.
			// Other URIs name drawable resources.
			if (uri.equals("source"))
			{
				if (mImage != null)
				{
					// Error codes mark the failing step: 50 for bitmap pixels, 51 for JPEG bytes,
					// 52 for depth. Any error reloads the default image and shows an error dialog
					// on the UI thread.
					int errorCode = 0;
					// Orientation stays locked while the texture data is sent, and is released
					// below after both success and failure.
					lockOrientation(PaperArtistBaseActivity.LOCK_FLAG_LOAD);
					Bitmap bitmap = mImage.getBitmap();
					if (bitmap != null)
					{
						int width = bitmap.getWidth();
						int height = bitmap.getHeight();
						Log.logr("ResourceRequestInterface - setting source image (" + width + "x" + height + ")");
						int[] samples = new int[width*height];
						bitmap.getPixels(samples, 0, width, 0, 0, width, height);
						boolean success = NativeLib.setTextureData(samples, width, height);
						if (!success)
						{
							errorCode = 50;
						}
					}
					else
					{
						Log.logr("ResourceRequestInterface - setting source image (jpeg " + 
							mImage.getJpegData().length + 
							" bytes, " +
							"rotation=" + mImage.getRotation() + 
							")");
						boolean success = NativeLib.setTextureDataJpeg(mImage.getJpegData(), mImage.getRotation());
						if (!success)
						{
							errorCode = 51;
						}
					}
					
					// Depth data is sent only after the main image succeeded.
					if (errorCode == 0)
					{
						Bitmap disparityBitmap = mImage.getDisparityImage();
						if (disparityBitmap != null)
						{
							final int w = disparityBitmap.getWidth();
							final int h = disparityBitmap.getHeight();
							final int[] samples = new int[w * h];
							disparityBitmap.getPixels(samples,  0, w, 0, 0, w, h);
							boolean success = NativeLib.setDepthData(samples, w, h, mImage.getRotation());
							if (!success)
							{
								errorCode = 52;
							}
						}
					}
					
					unlockOrientation(PaperArtistBaseActivity.LOCK_FLAG_LOAD);
					// Cleared even on failure, so a failed image is not sent again; the default
					// image then arrives through setImage.
					mImage = null;
					if (errorCode != 0)
					{
						Log.logr("Could not set " + (bitmap==null ? "jpeg" : "bgra") + " image: " + mLastImageUri + " - loading default");
						final int errorCodeFinal = errorCode;
						runOnUiThread (new Runnable()
						{
							@Override public void run() 
							{	
								setCurrentImage(mDefaultImageUri, false);
								showErrorDialog(R.string.fail_to_load, errorCodeFinal);						
							}
						});
					}
				}
			}
			else
			{
				// Looks up the URI as a drawable name in this package. An unknown name throws.
				// inScaled false keeps the pixel size the image has in the resource, without
				// density scaling. Decoding errors are logged with the texture name and rethrown.
				String packageName = getPackageName();
				int resourceId = getResources().getIdentifier(uri, "drawable", packageName);
				if (resourceId == 0)
				{
					throw new RuntimeException("No such texture: " + uri);
				}
				else
				{
					try
					{
						
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inScaled = false;
						Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resourceId, options); 
						int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
						bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
						NativeLib.setTextureData(pixels, bitmap.getWidth(), bitmap.getHeight());
					}
					catch (OutOfMemoryError e)
					{
						Log.loge("OutOfMemoryError while loading texture '" + uri + "'");
						throw e;
					}
					catch (RuntimeException e)
					{
						Log.loge("Exception while loading texture '" + uri + "'");
						throw e;
					}
				}
			}
		}
		
		// =================================================================
		@Override public void requestShaderProgramResourceData(String uri)
		{
			// Simple conversion
			String packageName = getPackageName();
			// Shader source comes from a raw resource with the URI's name. A missing resource
			// fails the assertion.
			int resourceId = getResources().getIdentifier(uri, "raw", packageName);
			Assert.assertTrue(resourceId != 0);
			
			byte[] data = Util.loadRawResourceCString(getResources(), resourceId);
			NativeLib.setShaderProgramData(data);
		}

		// =================================================================
		@Override public void requestStringTextureResourceData(String uri, int height, int maxWidth)
		{
			// The factory is created on first use and reused. The URI is the text to render, at
			// the given height and within maxWidth. A null bitmap fails the assertion.
			if (mStringTextureFactory == null)
			{
				mStringTextureFactory = new StringTextureFactory(PaperArtistBaseActivity.this);
			}
			
			Bitmap bitmap = mStringTextureFactory.makeStringTexture(uri, height, maxWidth);
			if (bitmap != null)
			{
				int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
				bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
				NativeLib.setTextureData(pixels, bitmap.getWidth(), bitmap.getHeight());
			}
			else
			{
				Assert.fail();
			}
		}
		
		// =================================================================
		public synchronized void setImage(Image image)
		{
			// The log shows the JPEG size, or the pixel dimensions when there are no JPEG bytes.
			// Synchronizing with requestTextureResourceData keeps a new image from replacing one
			// that is being sent.
			Log.logr("ResourceInterfaceInstance.setImage(" + 							
				(image.getJpegData() != null ? "jpeg " + image.getJpegData().length + " bytes)" :
											  image.getWidth() + "x" + image.getHeight() + ")"
				));							
			mImage = image;
			mGlView.requestRender();
		}
	}
	
	// =================================================================
	// =================================================================
	public class SystemInterfaceInstance implements 
		com.gallalia.paperartist.SystemInterface
	{
		/**
		 * Both wake locks are created together on first use, on the UI thread, and are reused
		 * afterwards.
		 */
		private PowerManager.WakeLock mWakeLock_AllowDimming;
		private PowerManager.WakeLock mWakeLock_NoDimming;
		/**
		 * Reports 100 until the first battery check after a resume.
		 */
		private volatile int mBatteryLevel = 100;
		/**
		 * Dialog outcome read by getDialogResult: 0 while pending, 1 for OK or yes, 2 for cancel
		 * or no.
		 */
		private int mDialogResult = 0;
		private int mMemoryPeakManaged = 0;
		private int mMemoryPeakNative = 0;
		
		/**
		 * Preferences key under which loadSettings and saveSettings keep the native settings
		 * string.
		 */
		private final String SettingsKey = "PaperArtistSettings";
		
		// =================================================================
		SystemInterfaceInstance()
		{
		}
		
		// =================================================================
		@Override public void requestWakeLock(final boolean preventSleeping, final boolean preventDimming)
		{
			 // Holds at most one lock. Not preventing sleep means neither lock; preventing sleep
			 // while allowing dimming means the dim lock; preventing both means the bright lock
			 // plus the brightness override. Releases happen before acquires, so switching modes
			 // never holds both, and a lock is acquired only when it is not held, so repeated
			 // requests add no extra holds.
			 runOnUiThread(new Runnable()
			 {
				@Override public void run()
				{
					if (mWakeLock_AllowDimming == null)
					{
						Assert.assertTrue(mWakeLock_NoDimming == null);
						
						PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
						mWakeLock_AllowDimming = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "飞鸟画板 Loading");
						mWakeLock_NoDimming = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "飞鸟画板 Preview");
					}
					
					final boolean hasWakeLock_AllowDimming = mWakeLock_AllowDimming.isHeld();
					final boolean hasWakeLock_NoDimming = mWakeLock_NoDimming.isHeld();
					final boolean requestWakeLock_AllowDimming = preventSleeping && !preventDimming;
					final boolean requestNoDimmingLock = preventSleeping && preventDimming;
					if (hasWakeLock_AllowDimming && !requestWakeLock_AllowDimming)
					{
						mWakeLock_AllowDimming.release();
					}
					if (hasWakeLock_NoDimming && !requestNoDimmingLock)
					{
						mWakeLock_NoDimming.release();
						// The brightness override is bound to the bright lock: it is set when that
						// lock is acquired and removed when it is released.
						forceFullBrightness(false);
					}
					
					if (requestWakeLock_AllowDimming && !hasWakeLock_AllowDimming)
					{
						mWakeLock_AllowDimming.acquire();
					}
					if (requestNoDimmingLock && !hasWakeLock_NoDimming)
					{
						mWakeLock_NoDimming.acquire();
						forceFullBrightness(true);
					}
				}
			});			
		}
		
		// =================================================================
		@Override public int getBatteryPercentage() 
		{
			// Value stored by the last checkBatterylevel call.
			return mBatteryLevel;
		}

		// =================================================================
		@Override public void displayToast(final String message) 
		{
			// The message is a string resource name, not display text. An unknown name fails the
			// assertion instead of showing anything.
			Log.logr ("SystemInterfaceInstance.displayToast(" + message + ")");
			runOnUiThread(new Runnable() 
			{
				@Override public void run()
				{
					// Get resources
					String packageName = getPackageName();
					Resources resources = getResources();
					int resourceId = resources.getIdentifier(message, "string", packageName);
					if (resourceId == 0) 
					{
						Assert.fail("No such string: " + message);
					}
					else 
					{
						String resourceString = resources.getString(resourceId);
						Assert.assertTrue(resourceString != null);
						Toast toast = Toast.makeText(PaperArtistBaseActivity.this, resourceString, Toast.LENGTH_SHORT);
						toast.show();
					}			
				}
			});			
		}

		// =================================================================
		@SuppressLint("NewApi")
		@Override public void displayErrorDialog(final String message) 
		{
			// Like displayToast, the message is a resource name. The low-battery string is shown
			// as a warning without the alert icon; any other string is shown as an error.
			Log.logr ("SystemInterfaceInstance.displayErrorDialog(" + message + ")");
			runOnUiThread(new Runnable() 
			{
				@Override public void run()
				{
					// Get resources
					String packageName = getPackageName();
					Resources resources = getResources();
					int resourceId = resources.getIdentifier(message, "string", packageName);
					if (resourceId == 0) 
					{
						Assert.fail("No such string: " + message);
					}
					else 
					{
						String resourceString = resources.getString(resourceId);
						Assert.assertTrue(resourceString != null);
						
						// Error implied if the string is not R.string.message_low_battery
						boolean isError = resourceId != R.string.message_low_battery;
						
						// Display dialog
						AlertDialog.Builder errorDialogBuilder = new AlertDialog.Builder(PaperArtistBaseActivity.this);
						if (isError)
						{
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							{
								errorDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
							}
							else 
							{
								errorDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
							}
						}
						errorDialogBuilder.setTitle(isError ? android.R.string.dialog_alert_title : R.string.warning);
						errorDialogBuilder.setMessage(resourceString);
						errorDialogBuilder.setPositiveButton(R.string.close, null);
						errorDialogBuilder.show();
					}			
				}
			});			
		}

		// =================================================================
		@Override public void displayAppInfoDialog() 
		{
			Log.logr ("SystemInterfaceInstance.displayAppInfoDialog()");
			// The result is reset before the dialog is posted, so a caller polling getDialogResult
			// sees 0 until the user answers.
			mDialogResult = 0;
			runOnUiThread(new Runnable() 
			{
				@Override public void run()
				{
					TextView textView = new TextView(PaperArtistBaseActivity.this);
					setAboutDialogText(textView);
					
					textView.setGravity(Gravity.CENTER);
					textView.setMovementMethod(LinkMovementMethod.getInstance());
					// A transparent highlight hides the tap highlight on links.
					textView.setHighlightColor(Color.argb(0,0,0,0));
					
					AlertDialog.Builder builder = new AlertDialog.Builder(PaperArtistBaseActivity.this);
					builder.setTitle(Util.getApplicationLabel(PaperArtistBaseActivity.this) + " (" + Util.getApplicationVersion(PaperArtistBaseActivity.this) + ")");
					builder.setView(textView);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							mDialogResult = 1;
							dialog.dismiss();
					        mGlView.requestRender();
						}
					});
					builder.setOnCancelListener(new AlertDialog.OnCancelListener()
					{
						public void onCancel(DialogInterface arg0) 
						{
							mDialogResult = 2;
					        mGlView.requestRender();
						}
					});
					builder.show();
				}
			});			
		}

		// =================================================================
		@Override public int getDialogResult() 
		{
			return mDialogResult;
		}

		// =================================================================
		@Override public void playSound(final int soundId) 
		{
			// Sound 0 plays the key click and sound 1 plays nothing. Any other id fails the
			// assertion.
			runOnUiThread(new Runnable() 
			{
				@Override public void run()
				{
					AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			        switch (soundId)
			        {
			        	case 0: am.playSoundEffect(AudioManager.FX_KEY_CLICK); break;
			        	case 1: break;
			        	default: Assert.fail(); break;
			        }
				}
			});			
		}

		// =================================================================
		@Override public void exit(final boolean requireConfirmation) 
		{
			// Without confirmation, the activity finishes immediately. Otherwise a cancelable
			// dialog sets the result to 1 and finishes on yes, or sets it to 2 and redraws on no
			// or cancel.
			Log.logr ("SystemInterfaceInstanceInstance.exit(" + requireConfirmation + ")");
			mDialogResult = 0;
			runOnUiThread(new Runnable() 
			{
				@Override public void run()
				{
					if (!requireConfirmation)
					{
						PaperArtistBaseActivity.this.finish();
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(PaperArtistBaseActivity.this);
						builder.setTitle(R.string.app_name);
						builder.setMessage(R.string.confirm_quit);
						builder.setCancelable(true);
						builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int item) 
							{
								mDialogResult = 1;
								PaperArtistBaseActivity.this.finish();
							}
						});
						builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int item) 
							{
								mDialogResult = 2;
								mGlView.requestRender();
							}
						});
						builder.setOnCancelListener(new AlertDialog.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog) 
							{
								mDialogResult = 2;
								mGlView.requestRender();
							}
						});
						builder.show();
					}
				}
			});			
		}

		// =================================================================
		public void setBatteryLevel(int percentRemaining)
		{
			// Called from checkBatterylevel with a whole percentage.
			mBatteryLevel = percentRemaining;
		}
		
		// =================================================================
		private void forceFullBrightness(boolean enable) 
		{
			// Enabling changes the window only when the system brightness mode is 1 (automatic).
			// It then fixes brightness at 120/255, about 0.47; in manual mode nothing changes.
			// Disabling sets -1, which returns control to the system setting.
			Window window = PaperArtistBaseActivity.this.getWindow(); 
			WindowManager.LayoutParams windowParams = window.getAttributes(); 
			if (enable) 
			{
				int brightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
				if (brightnessMode == 1)
				{
					windowParams.screenBrightness = 120.0f / 0xff;
				}
			} 
			else 
			{
				windowParams.screenBrightness = -1; 
			}
			window.setAttributes(windowParams);
		}
		
		// =================================================================
		public void onPause()
		{
			// Releases both locks if they are held and removes the brightness override, so nothing
			// stays on after the activity pauses.
			if ((mWakeLock_AllowDimming != null) && mWakeLock_AllowDimming.isHeld())
			{
				mWakeLock_AllowDimming.release();
			}
			if ((mWakeLock_NoDimming != null) && mWakeLock_NoDimming.isHeld())
			{
				mWakeLock_NoDimming.release();
			}
			forceFullBrightness(false);
		}

		// =================================================================
		@Override public boolean isLargeScreenSupported()
		{
			// Only the xlarge screen size class counts as large.
			Configuration configuration = getResources().getConfiguration(); 
			boolean largeScreen = 
				(configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 
				Configuration.SCREENLAYOUT_SIZE_XLARGE;
			return largeScreen;
		}
		
		// =================================================================
		@Override public int getMemoryUsageManaged()
		{
			// Managed usage is total heap minus free heap. The peak updates only when this is
			// queried, so it is the highest value seen by callers.
			int bytes = (int)(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
			if (bytes > mMemoryPeakManaged)
			{
				mMemoryPeakManaged = bytes;
			}
			return bytes;
		}
		
		// =================================================================
		@Override public int getMemoryPeakManaged()
		{
			return mMemoryPeakManaged;
		}
		
		// =================================================================
		@Override public int getMemoryLimitManaged()
		{
			// The managed limit is the largest heap the runtime will grow to.
			return (int)Runtime.getRuntime().maxMemory();
		}
		
		// =================================================================
		@Override public int getMemoryUsageNative()
		{
			// The native peak, like the managed one, tracks only values seen when this is queried.
			int bytes = (int)(Debug.getNativeHeapAllocatedSize());
			if (bytes > mMemoryPeakNative)
			{
				mMemoryPeakNative = bytes;
			}
			return bytes;
		}

		// =================================================================
		@Override public int getMemoryPeakNative()
		{
			return mMemoryPeakNative;
		}
		
		// =================================================================
		@Override public int getMemoryLimitNative()
		{
			return (int)(Debug.getNativeHeapSize());
		}
		
		// =================================================================
		@Override public String loadSettings()
		{
			Log.logr ("SystemInterfaceInstanceInstance.loadSettings");
			// getPreferences uses this activity's own private preferences file. An empty string is
			// returned when nothing has been saved.
			SharedPreferences prefs = PaperArtistBaseActivity.this.getPreferences(Context.MODE_PRIVATE);
			String settingsData = prefs.getString(SettingsKey, "");
			return settingsData;
		}
		
		// =================================================================
		@Override public void saveSettings(String data)
		{
			Log.logr ("SystemInterfaceInstanceInstance.saveSettings");
			SharedPreferences prefs = PaperArtistBaseActivity.this.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor writeablePrefs = prefs.edit();
			writeablePrefs.putString(SettingsKey, data);
			// apply writes to disk in the background.
			writeablePrefs.apply();
		}
	}
	
	// =================================================================
	// =================================================================
	public synchronized void lockOrientation(int flags)
	{
		// Sets the given bits and, when the mask actually changes, locks to the current
		// orientation including its reversed form. Portrait at rotation 90 or 180 becomes reverse
		// portrait; landscape at rotation 180 or 270 becomes reverse landscape. Adding bits that
		// are already set does nothing.
		if (ShouldLockOrientationWhenPaused)
		{
			int originalFlags = mOrientationLockFlags;
			mOrientationLockFlags |= flags;
			if (mOrientationLockFlags != originalFlags)
			{
				Log.logr("Orientation flags changed: " + originalFlags + "->" + mOrientationLockFlags);
				
				int desiredOrientation = -1; 
				int orientation = getResources().getConfiguration().orientation;
		        int rotation = getWindowManager().getDefaultDisplay().getRotation();
				if (orientation == Configuration.ORIENTATION_PORTRAIT) 
		        {
		            if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_180)) 
		            {
		                desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		            } 
		            else 
		            {
		                desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		            }            
		        } 
		        else if (orientation == Configuration.ORIENTATION_LANDSCAPE) 
		        {
		            if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_90)) 
		            {
		                desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		            } 
		            else 
		            {
		                desiredOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		            }
		        }
				
				// Any orientation other than portrait or landscape leaves the requested
				// orientation unchanged.
				if (desiredOrientation != -1)
				{
					setRequestedOrientation(desiredOrientation);
				}
			}				
		}
	}
	
	// =================================================================
	public synchronized void unlockOrientation(int flags)
	{
		// Clears the given bits and unlocks only when the last one goes. Mask 5 (load and pause)
		// with pause unlocked becomes 1 and stays locked; unlocking load then makes it 0 and
		// restores the unspecified orientation. Clearing bits that were not set does nothing.
		int originalFlags = mOrientationLockFlags;
		mOrientationLockFlags &= (~flags);
		if ((mOrientationLockFlags == 0) && (originalFlags != 0))
		{
			Log.logr("Orientation flags changed: " + originalFlags + "->" + mOrientationLockFlags);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
		
	// =================================================================
	// =================================================================
	protected void onStartPreview()
	{
	}
	
	// =================================================================
	protected void onStopPreview()
	{
		// Ends the audio solo started for a photo capture.
		resumeAudioPlayback();
	}
	
	// =================================================================
	// =================================================================
	protected boolean isImportServiceSupported(int importService)
	{
		// Only the gallery service (0) is supported here; camera import returns false.
		boolean result = false;
		if (importService == 0) // gallery
		{
			result = true;
		}
		
		return result;
	}
	
	// =================================================================
	protected boolean supportNonGenericSharers()
	{
		// With false, isShareServiceSupported accepts only service 0.
		return false;
	}

	// =================================================================
	protected void sharePicture(Uri uri, String path, String artStyleName, int requestedSharer)
	{
		// Opens a generic chooser for sharing the JPEG. A null URI does nothing, and the path,
		// style name and requested sharer are not used here.
		if (uri != null)
		{
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    sendIntent.setType("image/jpeg");
		    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		    String title = getString(R.string.share_via);
		    startActivity(Intent.createChooser(sendIntent, title));
		}
	}
	
	// =================================================================
	public Bitmap getDisparityImage(Uri uri)
	{
		// Returns no depth image here.
		return null;
	}
		
	// =================================================================
	// =================================================================
	public ZoomChangedListener getZoomChangedListener()
	{
		// Both listener getters return the same camera interface object, which receives the zoom
		// and flash updates.
		return mCameraInterfaceInstance;
	}
		
	// =================================================================
	// =================================================================
	public FlashStateChangedListener getFlashStateChangedListener()
	{
		return mCameraInterfaceInstance;
	}
	
	// =================================================================
	// =================================================================
	public int getDesiredPreviewRes(int maxPreviewWidth, int maxPreviewHeight, int surfaceWidth, int surfaceHeight)
	{
		// Asks for the largest preview, measured in pixels: a 1920 x 1080 maximum gives 2073600.
		// The surface size is not used here.
		return maxPreviewWidth * maxPreviewHeight;
	}
		
	// =================================================================
	protected void setAboutDialogText(TextView textView)
	{
		// Builds the about text, turns web and email addresses into links, and replaces each link
		// span with the debounced subclass over the same range and flags. It then appends a
		// separate clickable line that generates an error report email.
		SpannableString spanString = new SpannableString(
			"\n" + 
			getString(R.string.about_text) +  
			"\n\n" + 
			this.getWebsiteLabel() + ": " +
			this.getWebsiteAddress() +
			" \n\n" + 
			getString(R.string.about_email) + ": " + 
			this.getEmailAddress() +
			" \n");
		Linkify.addLinks(spanString, Linkify.ALL);
		URLSpan[] spans = spanString.getSpans(0, spanString.length(), URLSpan.class);
		// Spans are replaced one by one, each keeping its original start, end and flags, so the
		// link positions stay the same.
		for (URLSpan url : spans)
		{
		   String urlString = url.getURL();
		   
		   int start = spanString.getSpanStart(url);
		   int end = spanString.getSpanEnd(url);
		   int flags = spanString.getSpanFlags(url);
		   spanString.removeSpan(url);
		   URLSpan nodoubleclick = new URLSpan_NoDoubleClick(urlString);
		   spanString.setSpan(nodoubleclick, start, end, flags); 	
		}
		
		SpannableString errorReportButton = new SpannableString(getString(R.string.send_error_report));
		// The first click is always accepted; after that, a click needs more than 1000 ms since
		// the previous click, accepted or not. Clicks at 0, 600 and 1500 ms send one report: 600 -
		// 0 and 1500 - 600 = 900 are both too short.
		ClickableSpan clickableSpan = new ClickableSpan() 
		{
		    private long mLastTime = -1;
		    private static final long MIN_TIME_BETWEEN_CLICKS = 1000;
		    @Override
		    public void onClick(View widget) 
		    {
		    	long timeNow = SystemClock.uptimeMillis();
		    	long dt = timeNow - mLastTime;
		    	if ((mLastTime == -1) || (dt > MIN_TIME_BETWEEN_CLICKS)) 
		    	{
		    		Log.logr("Manually requested error report");
		    		ErrorReporting.generateEmail(
		    				getEmailAddress(),
		    				PaperArtistBaseActivity.this);
		    	}
		    	mLastTime = timeNow;
		    }
		};
		// The span covers the whole label, so any tap on it counts.
		errorReportButton.setSpan(clickableSpan, 0, errorReportButton.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		textView.setText(spanString);
		textView.append("\n");
		textView.append(errorReportButton);
		textView.append("\n");
	}
	
    // =================================================================
	protected boolean launchCaptureIntent()
	{
		// Returns false here, so capture imports are reported as failed.
		return false;
	}
	
	// =================================================================
	protected class URLSpan_NoDoubleClick extends URLSpan
	{
		/**
		 * Link span that ignores repeat clicks and handles email links itself.
		 */
		public URLSpan_NoDoubleClick (String url) 
		{
			super (url);
		}
		
	    /**
	     * Time of the last click on this link. -1 means no click yet, and each link span keeps its
	     * own value.
	     */
	    private long mLastTime = -1;

	    private static final long MIN_TIME_BETWEEN_CLICKS = 1000;
		
		/**
		 * Uses the same one-second debounce as the error report line. A mailto link opens SENDTO
		 * with application and phone info as the body. Other links use the normal URLSpan
		 * behaviour, and a missing handler is only logged.
		 */
		public void onClick (View widget)
		{
			long timeNow = SystemClock.uptimeMillis();
			long dt = timeNow - mLastTime;
			if ((mLastTime == -1) || (dt > MIN_TIME_BETWEEN_CLICKS)) 
			{
				String url = getURL();
				if (url.startsWith("mailto:"))
				{
					String body = Util.getApplicationInfo(PaperArtistBaseActivity.this) + "\n";
					body += Util.getPhoneInfo() + "\n\n";
					
					Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					sendIntent.putExtra(Intent.EXTRA_TEXT, body);

					// The query checks for a handler before starting the email intent, so a device
					// without a mail handler logs instead of throwing.
					boolean isIntentSupported = 
						getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
					if (isIntentSupported)
					{
						PaperArtistBaseActivity.this.startActivity(sendIntent);	
					}
					else
					{
						Log.logr("No activity to support email intent");
					}
				}
				else
				{
					try
					{
						super.onClick(widget);
					}
					catch (ActivityNotFoundException e)
					{
						Log.logr("No activity to support web intent");
					}
				}
			}
			mLastTime = timeNow;
		}
	}
	
	// =================================================================
	@TargetApi(14)
	@Override public boolean onTouch(View v, MotionEvent event)
	{
		// Sends each pointer separately. For moves, history samples go straight to native, and the
		// current sample goes through the swipe tracker. Always returns true, so the GL view
		// consumes every touch.
		int pointerCount = event.getPointerCount();
		for (int i = 0; i < pointerCount; ++i)
		{
			boolean isStylus = false;
			// Eraser tools count as stylus, so both report real pressure.
			if (Build.VERSION.SDK_INT >= 14)
			{
				int toolType = event.getToolType(i);
				if (toolType == MotionEvent.TOOL_TYPE_STYLUS)
				{
					isStylus = true;
				}
				else if (toolType == MotionEvent.TOOL_TYPE_ERASER)
				{
					isStylus = true;
				}
			}
			
			int id = event.getPointerId(i);
			// The masked action is shared by all pointers. A pointer down or up of another pointer
			// is sent as a move for this one. Two fingers with finger 1 lifting: pointer 0 sends
			// 101 and pointer 1 sends 102.
			int action = event.getActionMasked();
			int actionIndex = event.getActionIndex();
			// Pointer down/up events belonging to other pointers are treated as moves for this one
			if (((action == MotionEvent.ACTION_POINTER_DOWN) || (action == MotionEvent.ACTION_POINTER_UP)) && (actionIndex != i))
			{
				action = MotionEvent.ACTION_MOVE;
			}
			
			int nativeAction = -1;
			if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_POINTER_DOWN))
			{
				nativeAction = 100; // touch start
			}
			else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_POINTER_UP))
			{
				nativeAction = 102; // touch end
			}
			else if (action == MotionEvent.ACTION_MOVE)
			{
				// History samples keep their own pressure and timestamps and are sent before the
				// current sample, preserving time order.
				for (int j = 0; j < event.getHistorySize(); ++j)
				{
					float p = adjustPressure(event.getHistoricalPressure(i, j), isStylus);
					NativeLib.enqueueTouchEvent(
						mAppInstanceId, 
						101, 
						event.getHistoricalX(i, j), event.getHistoricalY(i, j), p, id,
						event.getHistoricalEventTime(j));
				}
				nativeAction = 101; // touch continue
			}
			else if (action == MotionEvent.ACTION_CANCEL)
			{
				nativeAction = 103; // touch cancel
			}
			else if (action == MotionEvent.ACTION_HOVER_ENTER)
			{
				nativeAction = 104; // hover start
			}
			else if (action == MotionEvent.ACTION_HOVER_MOVE)
			{
				nativeAction = 105; // hover continue
			}
			else if (action == MotionEvent.ACTION_HOVER_EXIT)
			{
				nativeAction = 106; // hover end
			}
			
			if (nativeAction != -1)
			{
				float p = adjustPressure(event.getPressure(i), isStylus);
				mSwipeTracker.doTouch(pointerCount, nativeAction, event.getX(i), event.getY(i), p, id, event.getEventTime());
			}
		}
		return true;
	}

	/**
	 * With touch exploration on, finger hovers are sent as touch start, continue and end (100,
	 * 101, 102); hovers from other tools are consumed without being sent. Otherwise hovers are
	 * sent as codes 104 to 106. Other actions return false.
	 */
	public boolean onHover(View v, MotionEvent event) 
	{
		boolean result = false;
		final int action = event.getAction();
		if ((action == MotionEvent.ACTION_HOVER_ENTER) ||
		    (action == MotionEvent.ACTION_HOVER_MOVE ) ||
		    (action == MotionEvent.ACTION_HOVER_EXIT ))
		{
			int id = event.getPointerId(0);
			// isStylus is false here, so p is always 1.0.
			float p = adjustPressure(event.getPressure(), false);
			
			if (mIsTalkbackEnabled)
			{
				int toolType = event.getToolType(0);
				if (toolType == MotionEvent.TOOL_TYPE_FINGER)
				{
					// Touch start / continue / end
					final int nativeAction = 
						(action == MotionEvent.ACTION_HOVER_ENTER) ? 100 :
						(action == MotionEvent.ACTION_HOVER_MOVE) ? 101 : 
						102;
								
					NativeLib.enqueueTouchEvent(
						mAppInstanceId, 
						nativeAction, 
						event.getX(), event.getY(), p, id,
						event.getEventTime());
					mGlView.requestRender();
				}
				result = true;
			}
			else
			{
				// Hover start / continue / end
				final int nativeAction = 
					(action == MotionEvent.ACTION_HOVER_ENTER) ? 104 :
					(action == MotionEvent.ACTION_HOVER_MOVE) ? 105 : 
					106;
							
				NativeLib.enqueueTouchEvent(
					mAppInstanceId, 
					nativeAction, 
					event.getX(), event.getY(), 1.0f, id,
					event.getEventTime());
				mGlView.requestRender();				
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Treats touch exploration as the TalkBack signal. Any error while reading it is logged and
	 * gives false.
	 */
	protected boolean isTalkbackEnabled()
	{
		boolean result = false;
		
		try
		{
			AccessibilityManager manager = (AccessibilityManager)getSystemService(Context.ACCESSIBILITY_SERVICE);
			result = manager.isTouchExplorationEnabled();
		}
		catch (Throwable e)
		{
			Log.loge (e);
		}
		
		return result;
	}
	
	/**
	 * The decode reference is cleared at once, so run goes back to update. The outcome is handled
	 * on the UI thread. A null image shows an error, loads the default and fails a user import. An
	 * image from this app shows the already-processed message, reloads the last image and cancels
	 * a user import. Otherwise the URI becomes the last image and the image goes to a pending
	 * import or to the resource interface.
	 */
	public void onImageLoaded(final Image image, final boolean userImport, final int errorCode)
	{
		Log.logr("PaperArtistBaseActivity.onImageLoaded(" + (image != null ? image.getUri() : "null") + ", " + userImport + ", " + errorCode + ")");
		mImageDecodeThread = null;
		
		if (isFinishing())
		{
			Log.logr("onImageLoaded ignored, because activity is finishing");
		}
		else
		{
			runOnUiThread (new Runnable() 
			{ 
				@Override public void run() 
				{
					if (image == null) 
					{
						showErrorDialog(R.string.fail_to_load, errorCode);
						setCurrentImage(mDefaultImageUri, false);
						if (userImport) 
						{
							mImportExportInterfaceInstance.setImportFailed();
						}
					}
					else if (image.isFiltered())
					{
						showAlreadyProcessedMessage(image.getUri());

						loadLastImage();
						if (userImport) 
						{
							mImportExportInterfaceInstance.setImportCancelled();
						}							
					}
					else
					{
						Log.logi("Loaded image: " + image);
						mLastImageUri = image.getUri();
						// A user import that arrives when no import is pending goes to the
						// resource interface like any other image.
						if (userImport && mImportExportInterfaceInstance.isImporting())
						{
							mImportExportInterfaceInstance.setImportImage(image);
						}
						else
						{
							mResourceInterfaceInstance.setImage(image);
						}
					}
				}			
			});
		}
	}

	public void setGpuVendorName(String name)
	{
		// Passes the GPU vendor name to the camera manager.
		mCameraManager.setGpuVendorName(name);
	}

	/**
	 * Returns false when Build.MODEL contains any of the listed model strings, using a substring
	 * match; otherwise returns true.
	 */
	public boolean isShaderCachingEnabled()
	{
		final String brokenModels[] = 
		{
			"GT-P5200",
			"GT-P5210",
			"GT-P5220",
		};
		boolean result = true;
		final String model = Build.MODEL;
		for (String brokenModel : brokenModels)
		{
			if (model.contains(brokenModel))
			{
				result = false;
				break;
			}
		}
		
		return result;
	}

}
