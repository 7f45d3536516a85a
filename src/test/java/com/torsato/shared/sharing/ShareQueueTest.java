/*
 * Checks the shared queue that runs share tasks as threads, one after another. Adding a task when
 * none runs starts it, posts an ongoing upload notification and starts the share service; a later
 * task waits unstarted until the running one ends. When a task finishes, its notification turns to
 * success or failure. Once the queue is empty, the service stops itself after idle time.
 */
package com.torsato.shared.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareQueueTest {
	/** A task that uploads nothing and ends when the test lets it */
	private static class HeldTask extends ShareTask {
		/**
		 * Released by end(); until then, execute blocks on it.
		 */
		private final CountDownLatch mEnd = new CountDownLatch(1);
		private final boolean mSucceeds;

		HeldTask(boolean succeeds) {
			mSucceeds = succeeds;
		}

		protected boolean requiresNotifications() {
			return true;
		}

		protected String getTitle() {
			return "Uploading";
		}

		protected String getSubtitle() {
			return "picture.jpg";
		}

		/**
		 * Blocks until the test calls end(). An interrupt returns without setting success.
		 */
		protected void execute() {
			try {
				mEnd.await();
			} catch (InterruptedException e) {
				return;
			}
			setSuccess(mSucceeds);
		}

		/**
		 * Lets execute finish and waits for the thread to end. It then runs the main looper, so
		 * work posted to the main thread when the task ends, such as the notification update, runs
		 * before the checks.
		 */
		void end() throws InterruptedException {
			mEnd.countDown();
			join();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Application mApplication;
	/**
	 * The queue is one instance for the whole process, so setUp initialises it again with each
	 * test's new application.
	 */
	private ShareQueue mQueue = ShareQueue.getInstance();

	@Before
	public void setUp() {
		mApplication = RuntimeEnvironment.getApplication();
		mQueue.initialise(mApplication);
	}

	private void assertNotification(ShareTask task, int iconId, String title, boolean ongoing) {
		NotificationManager manager = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are keyed by the task's id.
		Notification notification = shadowOf(manager).getNotification(task.getTaskId());
		assertEquals(iconId, notification.icon);
		assertEquals(title, shadowOf(notification).getContentTitle());
		assertEquals(ongoing, (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
	}

	@Test
	public void tasksRunOneAtATimeWithTheirNotificationsWhileTheServiceRuns() throws InterruptedException {
		HeldTask first = new HeldTask(true);
		HeldTask second = new HeldTask(false);
		mQueue.addTask(first);
		mQueue.addTask(second);

		assertTrue(first.isAlive());
		assertEquals(Thread.State.NEW, second.getState());
		assertNotification(first, R.drawable.icon_upload, "Uploading...", true);
		assertEquals(ShareService.class.getName(), shadowOf(mApplication).getNextStartedService().getComponent().getClassName());
		ShareService service = Robolectric.buildService(ShareService.class).create().get();
		// Three seconds of idle time with a task running must not stop the service. The same wait
		// after the queue empties must stop it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(shadowOf(service).isStoppedBySelf());

		first.end();
		assertNotification(first, R.drawable.icon_success, "Uploading - completed", false);
		assertTrue(second.isAlive());

		second.end();
		assertNotification(second, R.drawable.icon_failure, "Uploading - failed", false);
		assertEquals(0, mQueue.getPendingItemCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void cancelAllTasksMarksEveryWaitingTaskFailed() throws InterruptedException {
		HeldTask running = new HeldTask(true);
		HeldTask waiting = new HeldTask(true);
		mQueue.addTask(running);
		mQueue.addTask(waiting);

		// Cancelling marks both the running and the waiting task failed and empties the count. The
		// running thread still goes on until it ends.
		mQueue.cancelAllTasks();
		assertNotification(running, R.drawable.icon_failure, "Uploading - failed", false);
		assertNotification(waiting, R.drawable.icon_failure, "Uploading - failed", false);
		assertEquals(0, mQueue.getPendingItemCount());

		HeldTask next = new HeldTask(true);
		mQueue.addTask(next);
		// The next task starts only after the cancelled running thread ends, and the cancelled
		// waiting task is never started.
		running.end();
		assertEquals(Thread.State.NEW, waiting.getState());
		assertNotification(next, R.drawable.icon_upload, "Uploading...", true);
		assertEquals(1, mQueue.getPendingItemCount());

		next.end();
		assertNotification(next, R.drawable.icon_success, "Uploading - completed", false);
	}
}
