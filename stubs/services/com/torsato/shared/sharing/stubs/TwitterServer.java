/*
 * Stand-in for Twitter's REST API and its OAuth 1.0a sign-in, which cannot be reached here. It
 * answers the calls that twitter4j makes: a request token for the app's callback, the
 * authentication page (it stands for a user who signs in and allows the app, so it sends the
 * browser straight back to the callback with a verifier), the access token for that verifier, and
 * the status updates for text (statuses/update.json) and for a picture
 * (statuses/update_with_media.json), each kept with its text and its media bytes. Signatures are
 * not checked. start() points twitter4j at it through twitter4j's own system properties, which
 * twitter4j reads once, on its first use in a run: start it before that.
 */
package com.torsato.shared.sharing.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import twitter4j.JSONObject;

public class TwitterServer extends StandInServer {
	/** A posted status: its text, and its picture's bytes (null for text alone) */
	public static class Status {
		public final String mText;
		public final byte[] mMedia;

		Status(String text, byte[] media) {
			mText = text;
			mMedia = media;
		}
	}

	private static TwitterServer mInstance = null;

	public final List<Status> mStatuses = new CopyOnWriteArrayList<Status>();
	/** Request tokens given and not yet exchanged, with their callback and verifier */
	private final Map<String, String[]> mRequestTokens = new ConcurrentHashMap<String, String[]>();

	private TwitterServer() throws IOException {
	}

	/** Starts the run's server once, and points twitter4j at it */
	public static synchronized TwitterServer start() throws IOException {
		if (mInstance == null) {
			mInstance = new TwitterServer();
			String url = mInstance.getUrl();
			System.setProperty("twitter4j.restBaseURL", url + "/1.1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", url + "/oauth/request_token");
			System.setProperty("twitter4j.oauth.authenticationURL", url + "/oauth/authenticate");
			System.setProperty("twitter4j.oauth.accessTokenURL", url + "/oauth/access_token");
		}
		return mInstance;
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	void serve(HttpExchange exchange, byte[] body) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		Map<String, String> parameters = parseParameters(authorization.replaceFirst("^OAuth ", ""), ",");
		if (contentType.startsWith("application/x-www-form-urlencoded")) {
			parameters.putAll(parseParameters(new String(body, StandardCharsets.UTF_8), "&"));
		}

		if (path.equals("/oauth/request_token")) {
			String token = newToken();
			mRequestTokens.put(token, new String[] { parameters.get("oauth_callback"), newToken() });
			respond(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + newToken() + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authenticate")) {
			String token = parseParameters(exchange.getRequestURI().getRawQuery(), "&").get("oauth_token");
			String[] request = mRequestTokens.get(String.valueOf(token));
			if (request == null) {
				respond(exchange, 404, "text/plain", "Unknown request token");
				return;
			}
			exchange.getResponseHeaders().set("Location", request[0] + "?oauth_token=" + token + "&oauth_verifier=" + request[1]);
			respond(exchange, 302, "text/plain", "");
		} else if (path.equals("/oauth/access_token")) {
			String[] request = mRequestTokens.remove(String.valueOf(parameters.get("oauth_token")));
			if (request == null || !request[1].equals(parameters.get("oauth_verifier"))) {
				respond(exchange, 401, "text/plain", "Invalid request token or verifier");
				return;
			}
			respond(exchange, 200, "text/plain", "oauth_token=" + newToken() + "&oauth_token_secret=" + newToken() + "&user_id=1&screen_name=painter");
		} else if (path.equals("/1.1/statuses/update.json")) {
			postStatus(exchange, new Status(parameters.get("status"), null));
		} else if (path.equals("/1.1/statuses/update_with_media.json")) {
			String text = null;
			byte[] media = null;
			for (Part part : parseMultipart(contentType, body)) {
				if (part.mHeaders.contains("name=\"status\"")) {
					text = new String(part.mData, StandardCharsets.UTF_8);
				} else if (part.mHeaders.contains("name=\"media[]\"")) {
					media = part.mData;
				}
			}
			postStatus(exchange, new Status(text, media));
		} else {
			respond(exchange, 404, "text/plain", "Not found");
		}
	}

	private void postStatus(HttpExchange exchange, Status status) throws IOException {
		mStatuses.add(status);
		JSONObject json = new JSONObject();
		json.put("id", mStatuses.size());
		json.put("text", status.mText);
		json.put("created_at", "Mon Jan 05 12:00:00 +0000 2015");
		json.put("user", new JSONObject().put("id", 1).put("screen_name", "painter"));
		respond(exchange, 200, "application/json", json.toString());
	}
}
