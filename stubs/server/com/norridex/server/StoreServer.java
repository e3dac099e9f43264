// Replacement of the app's own servers (login, catalogue, downloads, orders...): an in-process HTTP
// server on 127.0.0.1:80 and HTTPS server on 127.0.0.1:443 with the same routes (its certificate is
// made by the build in target/tls). stubs/hosts points every host name of the app's URLs here. State
// lives in memory, seeded from seed.txt beside this file; each service class answers its endpoints.
package com.norridex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StoreServer {

	public static final File SEED = new File("stubs/server/com/norridex/server/seed.txt");
	/** The certificate and key for every host of stubs/hosts, made by the build's keytool (pom.xml). */
	public static final File KEY_STORE = new File("target/tls/server.p12");
	private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

	private static StoreServer instance;

	public final Accounts accounts = new Accounts();
	public final MagazineService magazines;
	public final BookService books;
	public final PaymentService payments;
	public final VoucherService vouchers;
	public final PurchaseService purchases;
	private final Map<String, List<Route>> routes = new LinkedHashMap<>();
	private final Map<String, List<String[]>> seed;

	/** Answers a request, or null when the request is not for this route. A path ending in '/' is a prefix. */
	public interface Route {
		Response handle(Request request) throws Exception;
	}

	/** Starts the server once; later calls return the running one. */
	public static synchronized StoreServer start() {
		if (instance == null) {
			try {
				StoreServer server = new StoreServer();
				HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
				http.createContext("/", server::serve);
				http.setExecutor(Executors.newCachedThreadPool());
				http.start();
				HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
				https.createContext("/", server::serve);
				https.setExecutor(Executors.newCachedThreadPool());
				https.start();
				instance = server;
			} catch (IOException | GeneralSecurityException e) {
				throw new IllegalStateException("The server replacement cannot listen on 127.0.0.1:80 and 443", e);
			}
		}
		return instance;
	}

	private static SSLContext sslContext() throws IOException, GeneralSecurityException {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEY_STORE)) {
			keys.load(in, KEY_STORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, KEY_STORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private StoreServer() throws IOException {
		seed = readSeed(SEED);
		AccountService.install(this);
		magazines = new MagazineService(this);
		books = new BookService(this);
		payments = new PaymentService(this);
		vouchers = new VoucherService(this);
		purchases = new PurchaseService(this);
	}

	/** Rows of one section of seed.txt, each split at '|'. */
	public List<String[]> seed(String section) {
		List<String[]> rows = seed.get(section);
		return rows == null ? new ArrayList<String[]>() : rows;
	}

	public void route(String path, Route route) {
		routes.computeIfAbsent(path, k -> new ArrayList<>()).add(route);
	}

	private static Map<String, List<String[]>> readSeed(File file) throws IOException {
		Map<String, List<String[]>> sections = new LinkedHashMap<>();
		List<String[]> current = null;
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]")) {
				current = sections.computeIfAbsent(line.substring(1, line.length() - 1), k -> new ArrayList<>());
			} else if (current != null) {
				current.add(line.split("\\|", -1));
			}
		}
		return sections;
	}

	private void serve(HttpExchange exchange) throws IOException {
		Response response = null;
		try {
			Request request = new Request(exchange);
			List<Route> candidates = routes.get(request.path);
			for (String prefix : routes.keySet()) {
				if (candidates == null && prefix.endsWith("/") && request.path.startsWith(prefix)) {
					candidates = routes.get(prefix);
				}
			}
			if (candidates != null) {
				for (Route route : candidates) {
					response = route.handle(request);
					if (response != null) {
						break;
					}
				}
			}
		} catch (Exception e) {
			response = Response.text(e.toString()).status(500);
		}
		if (response == null) {
			response = Response.text("Not found").status(404);
		}
		exchange.getResponseHeaders().set("Content-Type", response.contentType);
		for (Map.Entry<String, String> header : response.headers.entrySet()) {
			exchange.getResponseHeaders().set(header.getKey(), header.getValue());
		}
		exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(response.body);
		}
	}

	/** One HTTP request: GET query parameters (UTF-8) and POST form fields (UTF-8, as the app sends them). */
	public static final class Request {
		public final String method;
		public final String host;
		public final String path;
		public final Map<String, String> params = new LinkedHashMap<>();
		private final HttpExchange exchange;

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			method = exchange.getRequestMethod();
			String hostHeader = exchange.getRequestHeaders().getFirst("Host");
			host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "");
			path = exchange.getRequestURI().getRawPath();
			parse(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			if ("POST".equals(method)) {
				parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			}
		}

		private void parse(String encoded, Charset charset) {
			if (encoded == null || encoded.isEmpty()) {
				return;
			}
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
				params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
			}
		}

		public String param(String name) {
			String value = params.get(name);
			return value == null ? "" : value;
		}

		public String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		/** The path segments after the given prefix, URL-decoded. */
		public String[] segmentsAfter(String prefix) {
			String rest = path.substring(prefix.length());
			String[] parts = rest.isEmpty() ? new String[0] : rest.split("/");
			for (int i = 0; i < parts.length; i++) {
				parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
			}
			return parts;
		}
	}

	public static final class Response {
		int status = 200;
		final String contentType;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		public Response(String contentType, byte[] body) {
			this.contentType = contentType;
			this.body = body;
		}

		public static Response text(String body) {
			return new Response("text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
		}

		public static Response json(String body) {
			return new Response("application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
		}

		public static Response xml(String body) {
			return new Response("text/xml; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
		}

		public static Response html(String body) {
			return new Response("text/html; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
		}

		public Response status(int code) {
			status = code;
			return this;
		}

		public Response header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}
}
