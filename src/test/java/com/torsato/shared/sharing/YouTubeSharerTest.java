/*
 * Tests YouTube video sharing against a stub YouTubeServer. A session token in shared preferences
 * lets an upload go at once; a missing one starts a login activity whose WebView sign-in is played
 * through the stub. setUp points the sharer's upload and sign-in addresses at the stub and writes
 * a small video into the cache. Each test shares it, waits for ShareQueue to drain and inspects
 * the uploads the stub recorded. The tests also check that refused uploads and failed logins leave
 * the queue usable and keep held items.
 */
package com.torsato.shared.sharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.webkit.WebView;

import com.torsato.shared.sharing.stubs.YouTubeServer;
import com.torsato.shared.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class YouTubeSharerTest extends SharingTestBase {
	private YouTubeServer mServer;
	private File mVideo;

	@Before
	public void setUp() throws Exception {
		mServer = YouTubeServer.start();
		// Cleared so that counts and get(0) reflect only this test.
		mServer.mUploads.clear();
		ShareConfig.setValue(YouTubeSharer.APP_ID_KEY, "developer-key");
		ShareConfig.setValue(YouTubeSharer.UPLOAD_URL_KEY, mServer.getUrl() + "/feeds/api/users/default/uploads");
		ShareConfig.setValue(YouTubeSharer.AUTH_SUB_URL_KEY, mServer.getUrl());
		mVideo = new File(mActivity.getCacheDir(), "painting.mp4");
		// A small fixed file, compared byte for byte with what the stub receives.
		Files.write(mVideo.toPath(), new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2' });
	}

	private void shareVideo(String sessionToken) {
		// A null token removes the key, as putString with null does, leaving the user logged out.
		Util.getSharedPreferences(mActivity).edit().putString(YouTubeSharer.YOUTUBE_SESSION_TOKEN_KEY, sessionToken).commit();
		mSharingManager.share(mActivity, null, new ShareItem(ShareItem.TYPE_VIDEO, mVideo.getPath(), "video/mp4"), null);
		choose("YouTube", "");
	}

	private YouTubeAuthenticationActivity startLogin() {
		ShadowActivity.IntentForResult login = shadowOf(mActivity).getNextStartedActivityForResult();
		// The same code is fed back to onActivityResult in the login tests.
		assertEquals(20003, login.requestCode);
		return Robolectric.buildActivity(YouTubeAuthenticationActivity.class, login.intent).setup().get();
	}

	/**
	 * Waits for the page, hands the callback to the WebViewClient as a navigation would, and waits
	 * until the activity finishes.
	 */
	private YouTubeAuthenticationActivity logInThrough(YouTubeAuthenticationActivity login, String callback) throws Exception {
		WebView page = loginPage(login);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback);
		idleUntil(login::isFinishing);
		return login;
	}

	@Test
	public void aVideoIsUploadedWithItsTitleKeywordsAndCategoriesPublicly() throws Exception {
		// A session token obtained from the stub, so the share uploads without login.
		shareVideo(mServer.signIn());
		assertTrue((onlyNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
		idleUntilQueueEmpty();

		YouTubeServer.Upload upload = mServer.mUploads.get(0);
		assertEquals("My video from 飞鸟画板", upload.mTitle);
		assertEquals(Arrays.asList("飞鸟画板", "App", "Android"), upload.mKeywords);
		assertEquals(Arrays.asList("http://gdata.youtube.com/schemas/2007/categories.cat#Film",
				"http://gdata.youtube.com/schemas/2007/developertags.cat#mydevtag"), upload.mCategories);
		// The upload is expected to be public.
		assertFalse(upload.mPrivate);
		assertArrayEquals(Files.readAllBytes(mVideo.toPath()), upload.mMedia);
		assertEquals(R.drawable.icon_success, onlyNotification().icon);
	}

	@Test
	public void anUploadThatTheServiceRefusesOrWhoseFileIsMissingEndsFailedAndBlocksNoOther() throws Exception {
		// A session the stub refuses: the upload ends with the failure icon, yet the queue still
		// drains.
		shareVideo("revoked-session");
		idleUntilQueueEmpty();
		assertEquals(R.drawable.icon_failure, onlyNotification().icon);
		byte[] video = Files.readAllBytes(mVideo.toPath());
		// With the file gone, the next share fails before anything reaches the stub.
		mVideo.delete();
		shareVideo(mServer.signIn());
		idleUntilQueueEmpty();
		assertTrue(mServer.mUploads.isEmpty());

		// Restoring the file, a third share uploads, so neither failure left the queue blocked.
		Files.write(mVideo.toPath(), video);
		shareVideo(mServer.signIn());
		idleUntilQueueEmpty();
		assertEquals(1, mServer.mUploads.size());
	}

	@Test
	public void theLoginExchangesTheTokenThatTheSignInPageIssuedAndItsResultSharesTheHeldItems() throws Exception {
		shareVideo(null);
		YouTubeAuthenticationActivity login = startLogin();
		WebView page = loginPage(login);
		// The sign-in page is the stub's AuthSub request, with the callback address URL-encoded in
		// next.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(mServer.getUrl() + "/accounts/AuthSubRequest?next=http%3A%2F%2Fcallback.example"));
		// signIn returns the page's redirect target, which then goes to the WebViewClient.
		logInThrough(login, signIn(page));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

		mSharingManager.onActivityResult(mActivity, 20003, Activity.RESULT_OK, null);
		idleUntilQueueEmpty();
		assertEquals(1, mServer.mUploads.size());
	}

	@Test
	public void aCallbackWithoutAnIssuedTokenOrNoAuthSubUrlCancelsTheLoginAndKeepsTheHeldItems() throws Exception {
		shareVideo(null);
		YouTubeAuthenticationActivity denied = logInThrough(startLogin(), "http://callback.example/?error=access_denied");
		// Built without an intent, then given a token the stub never issued; it too must finish
		// canceled.
		YouTubeAuthenticationActivity forged = logInThrough(Robolectric.buildActivity(YouTubeAuthenticationActivity.class).setup().get(),
				"http://callback.example/?token=never-issued");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(forged).getResultCode());
		// A canceled result must keep the held video for the later OK.
		mSharingManager.onActivityResult(mActivity, 20003, Activity.RESULT_CANCELED, null);

		YouTubeAuthenticationActivity noUrl = Robolectric.buildActivity(YouTubeAuthenticationActivity.class).setup().get();
		loginPage(noUrl);
		// Clearing the URL after the page is shown and calling onAuthentication directly must end
		// the login canceled.
		noUrl.setAuthenticationUrl(null);
		noUrl.onAuthentication();
		assertTrue(noUrl.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(noUrl).getResultCode());

		Util.getSharedPreferences(mActivity).edit().putString(YouTubeSharer.YOUTUBE_SESSION_TOKEN_KEY, mServer.signIn()).commit();
		// With a valid token now stored, the OK result releases the held video: exactly one
		// upload.
		mSharingManager.onActivityResult(mActivity, 20003, Activity.RESULT_OK, null);
		idleUntilQueueEmpty();
		assertEquals(1, mServer.mUploads.size());
	}
}
