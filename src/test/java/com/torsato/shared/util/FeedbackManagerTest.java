/*
 * Tests FeedbackManager's dialogs on a Robolectric activity: the feedback request, whose positive
 * button opens a list of reasons, and the fatal, error and exception dialogs. Each test clicks
 * through the latest AlertDialog and idles the main looper so posted handlers run. It then checks
 * the ACTION_SENDTO intent that was started, its recipient and body, and that the activity
 * finishes. showFeedbackRequestDialog returns whether it showed, which the tests use to see which
 * choices stop it asking again.
 */
package com.torsato.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FeedbackManagerTest {
	private Activity mActivity;
	private FeedbackManager mFeedbackManager;

	@Before
	public void setUp() {
		mActivity = Robolectric.setupActivity(Activity.class);
		mFeedbackManager = new FeedbackManager(mActivity);
	}

	private AlertDialog latestDialog() {
		// The latest dialog, so each lookup must follow the click that opened it.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent sentEmail() {
		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		// The recipient sits in the data URI's scheme-specific part: mailto:a@b gives a@b.
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		return intent;
	}

	@Test
	public void feedbackChoiceIsEmailedWithTheDeviceAndNotAskedAgain() {
		assertTrue(mFeedbackManager.showFeedbackRequestDialog("feedback@drawing-app.example"));
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// The reason at index 2 shows up in the body as "The App didn't work".
		shadowOf(latestDialog()).clickOnItem(2);
		shadowOf(Looper.getMainLooper()).idle();

		Intent email = sentEmail();
		assertEquals("feedback@drawing-app.example", email.getData().getSchemeSpecificPart());
		String text = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Feedback: The App didn't work"));
		assertTrue(text, text.contains("Device: " + Util.getPhoneInfo()));
		assertTrue(mActivity.isFinishing());
		// After a reason is sent, the request is not shown again.
		assertFalse(mFeedbackManager.showFeedbackRequestDialog("feedback@drawing-app.example"));
	}

	@Test
	public void withoutAMailAppTheChoiceAndTheErrorReportStillFinish() {
		// Starting an activity that nothing resolves now throws, as with no mail app; both flows
		// must still finish and start nothing.
		shadowOf(mActivity.getApplication()).checkActivities(true);
		mFeedbackManager.showFeedbackRequestDialog("feedback@drawing-app.example");
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		shadowOf(latestDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mActivity.isFinishing());

		mFeedbackManager.showErrorDialog("Engine", "Shader failed to compile", "bugs@drawing-app.example");
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(null, shadowOf(mActivity).getNextStartedActivity());
	}

	@Test
	public void doNotAskAgainIsStoredAndNoThanksOnlyFinishes() {
		mFeedbackManager.showFeedbackRequestDialog("feedback@drawing-app.example");
		// The neutral button finishes but leaves the request to be asked again.
		click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(mActivity.isFinishing());
		assertTrue(mFeedbackManager.showFeedbackRequestDialog("feedback@drawing-app.example"));

		// The negative button stops further requests and sends no email.
		click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(mFeedbackManager.showFeedbackRequestDialog("feedback@drawing-app.example"));
		assertEquals(null, shadowOf(mActivity).getNextStartedActivity());
	}

	@Test
	public void fatalErrorDialogFinishesTheActivity() {
		click(mFeedbackManager.showFatalErrorDialog("Camera", "No camera"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void errorDialogSendsTheReportAndFinishes() {
		mFeedbackManager.showErrorDialog("Engine", "Shader failed to compile", "bugs@drawing-app.example");
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

		Intent email = sentEmail();
		assertEquals("bugs@drawing-app.example", email.getData().getSchemeSpecificPart());
		String text = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Shader failed to compile"));
		// The report body is expected to carry the app info alongside the message.
		assertTrue(text, text.contains("App: " + Util.getApplicationInfo(mActivity)));
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void exceptionDialogSendsTheStackTrace() {
		mFeedbackManager.showExceptionDialog(new IllegalStateException("Broken state"), "bugs@drawing-app.example");
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

		String text = sentEmail().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Error: Broken state"));
		// The test method's own frame in the body shows that the exception's stack trace is
		// included.
		assertTrue(text, text.contains("FeedbackManagerTest.exceptionDialogSendsTheStackTrace"));
		assertTrue(mActivity.isFinishing());
	}
}
