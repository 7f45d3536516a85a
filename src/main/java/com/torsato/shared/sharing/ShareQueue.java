/*
 * Runs share tasks one at a time, in the order they arrive, and shows each task's state in
 * status-bar notifications and toasts. addTask queues a task and starts it if nothing is running.
 * The task's thread later calls postCompleted, which hands the task to ShareQueueHandler.
 * onTaskCompleted then runs on the handler's thread, posts the result notification and starts the
 * next task. initialise must be called before addTask or cancelAllTasks, because both use
 * mContext.
 */
package com.torsato.shared.sharing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.widget.Toast;

import com.torsato.shared.util.Log;

import java.util.ArrayList;

public class ShareQueue 
{
	private static ShareQueue mInstance = null;
	
	private ShareTask mCurrentTask = null;
	private ArrayList<ShareTask> mQueue = new ArrayList<ShareTask>();
	/**
	 * The private constructor creates this handler, so it is bound to the looper of whichever
	 * thread first calls getInstance, and completion callbacks run on that thread.
	 */
	private ShareQueueHandler mHandler = null;
	private Context mContext = null;
	
	private ShareQueue()
	{
		mHandler = new ShareQueueHandler();
	}
	
	public static ShareQueue getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new ShareQueue();
		}
		
	    return mInstance;
	}	
	
	public void initialise(Context context)
	{
		mContext = context;
	}
	
	public void addTask(ShareTask newTask)
	{
		mQueue.add(newTask);
		
		if (newTask.requiresNotifications())
		{
			doNotification(newTask.getTaskId(), R.drawable.icon_upload, newTask.getTitle(), newTask.getSubtitle(), true);
		}
		
		if (mCurrentTask == null)
		{
			// Work starts here only when the queue is idle. If a task is running, the new task
			// waits until onTaskCompleted calls processQueue.
			processQueue();
		}
		
		Intent uploadServiceIntent = new Intent(mContext, ShareService.class);
		mContext.startService(uploadServiceIntent);
	}
	
	public int getPendingItemCount()
	{
		// Two waiting tasks plus one running task give 3. An empty queue with no running task
		// gives 0, which lets ShareService stop.
		int pendingItemCount = mQueue.size();
		
		if (mCurrentTask != null)
		{
			pendingItemCount++;
		}
		
		return pendingItemCount;
	}

	public void processQueue()
	{
		if (mQueue.size() > 0)
		{
			// Taking the head makes tasks run first in, first out. The task leaves mQueue before
			// it starts, so getPendingItemCount counts it only through mCurrentTask.
			mCurrentTask = mQueue.get(0);
			mQueue.remove(0);
			mCurrentTask.start();
			Log.logi("Starting task: " + mCurrentTask.getTaskId());
		}
		else
		{
			Log.logi("No more tasks");
			mCurrentTask = null;
		}
	}

	public String getTitle(ShareTask task)
	{
		String title = task.getTitle() + " - ";
		// The suffix depends on getSuccess, which stays false until the task calls
		// setSuccess(true), so such a task reads as failed.
		title += mContext.getString(task.getSuccess() ? R.string.upload_notification_completed : R.string.upload_notification_failed);
		
		return title;
	}
	
	public void cancelAllTasks()
	{
		for (int i = 0; i < mQueue.size(); i ++)
		{
			ShareTask currentTask = mQueue.get(i);
			// Each task's id is reused as the notification id, so this failure notification
			// replaces the ongoing one that addTask posted.
			doNotification(currentTask.getTaskId(), R.drawable.icon_failure, getTitle(currentTask), currentTask.getSubtitle(), false);
		}
		
		if (mCurrentTask != null)
		{
			doNotification(mCurrentTask.getTaskId(), R.drawable.icon_failure, getTitle(mCurrentTask), mCurrentTask.getSubtitle(), false);
		}
		
		// The running thread is only forgotten here, not interrupted, so it keeps executing to its
		// end.
		mQueue.clear();
		mCurrentTask = null;
	}
	
	public void onTaskCompleted(ShareTask task)
	{
		// not the current one when cancelAllTasks let go of the task that has just ended
		if (task != mCurrentTask)
		{
			return;
		}
		
		if (mCurrentTask.requiresNotifications())
		{
			String title = getTitle(mCurrentTask);
			int iconId = mCurrentTask.getSuccess() ? R.drawable.icon_success : R.drawable.icon_failure;
			doNotification(mCurrentTask.getTaskId(), iconId, title, mCurrentTask.getSubtitle(), false);
		}
		
		Log.logi("Task completed: " + mCurrentTask.getTaskId());
		mCurrentTask = null;
		processQueue();
	}
	
	public void doNotification(int notificationId, int iconId, String title, String subTitle, boolean ongoing)
	{	
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			
		// The notification is built before the dots are appended, so the ticker text never carries
		// the trailing "..." that an ongoing notification shows as its content title.
		Notification myNotification = new Notification(iconId, title, System.currentTimeMillis());
		
		if (ongoing)
		{
			title += "...";
			myNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		}
		
		myNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		Intent intent = new Intent();
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
		
		myNotification.setLatestEventInfo(mContext, title, subTitle, pendingIntent);
		
		notificationManager.notify(notificationId, myNotification);
		
		Toast toast = Toast.makeText(mContext, title, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	public void postCompleted()
	{
		Message completedMessage = new Message();
		completedMessage.what = ShareQueueHandler.WHAT_COMPLETED;
		// ShareTask.run calls this method, so the current thread is the finished task itself, and
		// the handler casts it back to ShareTask.
		completedMessage.obj = Thread.currentThread();
		mHandler.sendMessage(completedMessage);		
	}
	
	public void postNotification(int taskId, String text, int percentage)
	{
		Message notificationMessage = new Message();
		notificationMessage.what = ShareQueueHandler.WHAT_NOTIFICATION;
		notificationMessage.arg1 = taskId;
		notificationMessage.arg2 = percentage;
		notificationMessage.obj = text;
		mHandler.sendMessage(notificationMessage);	
	}
}
