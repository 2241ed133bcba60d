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
		private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager())
				.followRedirects(HttpClient.Redirect.NORMAL).build();
		public int status;
		public String body;

		public Client() throws Exception {
			start();
		}

		public String get(String path) throws Exception {
			return send(HttpRequest.newBuilder(uri(path)).GET());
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

		/** Logs on as the administrator of repository.properties, as the logon page does. */
		public String logonAsAdmin() throws Exception {
			return post("/Logon.i4", "email", SETTINGS.getProperty("admin.logon"), "password",
					SETTINGS.getProperty("admin.password"), "clientReferenceId", "");
		}

		private String send(HttpRequest.Builder request) throws Exception {
			HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			status = response.statusCode();
			body = response.body();
			return body;
		}
	}

	public static URI uri(String path) {
		return URI.create("http://127.0.0.1:" + port + path);
	}

	public static int port() throws Exception {
		start();
		return port;
	}
}
