/*
 * Stand-in for the scale web service: sync, guest upload, guest access and update file, served
 * from a data folder with the JDK's HTTP server on this machine only. Start:
 * PensoWebServiceStub PORT FOLDER.
 */
package net.alrevio.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers the requests of the program from its data folder:
 * <ul>
 * <li>{@code scales.properties}: one {@code SCALEID = PIN} a line (id upper-case);</li>
 * <li>{@code SCALEID.txt}: the scale's reports, SMS frames and JSON objects, one a line;</li>
 * <li>{@code SCALEID.access.xml}: its guest access record, written by enable, deleted by
 * disable;</li>
 * <li>{@code CODE.xml.gz}: the owner's last upload for guest code CODE;</li>
 * <li>{@code update.xml}: the update file, when present.</li>
 * </ul>
 * A pin is checked against the scale id (both case-insensitive); a wrong one gives 403.
 */
public class PensoWebServiceStub implements HttpHandler {

	private static final Pattern CODE = Pattern.compile("<code>\\s*([0-9]+)\\s*</code>");
	private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	private final File dir;

	public PensoWebServiceStub(File dir) {
		this.dir = dir;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	/**
	 * Listens on the loopback address at the port and serves the folder until stopped.
	 */
	public static HttpServer start(int port, File dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new PensoWebServiceStub(dir));
		server.start();
		LoggerFactory.getLogger(PensoWebServiceStub.class).info("serving {} on port {}", dir.getAbsolutePath(), port);
		return server;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Logger logger = LoggerFactory.getLogger(getClass());
		String path = ex.getRequestURI().getPath();
		logger.info("{} {}", ex.getRequestMethod(), path);
		try {
			Map<String, String> p = "POST".equals(ex.getRequestMethod()) ? form(ex) : query(ex);
			String id = p.getOrDefault("id", "").toUpperCase();
			File access = new File(dir, id + ".access.xml");
			if (path.equals("/update.xml")) {
				send(ex, new File(dir, "update.xml"), "application/xml");
			} else if (path.equals("/sync") && !p.getOrDefault("guest", "").isEmpty()) {
				String code = p.get("guest");
				if (!code.matches("[0-9]+")) {
					send(ex, 404, null, new byte[0]);
				} else if (p.getOrDefault("type", "").equals("sms")) {
					String scale = scaleOf(code);
					send(ex, scale == null ? null : smsOnly(new File(dir, scale + ".txt")), "text/plain");
				} else {
					send(ex, new File(dir, code + ".xml.gz"), "application/x-gzip");
				}
			} else if (!allowed(id, p.get("pin"))) {
				send(ex, 403, null, new byte[0]);
			} else if (path.equals("/sync")) {
				send(ex, new File(dir, id + ".txt"), "text/plain");
			} else if (path.equals("/upload") && p.containsKey("code") && p.get("code").equals(codeOf(access))) {
				Files.write(new File(dir, p.get("code") + ".xml.gz").toPath(), p.get("content").getBytes(StandardCharsets.ISO_8859_1));
				send(ex, 200, "text/plain", "OK".getBytes());
			} else if (path.equals("/guestaccess")) {
				send(ex, access, "application/xml");
			} else if (path.equals("/guestaccess/enable")) {
				Files.write(access.toPath(), p.get("content").getBytes(StandardCharsets.ISO_8859_1));
				send(ex, 200, "text/plain", "OK".getBytes());
			} else if (path.equals("/guestaccess/disable") && access.isFile()) {
				new File(dir, codeOf(access) + ".xml.gz").delete();
				access.delete();
				send(ex, 200, "text/plain", "OK".getBytes());
			} else {
				send(ex, 404, null, new byte[0]);
			}
		} catch (Exception e) {
			logger.error("request failed: ", e);
			send(ex, 500, null, new byte[0]);
		} finally {
			ex.close();
		}
	}

	private boolean allowed(String id, String pin) throws IOException {
		Properties scales = new Properties();
		File f = new File(dir, "scales.properties");
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				scales.load(in);
			}
		}
		String stored = scales.getProperty(id);
		return stored != null && stored.equalsIgnoreCase(pin);
	}

	/**
	 * The guest code stored in the access record, or null.
	 */
	private static String codeOf(File access) throws IOException {
		if (!access.isFile()) {
			return null;
		}
		Matcher m = CODE.matcher(new String(Files.readAllBytes(access.toPath()), StandardCharsets.UTF_8));
		return m.find() ? m.group(1) : null;
	}

	/**
	 * The scale id whose access record holds the guest code, or null.
	 */
	private String scaleOf(String code) throws IOException {
		for (File f : dir.listFiles()) {
			if (f.getName().endsWith(".access.xml") && code.equals(codeOf(f))) {
				return f.getName().substring(0, f.getName().indexOf('.'));
			}
		}
		return null;
	}

	/**
	 * The SMS frames of a report file (its lines without JSON objects), or null without the file.
	 */
	private static byte[] smsOnly(File reports) throws IOException {
		if (!reports.isFile()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String line : Files.readAllLines(reports.toPath(), StandardCharsets.ISO_8859_1)) {
			if (!line.contains("{")) {
				sb.append(line).append('\n');
			}
		}
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static void send(HttpExchange ex, File f, String type) throws IOException {
		send(ex, f.isFile() ? Files.readAllBytes(f.toPath()) : null, type);
	}

	/**
	 * 200 with the bytes, or 404 when there are none.
	 */
	private static void send(HttpExchange ex, byte[] body, String type) throws IOException {
		if (body == null) {
			send(ex, 404, null, new byte[0]);
		} else {
			send(ex, 200, type, body);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) {
					q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
							URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	/**
	 * The parts of a multipart/form-data body by name; values keep their bytes as ISO-8859-1
	 * characters.
	 */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (type != null && type.contains("boundary=")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
			for (String part : body.split(Pattern.quote(boundary))) {
				int head = part.indexOf("\r\n\r\n");
				Matcher name = NAME.matcher(part);
				if (head >= 0 && name.find() && name.start() < head && part.endsWith("\r\n")) {
					form.put(name.group(1), part.substring(head + 4, part.length() - 2));
				}
			}
		}
		return form;
	}
}
