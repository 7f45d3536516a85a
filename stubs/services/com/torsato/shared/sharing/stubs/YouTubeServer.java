/*
 * Stand-in for Google's AuthSub sign-in and YouTube's GData uploads feed, which cannot be reached
 * here. It serves the sign-in page that the login's WebView is given (accounts/AuthSubRequest),
 * which stands for a user who signs in: it redirects to the page's next address with a new
 * one-time token. It answers the two calls that the GData client makes: the exchange of a one-time
 * token for a session token (accounts/AuthSubSessionToken; only tokens that the page issued, each
 * once), and the upload that YouTubeService.insert posts to the uploads feed (a multipart body:
 * the Atom entry, then the video). An upload needs a session token that it gave; it keeps the
 * entry's title, keywords, categories and privacy with the video's bytes, and answers with the
 * entry. signIn() stands for a user who has signed in already. The sharers reach it through
 * ShareConfig's YouTube settings.
 */
package com.torsato.shared.sharing.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class YouTubeServer extends StandInServer {
	private static final String MEDIA_NAMESPACE = "http://search.yahoo.com/mrss/";
	private static final String YOUTUBE_NAMESPACE = "http://gdata.youtube.com/schemas/2007";

	/** An uploaded video: its entry's title, keywords, categories (scheme#term) and privacy, and its bytes */
	public static class Upload {
		public String mTitle;
		public List<String> mKeywords;
		public List<String> mCategories = new ArrayList<String>();
		public boolean mPrivate;
		public byte[] mMedia;
	}

	private static YouTubeServer mInstance = null;

	public final List<Upload> mUploads = new CopyOnWriteArrayList<Upload>();
	private final Set<String> mOneTimeTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> mSessionTokens = ConcurrentHashMap.newKeySet();

	private YouTubeServer() throws IOException {
	}

	/** Starts the run's server once */
	public static synchronized YouTubeServer start() throws IOException {
		if (mInstance == null) {
			mInstance = new YouTubeServer();
		}
		return mInstance;
	}

	/** A session token, as for a user who has signed in */
	public String signIn() {
		String sessionToken = UUID.randomUUID().toString();
		mSessionTokens.add(sessionToken);
		return sessionToken;
	}

	void serve(HttpExchange exchange, byte[] body) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		String token = parseParameters(authorization.replaceFirst("^AuthSub ", ""), " ").get("token");

		if (path.equals("/accounts/AuthSubRequest")) {
			String next = parseParameters(exchange.getRequestURI().getRawQuery(), "&").get("next");
			String oneTimeToken = UUID.randomUUID().toString();
			mOneTimeTokens.add(oneTimeToken);
			exchange.getResponseHeaders().set("Location", next + (next.contains("?") ? "&" : "?") + "token=" + oneTimeToken);
			respond(exchange, 302, "text/plain", "");
		} else if (path.equals("/accounts/AuthSubSessionToken")) {
			if (token == null || !mOneTimeTokens.remove(token)) {
				respond(exchange, 403, "text/plain", "Error=BadAuthentication");
				return;
			}
			respond(exchange, 200, "text/plain", "Token=" + signIn() + "\n");
		} else if (path.endsWith("/uploads") && exchange.getRequestMethod().equals("POST")) {
			if (!mSessionTokens.contains(String.valueOf(token))) {
				respond(exchange, 401, "text/html", "<HTML><BODY>Token invalid</BODY></HTML>");
				return;
			}
			List<Part> parts = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
			String entry = new String(parts.get(0).mData, StandardCharsets.UTF_8);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(parts.get(0).mData));

			Upload upload = new Upload();
			upload.mTitle = document.getElementsByTagNameNS(MEDIA_NAMESPACE, "title").item(0).getTextContent();
			upload.mKeywords = Arrays.asList(document.getElementsByTagNameNS(MEDIA_NAMESPACE, "keywords").item(0).getTextContent().split(",\\s*"));
			NodeList categories = document.getElementsByTagNameNS(MEDIA_NAMESPACE, "category");
			for (int i = 0; i < categories.getLength(); i++) {
				Element category = (Element) categories.item(i);
				upload.mCategories.add(category.getAttribute("scheme") + "#" + category.getTextContent());
			}
			upload.mPrivate = document.getElementsByTagNameNS(YOUTUBE_NAMESPACE, "private").getLength() > 0;
			upload.mMedia = parts.get(1).mData;
			mUploads.add(upload);
			respond(exchange, 201, "application/atom+xml; charset=UTF-8", entry);
		} else {
			respond(exchange, 404, "text/plain", "Not found");
		}
	}
}
