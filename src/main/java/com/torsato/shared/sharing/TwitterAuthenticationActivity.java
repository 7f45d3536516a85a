/*
 * Runs the Twitter OAuth login in a WebView. onCreate starts a background thread that fetches a
 * request token, and that thread's message brings control back to onAuthentication, which loads
 * the sign-in page. When a loaded URL uses the callback scheme, authorise passes it to a second
 * thread that exchanges it for an access token. onAuthorisation then finishes the activity with
 * RESULT_OK or RESULT_CANCELED.
 */
package com.torsato.shared.sharing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torsato.shared.util.Util;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

public class TwitterAuthenticationActivity extends Activity
{
	private Twitter mTwitterService;
	private RequestToken mRequestToken = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setTitle(Util.getApplicationLabel(this) + " Twitter Login");
		
		mTwitterService = new TwitterFactory().getInstance();
		mTwitterService.setOAuthConsumer(TwitterSharer.getConsumerKey(), TwitterSharer.getConsumerSecret());
		// The handler is created here on the UI thread, so onAuthentication runs there even though
		// the token is fetched on another thread.
		TwitterAuthenticationThread authenticationThread = new TwitterAuthenticationThread(this, new TwitterHandler(this) , mTwitterService);
		authenticationThread.start();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		Intent intent = getIntent();
		
		if (intent != null)
		{
			Uri callbackUri = intent.getData();
			
			// If the activity was opened with a callback-scheme URI, that URI is loaded in a fresh
			// WebView.
			if (callbackUri != null && TwitterSharer.CALLBACK_SCHEME.equals(callbackUri.getScheme()))
			{
				WebView twitterWebView = new WebView( this );
				twitterWebView.loadUrl( callbackUri.toString() );
				twitterWebView.setWebViewClient( new TwitterWebViewClient( this ) );
				setContentView( twitterWebView );
			}
		}
	}
	
	public void authorise(String url)
	{
		TwitterAuthorisationThread authorisationThread = new TwitterAuthorisationThread(this, new TwitterHandler(this), mTwitterService, url);
		authorisationThread.start();
	}

	public void onAuthentication()
	{
		String url = "http://twitter.com";
		
		// The token stays null when the token request failed, and the activity then shows the
		// Twitter home page instead of a sign-in page.
		if (mRequestToken != null)
		{
			url = mRequestToken.getAuthenticationURL();
		}
		
		WebView twitterWebView = new WebView(this);
		WebSettings webSettings = twitterWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		twitterWebView.setWebViewClient(new TwitterWebViewClient(this));
		twitterWebView.requestFocus(View.FOCUS_DOWN); 
		twitterWebView.loadUrl (url);
		setContentView(twitterWebView);
	}
	
	public void onAuthorisation( boolean success )
	{
		if ( success )
		{
			setResult( RESULT_OK );
		}
		else
		{
			setResult( RESULT_CANCELED );
		}

		finish();
	}

	public void onUrlLoad(WebView view, String url)
	{
		// Callback URLs are not loaded but go to authorise; every other URL is loaded in the same
		// view.
		if (url.startsWith(TwitterSharer.CALLBACK_SCHEME))
		{
			authorise(url);
		}
		else
		{
			view.loadUrl(url);
		}
	}
	
	/* Getters and setters */
	
	public void setRequestToken(RequestToken requestToken)
	{
		mRequestToken = requestToken;
	}
	
	public RequestToken getRequestToken()
	{
		return mRequestToken;
	}
}
