/*
 * Checks the calls the engine makes into the activity through its resource and system interfaces,
 * and the activity's own handling of input, orientation and uncaught exceptions. Resources and
 * strings are looked up by name. Results land in the shadowed native library's textures, shaders
 * and events, or in toasts, dialogs and started intents. Several tests call startApp a second time
 * to get a fresh activity, which is how saved settings and the immersive-mode display change are
 * picked up.
 */
package com.gallalia.paperartist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

// The engine's resources and system calls, input, orientation and the crash report
public class SystemTest extends AppTestBase
{
	@Test public void resourcesByName() throws Exception
	{
		startApp();
		// Texture names map to resources. This icon comes back 16 pixels wide, with its fill
		// colour at the centre (8, 8).
		ShadowNativeLib.requestTexture(mActivity.mResourceInterfaceInstance, "icon_success");
		Bitmap icon = ShadowNativeLib.textures.get("icon_success");
		assertEquals(16, icon.getWidth());
		assertColour(Color.rgb(40, 160, 60), icon.getPixel(8, 8));
		
		mActivity.mResourceInterfaceInstance.requestShaderProgramResourceData("vertex_shader");
		assertTrue(ShadowNativeLib.shaders.get(0).contains("gl_Position = aPosition;"));
		
		// The string texture is stored under the key texture 1, not under the string's name. It is
		// rendered at the asked height of 32 and no wider than the limit of 40.
		mActivity.mResourceInterfaceInstance.requestStringTextureResourceData("tooltip_save_picture", 32, 40);
		Bitmap text = ShadowNativeLib.textures.get("texture 1");
		assertEquals(32, text.getHeight());
		assertTrue(text.getWidth() <= 40);
		
		// An unknown name throws a RuntimeException whose message names it.
		try
		{
			ShadowNativeLib.requestTexture(mActivity.mResourceInterfaceInstance, "no_such_texture");
			fail();
		}
		catch (RuntimeException e)
		{
			assertEquals("No such texture: no_such_texture", e.getMessage());
		}
	}
	
	@Test public void toastsAndDialogsByStringName() throws Exception
	{
		startApp();
		mActivity.mSystemInterfaceInstance.displayToast("saving");
		assertEquals(mActivity.getString(R.string.saving), ShadowToast.getTextOfLatestToast());
		
		// The low-battery message takes the warning title. Other names, such as save_failed, keep
		// the platform's alert title and show the named string as the message.
		mActivity.mSystemInterfaceInstance.displayErrorDialog("message_low_battery");
		assertEquals(mActivity.getString(R.string.warning), shadowOf(latestDialog()).getTitle());
		mActivity.mSystemInterfaceInstance.displayErrorDialog("save_failed");
		assertEquals(mActivity.getString(android.R.string.dialog_alert_title), shadowOf(latestDialog()).getTitle());
		assertEquals(mActivity.getString(R.string.save_failed), dialogMessage(latestDialog()));
	}
	
	@Test public void aboutDialogWithItsLinksAndTheErrorReport() throws Exception
	{
		// A mail app that handles SENDTO with mailto is registered before start, so the about
		// dialog's email links have an activity to resolve to.
		ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
		IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
		mailto.addDataScheme("mailto");
		mailto.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mailApp);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
		startApp();
		mActivity.mSystemInterfaceInstance.displayAppInfoDialog();
		AlertDialog about = latestDialog();
		assertEquals("飞鸟画板 (1.0)", shadowOf(about).getTitle());
		TextView text = (TextView)shadowOf(about).getView();
		assertTrue(text.getText().toString().contains("http://www.drawing-app.example"));
		// The about text carries three clickable spans. The second starts a mail to the contact
		// address, and the third starts a problem report whose text begins with the
		// describe_problem string.
		Spannable links = (Spannable)text.getText();
		ClickableSpan[] spans = links.getSpans(0, links.length(), ClickableSpan.class);
		assertEquals(3, spans.length);
		spans[1].onClick(text);
		Intent mail = nextStartedActivity(Intent.ACTION_SENDTO);
		assertEquals("mailto:" + mActivity.getEmailAddress(), mail.getDataString());
		spans[2].onClick(text);
		assertTrue(nextStartedActivity(Intent.ACTION_SENDTO).getStringExtra(Intent.EXTRA_TEXT).startsWith(mActivity.getString(R.string.describe_problem)));
		clickOk(about);
		// OK leaves dialog result 1, while the negative button in the exit test leaves 2.
		assertEquals(1, mActivity.mSystemInterfaceInstance.getDialogResult());
	}
	
	@Test public void exitWithAndWithoutConfirmation() throws Exception
	{
		startApp();
		// Exit with confirmation shows a dialog. The negative button keeps the activity running,
		// and OK finishes it.
		mActivity.mSystemInterfaceInstance.exit(true);
		click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, mActivity.mSystemInterfaceInstance.getDialogResult());
		assertFalse(mActivity.isFinishing());
		mActivity.mSystemInterfaceInstance.exit(true);
		clickOk(latestDialog());
		assertEquals(1, mActivity.mSystemInterfaceInstance.getDialogResult());
		assertTrue(mActivity.isFinishing());
		
		// A fresh activity is started because the first one is finishing. Exit without
		// confirmation then finishes at once, with no dialog.
		startApp();
		mActivity.mSystemInterfaceInstance.exit(false);
		assertTrue(mActivity.isFinishing());
	}
	
	@Test public void settingsWakeLocksBatteryMemoryAndSound() throws Exception
	{
		startApp();
		mActivity.mSystemInterfaceInstance.saveSettings("artStyle=sketch");
		// Settings saved by one activity are read back by the next, so they outlive the activity.
		startApp();
		assertEquals("artStyle=sketch", mActivity.mSystemInterfaceInstance.loadSettings());
		
		// The wake lock is held while both arguments are true and released when the second turns
		// false. Pausing also leaves the latest lock released.
		mActivity.mSystemInterfaceInstance.requestWakeLock(true, true);
		PowerManager.WakeLock bright = ShadowPowerManager.getLatestWakeLock();
		assertTrue(bright.isHeld());
		mActivity.mSystemInterfaceInstance.requestWakeLock(true, false);
		assertFalse(bright.isHeld());
		mController.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		mController.resume();
		
		waitFor(() -> mActivity.mSystemInterfaceInstance.getBatteryPercentage() == 80);
		// The memory figures must be ordered: used above zero, at most the peak, and at most the
		// limit.
		int used = mActivity.mSystemInterfaceInstance.getMemoryUsageManaged();
		assertTrue((used > 0) && (used <= mActivity.mSystemInterfaceInstance.getMemoryPeakManaged()));
		assertTrue(mActivity.mSystemInterfaceInstance.getMemoryLimitManaged() >= used);
		
		mActivity.mSystemInterfaceInstance.playSound(0);
		try
		{
			// Sound 0 plays, while index 7 must fail with an AssertionError; the empty catch is
			// the passing path.
			mActivity.mSystemInterfaceInstance.playSound(7);
			fail();
		}
		catch (AssertionError e)
		{
		}
	}
	
	/**
	 * Builds an event at x = 100 and the given y, with down time and event time both now and no
	 * meta state.
	 */
	private MotionEvent touch(int action, float y)
	{
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 100, y, 0);
	}
	
	@Test public void inputReachesTheEngineAndEdgeSwipesAreHeldBackInImmersiveMode() throws Exception
	{
		startApp();
		// A down at y 5 reaches the engine as a recorded touch with its coordinates. The back key
		// is consumed and recorded as a key event, and a hover enter is recorded under its own
		// code.
		mActivity.onTouch(mActivity.mGlView, touch(MotionEvent.ACTION_DOWN, 5));
		assertTrue(ShadowNativeLib.events.contains("touch 100 100.0,5.0"));
		assertTrue(mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(ShadowNativeLib.events.contains("key 300 200"));
		MotionEvent hover = touch(MotionEvent.ACTION_HOVER_ENTER, 50);
		assertTrue(mActivity.onHover(mActivity.mGlView, hover));
		assertTrue(ShadowNativeLib.events.contains("touch 104 100.0,50.0"));
		
		// A device with soft keys runs the app in immersive mode
		ShadowDisplay display = shadowOf(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).getDefaultDisplay());
		// The real display height now exceeds the app's height by 100 pixels, the room soft keys
		// take up. The next startApp builds an activity that sees this.
		display.setRealHeight(mActivity.getResources().getDisplayMetrics().heightPixels + 100);
		startApp();
		// Events from the earlier gestures are cleared, so the check sees only the gestures below.
		ShadowNativeLib.events.clear();
		// A down at y 5 starts at the top edge, so in immersive mode it and its move to 200 are
		// held back. A down at y 300 starts away from the edge and passes as the only event.
		mActivity.onTouch(mActivity.mGlView, touch(MotionEvent.ACTION_DOWN, 5));
		mActivity.onTouch(mActivity.mGlView, touch(MotionEvent.ACTION_MOVE, 200));
		assertTrue(ShadowNativeLib.events.isEmpty());
		mActivity.onTouch(mActivity.mGlView, touch(MotionEvent.ACTION_DOWN, 300));
		assertEquals("[touch 100 100.0,300.0]", ShadowNativeLib.events.toString());
	}
	
	@Test public void orientationIsLockedWhileLoadingOrPausedWhenTheActivityAsks() throws Exception
	{
		startApp();
		mController.pause();
		// Without the activity's request, the orientation stays unspecified while paused.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, mActivity.getRequestedOrientation());
		mController.resume();
		
		// With ShouldLockOrientationWhenPaused set, a load lock fixes portrait. Removing the load
		// flag while paused keeps a lock in place, and only resuming clears it back to
		// unspecified.
		mActivity.ShouldLockOrientationWhenPaused = true;
		mActivity.lockOrientation(PaperArtistBaseActivity.LOCK_FLAG_LOAD);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mActivity.getRequestedOrientation());
		mController.pause();
		mActivity.unlockOrientation(PaperArtistBaseActivity.LOCK_FLAG_LOAD);
		assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, mActivity.getRequestedOrientation());
		mController.resume();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, mActivity.getRequestedOrientation());
	}
	
	@Test public void anUncaughtExceptionProducesTheReportEmail() throws Exception
	{
		startApp();
		// The default uncaught exception handler belongs to the app here, so calling it directly
		// stands for a crash.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("Engine lost"));
		Intent email = nextStartedActivity(Intent.ACTION_SENDTO);
		assertEquals(mActivity.getEmailAddress(), email.getData().getSchemeSpecificPart());
		assertEquals(mActivity.getString(R.string.error_report), email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body must hold the phone info, the onResume frame, and the exception's class and
		// message.
		String body = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains(com.torsato.shared.util.Util.getPhoneInfo()));
		assertTrue(body, body.contains("PaperArtistActivity.onResume()"));
		assertTrue(body, body.contains("IllegalStateException: Engine lost"));
	}
}
