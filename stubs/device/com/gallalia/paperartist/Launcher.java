/*
 * The start: plays Android's part in starting the app under Robolectric. The device has external
 * storage mounted and a battery broadcast; the manifest's launcher activity is started, or, given
 * an image file (-Dimage=path), the activity that takes an ACTION_SEND of it. The app's loop then
 * runs a few seconds and the app's log is printed. It is kept out of the test run (README).
 */
package com.gallalia.paperartist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	// The device: storage mounted and the battery's sticky broadcast
	public static void setUpDevice()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
	}
	
	// Starts the activity that Android would start for the intent
	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException
	{
		Context context = RuntimeEnvironment.getApplication();
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> activityClass = (Class<? extends Activity>)Class.forName(info.activityInfo.name);
		return Robolectric.buildActivity(activityClass, intent).setup();
	}
	
	// Runs the app's loop, its tasks and its threads, for the given time
	public static void run(long milliseconds) throws InterruptedException
	{
		for (long t = 0; t < milliseconds; t += 33)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
			Thread.sleep(33);
		}
	}
	
	@Test public void startApp() throws Exception
	{
		setUpDevice();
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		String image = System.getProperty("image");
		if ((image != null) && !image.isEmpty())
		{
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(image).getAbsoluteFile()));
		}
		ActivityController<? extends Activity> controller = start(intent);
		run(3000);
		controller.pause().stop().destroy();
		
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			if (item.tag.equals("PaperArtist-Java"))
			{
				System.out.println(item.msg);
			}
		}
	}
}
