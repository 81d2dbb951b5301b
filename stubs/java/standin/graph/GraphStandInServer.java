/*
 * Requests under /v1.0/users/ are split into path segments in handle, which maps mail folders to
 * directories and message ids to .eml files found in any folder of the user, and answers through
 * send or sendError before closing each exchange.
 */
package standin.graph;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.commons.mail.util.MimeMessageParser;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the Microsoft Graph mail API, serving a mailbox folder on a loopback port. The
 * mailbox is <root>/<user>/<mail folder id>/<message id>.eml; a file <message id>.read beside it
 * marks the message as read. Messages are listed in the order of their file names. It serves:
 * GET mailFolders/{id}; GET mailFolders/{id}/messages with $top, $skip, the unread $filter
 * ("isRead eq false") and an @odata.nextLink; GET messages/{id}/$value; POST messages/{id}/move;
 * PATCH messages/{id} (isRead); DELETE messages/{id}. Start: GraphStandInServer <root> [port];
 * the base URL for EcoMailHelper.GRAPH_URL_PROPERTY is printed to standard error.
 */
public class GraphStandInServer implements AutoCloseable {

	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final String BASE_PATH = "/v1.0";

	private final File root;
	private final HttpServer server;

	public GraphStandInServer(File root, int port) throws IOException {
		this.root = root;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(BASE_PATH + "/users/", this::handle);
		server.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		GraphStandInServer s = new GraphStandInServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.err.println("Graph stand-in listening at " + s.getBaseUrl());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8).substring(BASE_PATH.length() + 1);
			String[] p = path.split("/");
			// p: users, {user}, mailFolders|messages, {id}, [messages|$value|move]
			File user = new File(root, p[1]);
			String method = ex.getRequestMethod();
			if (p.length >= 4 && "mailFolders".equals(p[2])) {
				File folder = new File(user, p[3]);
				if (!folder.isDirectory()) {
					sendError(ex, 404, "ErrorItemNotFound", "The mail folder does not exist.");
				} else if (p.length == 4) {
					Map<String, Object> json = new LinkedHashMap<>();
					json.put("id", p[3]);
					// The display name here is just the folder id, whereas Graph returns a
					// folder's own display name apart from its id.
					json.put("displayName", p[3]);
					send(ex, 200, json);
				} else {
					listMessages(ex, folder);
				}
				return;
			}
			File eml = p.length >= 4 && "messages".equals(p[2]) ? findMessage(user, p[3]) : null;
			if (eml == null) {
				sendError(ex, 404, "ErrorItemNotFound", "The item does not exist.");
			} else if (p.length == 5 && "$value".equals(p[4]) && "GET".equals(method)) {
				ex.sendResponseHeaders(200, eml.length());
				try (OutputStream os = ex.getResponseBody(); InputStream is = new FileInputStream(eml)) {
					is.transferTo(os);
				}
			} else if (p.length == 5 && "move".equals(p[4]) && "POST".equals(method)) {
				File target = new File(user, String.valueOf(readBody(ex).get("destinationId")));
				if (!target.isDirectory()) {
					sendError(ex, 404, "ErrorItemNotFound", "The destination folder does not exist.");
					return;
				}
				File read = readMarker(eml);
				File moved = new File(target, eml.getName());
				Files.move(eml.toPath(), moved.toPath(), StandardCopyOption.REPLACE_EXISTING);
				if (read.exists()) {
					Files.move(read.toPath(), readMarker(moved).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				send(ex, 201, message(moved));
			} else if (p.length == 4 && "PATCH".equals(method)) {
				Object isRead = readBody(ex).get("isRead");
				if (Boolean.TRUE.equals(isRead)) {
					readMarker(eml).createNewFile();
				} else if (Boolean.FALSE.equals(isRead)) {
					Files.deleteIfExists(readMarker(eml).toPath());
				}
				send(ex, 200, message(eml));
			} else if (p.length == 4 && "DELETE".equals(method)) {
				Files.deleteIfExists(readMarker(eml).toPath());
				Files.delete(eml.toPath());
				ex.sendResponseHeaders(204, -1);
			} else {
				sendError(ex, 400, "BadRequest", "Not served by the stand-in.");
			}
		} catch (Exception e) {
			sendError(ex, 500, "InternalServerError", String.valueOf(e.getMessage()));
		} finally {
			ex.close();
		}
	}

	private void listMessages(HttpExchange ex, File folder) throws Exception {
		Map<String, String> query = new LinkedHashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			String[] pair = kv.split("=", 2);
			query.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
		}
		// Only the text "isread eq false" is recognised, so any other $filter is ignored and every
		// message is listed, whereas Graph evaluates the whole filter expression.
		boolean unreadOnly = query.getOrDefault("$filter", "").toLowerCase().contains("isread eq false");
		int top = Integer.parseInt(query.getOrDefault("$top", "10"));
		int skip = Integer.parseInt(query.getOrDefault("$skip", "0"));

		File[] files = folder.listFiles((d, n) -> n.endsWith(".eml"));
		Arrays.sort(files);
		List<File> matching = new ArrayList<>();
		for (File f : files) {
			if (!unreadOnly || !readMarker(f).exists()) {
				matching.add(f);
			}
		}
		List<Object> value = new ArrayList<>();
		for (File f : matching.subList(Math.min(skip, matching.size()), Math.min(skip + top, matching.size()))) {
			value.add(message(f));
		}
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("value", value);
		if (skip + top < matching.size()) {
			query.put("$skip", String.valueOf(skip + top));
			StringBuilder next = new StringBuilder("http://127.0.0.1:" + server.getAddress().getPort() + ex.getRequestURI().getRawPath() + "?");
			for (Map.Entry<String, String> e : query.entrySet()) {
				next.append(e.getKey()).append('=').append(java.net.URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).append('&');
			}
			json.put("@odata.nextLink", next.substring(0, next.length() - 1));
		}
		send(ex, 200, json);
	}

	private Map<String, Object> message(File eml) throws Exception {
		MimeMessage mime;
		try (InputStream is = new FileInputStream(eml)) {
			mime = new MimeMessage((Session) null, is);
		}
		MimeMessageParser parser = new MimeMessageParser(mime).parse();
		// The message carries only these five properties, whereas Graph's message resource returns
		// many more by default, such as sender, received time and body.
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", eml.getName().replaceAll("\\.eml$", ""));
		json.put("subject", mime.getSubject());
		json.put("isRead", readMarker(eml).exists());
		json.put("hasAttachments", parser.hasAttachments());
		json.put("internetMessageId", mime.getMessageID());
		return json;
	}

	private static File findMessage(File user, String id) {
		File[] folders = user.listFiles(File::isDirectory);
		for (File folder : folders == null ? new File[0] : folders) {
			File eml = new File(folder, id + ".eml");
			if (eml.isFile()) {
				return eml;
			}
		}
		return null;
	}

	private static File readMarker(File eml) {
		return new File(eml.getParentFile(), eml.getName().replaceAll("\\.eml$", ".read"));
	}

	/**
	 * Property names are matched ignoring case, as Graph does ("DestinationId").
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> readBody(HttpExchange ex) throws IOException {
		Map<String, Object> body = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		try (InputStream is = ex.getRequestBody()) {
			body.putAll(MAPPER.readValue(is, Map.class));
		}
		return body;
	}

	private static void sendError(HttpExchange ex, int status, String code, String message) throws IOException {
		Map<String, Object> error = new LinkedHashMap<>();
		error.put("code", code);
		error.put("message", message);
		send(ex, status, Map.of("error", error));
	}

	private static void send(HttpExchange ex, int status, Object json) throws IOException {
		byte[] body = MAPPER.writeValueAsBytes(json);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
