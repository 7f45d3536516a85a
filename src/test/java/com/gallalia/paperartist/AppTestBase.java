/*
 * Base for Robolectric tests that start the app's activity through Launcher and then drive it
 * through the activity's interface instances and the shadowed native library. Every test first
 * resets ShadowNativeLib, clears the camera scene and sets up the device. start keeps the
 * controller and activity for the helpers, which poll the main looper until a condition holds,
 * write JPEGs with a chosen EXIF orientation, compare colours loosely and reach the latest dialog
 * or started activity.
 */
package com.gallalia.paperartist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

// Starts the app as the launcher does; the tests play the engine through the activity's interface instances
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	protected final static int DefaultImageColour = Color.rgb(70, 130, 180);
	/**
	 * Set by start; tests keep it to move the activity through its lifecycle, for example pause
	 * and resume.
	 */
	protected ActivityController<PaperArtistBaseActivity> mController;
	protected PaperArtistBaseActivity mActivity;
	
	@Before public void setUpDevice()
	{
		// Clears the shadows' static state from earlier tests before Launcher sets up the device.
		ShadowNativeLib.reset();
		ShadowCameraDevice.setScene(null);
		Launcher.setUpDevice();
	}
	
	@SuppressWarnings("unchecked")
	protected PaperArtistBaseActivity start(Intent intent) throws Exception
	{
		mController = (ActivityController<PaperArtistBaseActivity>)Launcher.start(intent);
		mActivity = mController.get();
		return mActivity;
	}
	
	protected PaperArtistBaseActivity startApp() throws Exception
	{
		// The same intent the launcher sends for the app's package.
		return start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.alrelor.paperartistgp"));
	}
	
	protected PaperArtistBaseActivity startWith(String action, Uri picture) throws Exception
	{
		Intent intent = new Intent(action);
		// A SEND intent carries the picture as its stream extra; any other action carries it as
		// the intent's data, both typed as JPEG.
		if (action.equals(Intent.ACTION_SEND))
		{
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, picture);
		}
		else
		{
			intent.setDataAndType(picture, "image/jpeg");
		}
		return start(intent);
	}
	
	// Runs the app's loop and threads until the condition holds
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// Checked once before any idling, so a condition that already holds costs no waiting.
		boolean holds = condition.getAsBoolean();
		// At most 300 rounds of 33 ms looper time and 10 ms real sleep, that is 9.9 s of looper
		// time and 3 s of wall time, before the assertion fails.
		for (int i = 0; (i < 300) && !holds; ++i)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
			// The real sleep lets background threads run, which idling the main looper alone does
			// not.
			Thread.sleep(10);
			holds = condition.getAsBoolean();
		}
		assertTrue(holds);
	}
	
	// The engine asks for the source picture until it comes
	protected Bitmap waitForSource() throws InterruptedException
	{
		waitFor(() ->
		{
			// Asked again on each round until ShadowNativeLib holds a texture named source.
			ShadowNativeLib.requestTexture(mActivity.mResourceInterfaceInstance, "source");
			return ShadowNativeLib.textures.containsKey("source");
		});
		// Removed rather than read, so a later waitForSource waits for a new texture instead of
		// finding this one.
		return ShadowNativeLib.textures.remove("source");
	}
	
	protected static File writeJpeg(File file, int width, int height, int colour, int exifOrientation) throws Exception
	{
		// Creates missing directories so a fresh path can be written.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		// The orientation tag is added afterwards through ExifInterface, whose saveAttributes
		// rewrites the file in place.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(exifOrientation));
		exif.saveAttributes();
		return file;
	}
	
	protected static void assertColour(int expected, int actual)
	{
		// Sums the absolute red, green and blue differences and ignores alpha; a total up to 23
		// passes, so differences of 10, 8 and 5 pass while 10, 8 and 6 fail.
		int difference = Math.abs(Color.red(expected) - Color.red(actual))
			+ Math.abs(Color.green(expected) - Color.green(actual))
			+ Math.abs(Color.blue(expected) - Color.blue(actual));
		assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), difference < 24);
	}
	
	protected static AlertDialog latestDialog()
	{
		return (AlertDialog)ShadowAlertDialog.getLatestDialog();
	}
	
	protected static String dialogMessage(AlertDialog dialog)
	{
		return ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
	}
	
	protected static void click(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		// Idles the main looper so work posted by the click has run before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	protected static void clickOk(AlertDialog dialog)
	{
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}
	
	protected Intent nextStartedActivity(String action)
	{
		// getNextStartedActivity returns and removes the next recorded intent, so repeated calls
		// walk them in order; with none left it gives null and getAction throws.
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		return intent;
	}
}
