/*
 * Tests Twitter sharing end to end against a stub TwitterServer. With an access token stored, a
 * share posts at once; without one, the manager starts a login activity for a result, and that
 * login's WebView is played through the stub's sign-in page. Each test waits for ShareQueue to
 * drain, then reads the statuses the stub recorded. setUp clears them and sets the consumer
 * credentials and the tag that both expected texts end with.
 */
package com.torsato.shared.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.WebView;

import com.torsato.shared.sharing.stubs.TwitterServer;
import com.torsato.shared.util.Util;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class TwitterSharerTest extends SharingTestBase {
	private TwitterServer mServer;

	@Before
	public void setUp() throws Exception {
		mServer = TwitterServer.start();
		// Cleared so that get(0) below is this test's first post.
		mServer.mStatuses.clear();
		ShareConfig.setValue(TwitterSharer.CONSUMER_KEY_KEY, "consumer-key");
		ShareConfig.setValue(TwitterSharer.CONSUMER_SECRET_KEY, "consumer-secret");
		ShareConfig.setValue(TwitterSharer.TAG_KEY, "#PhotoArt");
	}

	private void shareApp(String caption) {
		// An app share has no file; the null listener means mFinished is not fed here.
		mSharingManager.share(mActivity, null, new ShareItem(ShareItem.TYPE_APP), null);
		choose("Twitter", caption);
	}

	private void logIn() {
		// With token and secret in shared preferences, the tests expect posting without any login
		// activity.
		Util.getSharedPreferences(mActivity).edit().putString(TwitterSharer.TWITTER_ACCESS_TOKEN_KEY, "token")
				.putString(TwitterSharer.TWITTER_ACCESS_TOKEN_SECRET_KEY, "secret").commit();
	}

	private TwitterAuthenticationActivity startLogin() {
		// The same request code is later fed back to onActivityResult.
		ShadowActivity.IntentForResult login = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(20002, login.requestCode);
		return Robolectric.buildActivity(TwitterAuthenticationActivity.class, login.intent).setup().get();
	}

	@Test
	public void aPictureIsPostedRescaledWithTheDefaultCaptionAndTheTag() throws Exception {
		logIn();
		File picture = new File(mActivity.getCacheDir(), "painting.jpg");
		try (FileOutputStream output = new FileOutputStream(picture)) {
			// 2048x1536 source; the post is expected at 1024x768, both sides halved, so 4:3 is
			// kept.
			Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, output);
		}
		mSharingManager.share(mActivity, null, new ShareItem(ShareItem.TYPE_IMAGE, picture.getPath(), "image/jpeg"), null);
		// An empty caption is expected to be replaced by a default text, followed by the tag.
		choose("Twitter", "");
		// While uploading, the icon is the upload one and the notification is ongoing; once the
		// queue drains it turns to success and the flag clears.
		assertEquals(R.drawable.icon_upload, onlyNotification().icon);
		assertTrue((onlyNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

		idleUntilQueueEmpty();
		TwitterServer.Status status = mServer.mStatuses.get(0);
		assertEquals("Made with 飞鸟画板 #PhotoArt", status.mText);
		Bitmap posted = BitmapFactory.decodeByteArray(status.mMedia, 0, status.mMedia.length);
		assertEquals(1024, posted.getWidth());
		assertEquals(768, posted.getHeight());
		assertEquals(R.drawable.icon_success, onlyNotification().icon);
		assertEquals(0, onlyNotification().flags & Notification.FLAG_ONGOING_EVENT);
	}

	@Test
	public void anAppSharePostsTheCaptionTheAppsAddressAndTheTag() throws Exception {
		logIn();
		shareApp("Try it");
		idleUntilQueueEmpty();
		// Caption, address and tag, joined by single spaces.
		assertEquals("Try it https://apps.example/photo-art #PhotoArt", mServer.mStatuses.get(0).mText);
	}

	@Test
	public void theLoginStoresTheAccessTokenAndItsResultSharesTheHeldItems() throws Exception {
		// No token stored, so the item is held and a login activity is started.
		shareApp("Held");
		TwitterAuthenticationActivity login = startLogin();
		WebView page = loginPage(login);
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.startsWith(mServer.getUrl() + "/oauth/authenticate?oauth_token="));

		// the user signs in: the page sends the browser to the app's callback
		String callback = signIn(page);
		assertTrue(callback, callback.startsWith("exampleandroidtwitter:///?oauth_token="));
		// Delivers the callback as the WebView would on navigation, leaving the client to handle
		// it.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback);
		idleUntil(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertNotNull(Util.getSharedPreferences(mActivity).getString(TwitterSharer.TWITTER_ACCESS_TOKEN_KEY, null));

		// A canceled result comes first: the held item must survive it, since the OK that follows
		// still posts "Held".
		mSharingManager.onActivityResult(mActivity, 20002, Activity.RESULT_CANCELED, null);
		mSharingManager.onActivityResult(mActivity, 20002, Activity.RESULT_OK, null);
		idleUntilQueueEmpty();
		assertEquals("Held https://apps.example/photo-art #PhotoArt", mServer.mStatuses.get(0).mText);
	}

	@Test
	public void aCallbackWithoutAVerifierCancelsTheLogin() throws Exception {
		shareApp("");
		TwitterAuthenticationActivity login = startLogin();
		WebView page = loginPage(login);
		// The callback carries denied and no verifier.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "exampleandroidtwitter:///?denied=token");
		idleUntil(login::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
	}
}
