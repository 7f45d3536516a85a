/*
 * Checks which sharers the share dialog offers and the intent each one starts. The offered rows
 * depend on the item type and on the names passed as the last argument to share, which are left
 * out. The app-share request dialog is checked for its three buttons. These decide whether the
 * activity finishes and whether requests continue.
 */
package com.torsato.shared.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SharingManagerTest extends SharingTestBase {
	private static final String PICTURE = "/sdcard/Pictures/painting.jpg";
	private static final String VIDEO = "/sdcard/Movies/painting.mp4";

	/**
	 * Registers a package with the shadow package manager, so sharers that hand over to that app
	 * find it installed.
	 */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(mActivity.getPackageManager()).installPackage(info);
	}

	/**
	 * Reads the offered rows' text, in the order the dialog lists them.
	 */
	private List<String> offeredNames() {
		List<String> names = new ArrayList<String>();
		for (TextView row : offered()) {
			names.add(row.getText().toString());
		}
		return names;
	}

	@Test
	public void shareOffersTheTypesSharersLessHiddenAndAbsentAppsAndSharesWithTheCaption() {
		install("com.google.android.apps.docs");
		mSharingManager.share(mActivity, null, new ShareItem(ShareItem.TYPE_VIDEO, VIDEO, "video/mp4"), null);
		assertEquals(Arrays.asList("YouTube", "Google Drive", "Email", "Other apps"), offeredNames());
		// Leaving out "Intent" removes the Other apps row, so that row is the Intent sharer. App
		// items offer neither the drive nor the video sharer here.
		mSharingManager.share(mActivity, null, new ShareItem(ShareItem.TYPE_APP), new String[] { "Intent" });
		assertEquals(Arrays.asList("Twitter", "Email"), offeredNames());

		// With a listener given, choosing the drive sharer with a caption does three things. It
		// starts an intent aimed at the drive package with the caption as text, closes the dialog,
		// and reports a single finished share as true.
		mSharingManager.share(mActivity, mListener, new ShareItem(ShareItem.TYPE_IMAGE, PICTURE, "image/jpeg"), new String[] { "Twitter" });
		assertEquals(Arrays.asList("Google Drive", "Email", "Other apps"), offeredNames());
		choose("Google Drive", "My cat in oils");

		Intent intent = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("com.google.android.apps.docs", intent.getPackage());
		assertEquals("My cat in oils", intent.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(shareDialog().isShowing());
		assertEquals(Arrays.asList(true), mFinished);
	}

	@Test
	public void shareUsingSharesStraightThroughTheNamedSharer() {
		// Sharing straight through the named video sharer starts its authentication activity for a
		// result. The share still reports finished as true.
		shareUsing(new ShareItem(ShareItem.TYPE_VIDEO, VIDEO, "video/mp4"), "YouTube", "");

		ShadowActivity.IntentForResult login = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(YouTubeAuthenticationActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(20003, login.requestCode);
		assertEquals(Arrays.asList(true), mFinished);
	}

	@Test
	public void emailOtherAppsFacebookAndGoogleDriveStartTheIntentThatCarriesTheItem() {
		install("com.facebook.katana");
		install("com.google.android.apps.docs");
		Uri picture = Uri.fromFile(new File(PICTURE));
		Uri video = Uri.fromFile(new File(VIDEO));

		// The image email gets a subject made for pictures, the caption as text and the file URI
		// as its stream.
		Intent email = shareUsing(new ShareItem(ShareItem.TYPE_IMAGE, PICTURE, "image/jpeg"), "Email", "For you");
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("A picture for you", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("For you", email.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(picture, email.getParcelableExtra(Intent.EXTRA_STREAM));

		// The Intent sharer wraps an ACTION_SEND of the item's MIME type in a chooser titled Share
		// with.
		Intent chooser = shareUsing(new ShareItem(ShareItem.TYPE_VIDEO, VIDEO, "video/mp4"), "Intent", "");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("video/mp4", send.getType());
		assertEquals(video, send.getParcelableExtra(Intent.EXTRA_STREAM));

		// For an app item, the social sharer's text is the caption followed by the app's link.
		Intent facebook = shareUsing(new ShareItem(ShareItem.TYPE_APP), "Facebook", "Try this");
		assertEquals("com.facebook.katana", facebook.getPackage());
		assertEquals("Try this https://apps.example/photo-art", facebook.getStringExtra(Intent.EXTRA_TEXT));

		Intent drive = shareUsing(new ShareItem(ShareItem.TYPE_VIDEO, VIDEO, "video/mp4"), "Google Drive", "");
		assertEquals("com.google.android.apps.docs", drive.getPackage());
		assertEquals(video, drive.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void yesOpensTheAppShareAndStopsFurtherRequests() {
		// Yes opens the share dialog for the app itself and stops later requests, without
		// finishing the activity.
		assertTrue(mSharingManager.shouldRequestAppShare(mActivity));
		mSharingManager.requestAppShareDialog(mActivity);
		click(DialogInterface.BUTTON_POSITIVE);

		assertEquals(Arrays.asList("Twitter", "Email", "Other apps"), offeredNames());
		assertFalse(mSharingManager.shouldRequestAppShare(mActivity));
		assertFalse(mActivity.isFinishing());
	}

	@Test
	public void noFinishesAndAsksAgainWhileNeverAgainStopsRequestsAndFinishes() {
		// The neutral button finishes the activity and keeps requests coming. A new activity is
		// needed for the negative button, which also finishes its activity and stops requests.
		mSharingManager.requestAppShareDialog(mActivity);
		click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(mActivity.isFinishing());
		assertTrue(mSharingManager.shouldRequestAppShare(mActivity));

		Activity next = Robolectric.setupActivity(Activity.class);
		mSharingManager.requestAppShareDialog(next);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(next.isFinishing());
		assertFalse(mSharingManager.shouldRequestAppShare(next));
	}
}
