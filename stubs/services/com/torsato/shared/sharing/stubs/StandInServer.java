/*
 * What the stand-ins of the sharers' services (TwitterServer, YouTubeServer) have in common: an
 * HTTP server of the JDK on the loopback address, on a port chosen when it starts, and the reading
 * of the requests that the services' clients make: form parameters and multipart bodies.
 */
package com.torsato.shared.sharing.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

abstract class StandInServer implements HttpHandler {
	/** One part of a multipart body: its header lines and its bytes */
	static class Part {
		final String mHeaders;
		final byte[] mData;

		Part(String headers, byte[] data) {
			mHeaders = headers;
			mData = data;
		}
	}

	private final HttpServer mServer;

	StandInServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this);
		// Each exchange on a thread of its own, so that a request whose body never ends blocks no other
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
	}

	/** The server's address, such as http://127.0.0.1:40123 */
	public String getUrl() {
		return "http://" + mServer.getAddress().getAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
	}

	/** Answers one request through respond() */
	abstract void serve(HttpExchange exchange, byte[] body) throws Exception;

	public void handle(HttpExchange exchange) throws IOException {
		try {
			serve(exchange, exchange.getRequestBody().readAllBytes());
		} catch (Exception e) {
			respond(exchange, 500, "text/plain", e.toString());
		} finally {
			exchange.close();
		}
	}

	static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, data.length > 0 ? data.length : -1);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(data);
		}
	}

	/** name=value pairs joined by the separator, such as a query or a form, decoded */
	static Map<String, String> parseParameters(String text, String separator) {
		Map<String, String> parameters = new HashMap<String, String>();
		for (String pair : text != null ? text.split(separator) : new String[0]) {
			String[] nameValue = pair.trim().split("=", 2);
			if (nameValue.length == 2) {
				parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						URLDecoder.decode(nameValue[1].replaceAll("^\"|\"$", ""), StandardCharsets.UTF_8));
			}
		}
		return parameters;
	}

	/** The parts of a multipart body, whose boundary the content type gives */
	static List<Part> parseMultipart(String contentType, byte[] body) {
		String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		List<Part> parts = new ArrayList<Part>();
		String[] chunks = text.split(java.util.regex.Pattern.quote(boundary));
		for (int i = 1; i < chunks.length; i++) {
			int headersEnd = chunks[i].indexOf("\r\n\r\n");
			if (headersEnd >= 0 && !chunks[i].startsWith("--")) {
				String data = chunks[i].substring(headersEnd + 4, chunks[i].length() - 2);
				parts.add(new Part(chunks[i].substring(0, headersEnd), data.getBytes(StandardCharsets.ISO_8859_1)));
			}
		}
		return parts;
	}
}
