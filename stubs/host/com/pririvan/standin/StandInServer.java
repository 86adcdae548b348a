package com.pririvan.standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the game's and the ad networks' servers (promo.example, adnetwork.example,
 * inneractive.example, adserver.example). Every request is answered with the file whose path
 * under the root folder equals the request's path; host and query are ignored. The JVM reaches
 * it through http.proxyHost/http.proxyPort (see useAsProxy), so the .example addresses work.
 */
public class StandInServer {
	private final File mRoot;
	private HttpServer mServer;

	public StandInServer(File root) {
		mRoot = root;
	}

	/** Binds 127.0.0.1 on a free port and returns the port. */
	public int start() throws IOException {
		return iStart(0);
	}

	private int iStart(int iPort) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
		mServer.createContext("/", this::vHandle);
		mServer.start();
		return mServer.getAddress().getPort();
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	/** Sends the JVM's plain http traffic through the stand-in (127.* and localhost still go direct). */
	public static void useAsProxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	private void vHandle(HttpExchange ex) throws IOException {
		try (ex) {
			String sMethod = ex.getRequestMethod();
			URI uri = ex.getRequestURI();
			// A proxy client asks for the absolute URL; a direct one for the path only
			String sAddress = uri.isAbsolute() ? uri.toString()
					: "http://" + ex.getRequestHeaders().getFirst("Host") + uri;
			String sBody = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println(sMethod + " " + sAddress
					+ ("POST".equals(sMethod) ? " " + sBody.replaceAll("[\r\n]+", " ") : ""));
			if (!"GET".equals(sMethod) && !"POST".equals(sMethod)) {
				ex.sendResponseHeaders(405, -1);
				return;
			}
			File f = new File(mRoot, uri.getPath() == null ? "" : uri.getPath());
			if (f.isDirectory()) {
				f = new File(f, "index");
			}
			if (!f.isFile()) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] data = Files.readAllBytes(f.toPath());
			ex.getResponseHeaders().set("Content-Type", sContentType(f.getName()));
			ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
			if (data.length > 0) {
				try (OutputStream os = ex.getResponseBody()) {
					os.write(data);
				}
			}
		}
	}

	private static String sContentType(String sName) {
		if (sName.endsWith(".png")) return "image/png";
		if (sName.endsWith(".json")) return "application/json";
		if (sName.endsWith(".xml")) return "text/xml";
		if (sName.endsWith(".html")) return "text/html";
		if (sName.endsWith(".mp4")) return "video/mp4";
		return "text/plain";
	}

	/** Serves args[0] (default stubs/server/files) on args[1] (default a free port) until killed. */
	public static void main(String[] args) throws IOException {
		File root = new File(args.length > 0 ? args[0] : "stubs/server/files");
		int iPort = new StandInServer(root).iStart(args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("StandInServer serving " + root + " on 127.0.0.1:" + iPort);
	}
}
