/*
 * Keeps the app running as a started service while share tasks are pending. It checks ShareQueue
 * every three seconds and stops itself once none remain.
 */
package com.torsato.shared.sharing;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.torsato.shared.util.Log;

public class ShareService extends Service implements Runnable
{
	Handler mHandler = new Handler();

	@Override
	public void onCreate()
	{
		Log.logi("Creating share service");
		// onCreate runs once per service instance, so repeated startService calls never start a
		// second polling loop.
		mHandler.post(this);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY;
	}
	
	public void run()
	{
		if (ShareQueue.getInstance().getPendingItemCount() == 0)
		{
			stopSelf();
		}
		else
		{
			mHandler.postDelayed(this, 3000);
		}
		
		Log.logi("Share service running");
	}
	
}
