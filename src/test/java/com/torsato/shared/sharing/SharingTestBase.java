/*
 * Base for the Robolectric sharing tests. Each test gets a freshly set-up Activity, a
 * SharingManager and a listener that records every finish result in mFinished. Helpers find the
 * share dialog's caption field and rows by walking its view tree. A test starts a share through
 * mSharingManager, drives the latest dialog with choose or click, and waits for background work
 * with idleUntil, which sleeps and drains the main looper in turns so that posted callbacks run.
 * The login helpers follow a login activity to its WebView and play a browser against the sign-in
 * page it loaded.
 */
package com.torsato.shared.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** A host activity with its SharingManager, as an app uses them, and the share dialog's views */
public abstract class SharingTestBase {
	protected Activity mActivity;
	/**
	 * JUnit makes a new instance for each test method, so this manager and mFinished start empty
	 * in every test.
	 */
	protected SharingManager mSharingManager = new SharingManager();
	/**
	 * Grows by one entry per onSharingFinished call, in call order.
	 */
	protected List<Boolean> mFinished = new ArrayList<Boolean>();
	protected SharingListener mListener = new SharingListener() {
		public void onSharingFinished(boolean success) {
			mFinished.add(success);
		}
	};

	@Before
	public void setUpHost() {
		mActivity = Robolectric.setupActivity(Activity.class);
		// App shares are expected to carry this address, as the Twitter texts show between caption
		// and tag.
		ShareConfig.setValue(ShareConfig.APP_INDIRECT_URL_KEY, "https://apps.example/photo-art");
	}

	/**
	 * Depth-first, parent before children: the view itself wins, then the first match in child
	 * order; null when nothing matches. The instanceof check in the loop condition makes leaf
	 * views skip the loop.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	protected AlertDialog shareDialog() {
		// The latest dialog shown anywhere in the test, so this must run while the share dialog is
		// the newest; a non-AlertDialog fails the cast.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected EditText captionField() {
		return find(shareDialog().getWindow().getDecorView(), EditText.class);
	}

	/** The share dialog's rows, below its caption field */
	protected List<TextView> offered() {
		ViewGroup layout = (ViewGroup) captionField().getParent();
		List<TextView> rows = new ArrayList<TextView>();
		// Starts at 1 because the caption field is child 0; every later child is cast to TextView.
		for (int i = 1; i < layout.getChildCount(); i++) {
			rows.add((TextView) layout.getChildAt(i));
		}
		return rows;
	}

	/** Types the caption and chooses the sharer's row */
	protected void choose(String sharer, String caption) {
		captionField().setText(caption);
		for (TextView row : offered()) {
			// Exact text match; every matching row is clicked, and no match clicks nothing without
			// failing.
			if (row.getText().toString().equals(sharer)) {
				row.performClick();
			}
		}
	}

	protected void click(int button) {
		shareDialog().getButton(button).performClick();
		// Drains the main looper so that handlers posted by the click run before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected Intent shareUsing(ShareItem item, String sharer, String caption) {
		mSharingManager.shareUsing(mActivity, mListener, item, null, sharer);
		// Naming the sharer up front leaves the dialog with only its caption field and no rows.
		assertTrue(offered().isEmpty());
		captionField().setText(caption);
		click(DialogInterface.BUTTON_POSITIVE);
		// Null when no activity was started.
		return shadowOf(mActivity).getNextStartedActivity();
	}

	/** Runs the main looper while the sharing threads work, until the condition holds */
	protected static void idleUntil(Callable<Boolean> condition) throws Exception {
		// 20-second deadline. The condition is checked before any sleep, so one that already holds
		// returns at once; otherwise each pass sleeps 10 ms, then idles.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static void idleUntilQueueEmpty() throws Exception {
		idleUntil(() -> ShareQueue.getInstance().getPendingItemCount() == 0);
	}

	/** The login page that a login activity shows, once it shows one */
	protected static WebView loginPage(Activity login) throws Exception {
		// Stops waiting when the activity finishes without a page, in which case the return is
		// null.
		idleUntil(() -> login.isFinishing() || find(login.getWindow().getDecorView(), WebView.class) != null);
		return find(login.getWindow().getDecorView(), WebView.class);
	}

	/** Plays the browser on the login page: where the sign-in page that it was given redirects to */
	protected static String signIn(WebView page) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
		// Redirects are not followed, so the 302 itself and its Location header come back rather
		// than the callback target.
		connection.setInstanceFollowRedirects(false);
		connection.setReadTimeout(20000);
		assertEquals(302, connection.getResponseCode());
		return connection.getHeaderField("Location");
	}

	protected Notification onlyNotification() {
		NotificationManager manager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		// The tests expect one notification whose icon and flags change over an upload, not one
		// per state.
		assertTrue(shadowOf(manager).getAllNotifications().size() == 1);
		return shadowOf(manager).getAllNotifications().get(0);
	}
}
