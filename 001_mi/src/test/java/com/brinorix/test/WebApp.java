package com.brinorix.test;

import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application of src/main/webapp, started once per JVM on 127.0.0.1 and a free port with
 * its repository in an in-memory database, and an HTTP client that keeps one cookie session.
 */
public class WebApp {

	public static final Properties SETTINGS = new Properties();

	private static Server server;
	private static int port;

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		try (InputStream in = Files.newInputStream(Paths.get("src/main/webapp/WEB-INF/repository.properties"))) {
			SETTINGS.load(in);
		}
		System.setProperty("repository.url", "jdbc:hsqldb:mem:mitest");
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext context = new WebAppContext("src/main/webapp", "/");
		context.setParentLoaderPriority(true);
		context.setThrowUnavailableOnStartupException(true);
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/(struts|jstl)[^/]*\\.jar$");
		context.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
		server.setHandler(context);
		server.start();
		port = connector.getLocalPort();
	}

	/** An HTTP client with its own cookie session; it follows redirects. */
	public static class Client {
		private final CookieManager cookies = new CookieManager();
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(cookies)
				.followRedirects(HttpClient.Redirect.NORMAL).build();
		public int status;
		public String body;
		/** The body's bytes, the path (and query) of the last response after redirects, its content type. */
		public byte[] bytes;
		public String path;
		public String contentType;
		/** The Content-Disposition header of the last response. */
		public String disposition;

		public Client() throws Exception {
			start();
		}

		public String get(String path) throws Exception {
			return send(HttpRequest.newBuilder(uri(path)).GET());
		}

		/** The id of the client's session on the server (the session cookie without a node suffix). */
		public String sessionId() {
			for (java.net.HttpCookie cookie : cookies.getCookieStore().getCookies())
				if ("JSESSIONID".equals(cookie.getName()))
					return cookie.getValue().replaceAll("\\..*$", "");
			return null;
		}

		/** The client's session on the server, with the attributes the actions left in it. */
		public javax.servlet.http.HttpSession session() {
			return ((WebAppContext) server.getHandler()).getSessionHandler().getSession(sessionId());
		}

		/** Posts the form fields name1, value1, name2, value2, ... */
		public String post(String path, String... fields) throws Exception {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < fields.length; i += 2)
				sb.append(i > 0 ? "&" : "").append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(sb.toString())));
		}

		/** Posts a multipart form: the file (field name, file name, bytes), then name1, value1, ... */
		public String upload(String path, String fileField, String fileName, byte[] file, String... fields) throws Exception {
			String boundary = "----mitest" + System.nanoTime();
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			for (int i = 0; i < fields.length; i += 2)
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
						+ fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
					+ fileName + "\"\r\nContent-Type: " + java.net.URLConnection.guessContentTypeFromName(fileName) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(file);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
					.POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray())));
		}

		/** Logs on as the administrator of repository.properties, as the logon page does. */
		public String logonAsAdmin() throws Exception {
			return post("/Logon.i4", "email", SETTINGS.getProperty("admin.logon"), "password",
					SETTINGS.getProperty("admin.password"), "clientReferenceId", "");
		}

		private String send(HttpRequest.Builder request) throws Exception {
			HttpResponse<byte[]> response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			status = response.statusCode();
			bytes = response.body();
			body = new String(bytes, StandardCharsets.UTF_8);
			path = response.uri().getRawPath() + (response.uri().getRawQuery() != null ? "?" + response.uri().getRawQuery() : "");
			contentType = response.headers().firstValue("Content-Type").orElse(null);
			disposition = response.headers().firstValue("Content-Disposition").orElse(null);
			return body;
		}
	}

	/** The transaction token of a page (the hidden field of its form, or a link's parameter). */
	public static String token(String page) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(
				"org\\.apache\\.struts\\.taglib\\.html\\.TOKEN(?:\" value=|=)\"?([0-9a-fA-F]+)").matcher(page);
		return m.find() ? m.group(1) : null;
	}

	public static URI uri(String path) {
		return URI.create("http://127.0.0.1:" + port + path);
	}

	public static int port() throws Exception {
		start();
		return port;
	}
}
