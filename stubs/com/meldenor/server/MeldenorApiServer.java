/*
 * Stand-in for the Meldenor API server, which can't be had here: serves the endpoints the app's API classes call,
 * from the content in stubs/data/, with users, cookie sessions and submitted answers kept in memory.
 */
package com.meldenor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Every request gets a JSON reply, except images, and the exchange is always closed. Only /images/
 * and the four paths checked before the session lookup work without the session cookie.
 */
public class MeldenorApiServer {

	/**
	 * progress holds the epoch second of the latest submitted answer, and stays 0 until one
	 * arrives.
	 */
	static class User {
		String password;
		int progress;
		/**
		 * Keyed by question id, so a resubmitted answer replaces the earlier one.
		 */
		Map<String, JsonNode> answers = new ConcurrentHashMap<String, JsonNode>();
	}

	private final ObjectMapper mapper = new ObjectMapper();
	private HttpServer server;
	private String url;
	/* one colour per image name, so that images side by side differ (none red like the NEW banner or dark like the header) */
	private static final int[] COLOURS = { 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFF00ACC1, 0xFFFDD835, 0xFFEC407A, 0xFF6D4C41, 0xFFC0CA33,
			0xFF1E88E5, 0xFF5C6BC0 };
	private JsonNode categories, ribbons, bundles, hot;
	private final Map<String, JsonNode> topics = new TreeMap<String, JsonNode>();
	private final Map<String, Set<String>> subtrees = new HashMap<String, Set<String>>();
	private final Map<String, User> users = new ConcurrentHashMap<String, User>();
	private final Map<String, User> sessions = new ConcurrentHashMap<String, User>();

	public static MeldenorApiServer start() throws IOException {
		MeldenorApiServer s = new MeldenorApiServer();
		// Port 0 lets the system choose a free port. The URL is built from the port actually
		// bound, and it must be set before load() so that {server} in the data can be replaced.
		s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.url = "http://127.0.0.1:" + s.server.getAddress().getPort() + "/";
		s.load();
		s.server.createContext("/", s::handle);
		s.server.start();
		return s;
	}

	public String getUrl() {
		return url;
	}

	public void stop() {
		server.stop(0);
	}

	/** The latest answer the user submitted for each question id (result objects as the app posts them), or null for an unknown user. */
	public Map<String, JsonNode> getAnswers(String username) {
		User u = users.get(username);
		return u == null ? null : u.answers;
	}

	private JsonNode read(File f) throws IOException {
		// Every {server} in a data file becomes this server's URL, so links in the content point
		// back here.
		return mapper.readTree(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{server}", url));
	}

	private void load() throws IOException {
		// A missing folder makes listFiles return null, which throws here. A repeated topic id
		// keeps the file read last.
		for (File f : new File("stubs/data/topics").listFiles()) {
			JsonNode t = read(f);
			topics.put(t.get("topic").get("id").getTextValue(), t);
		}
		categories = read(new File("stubs/data/categories.json")).get("categories");
		// This must run after the topics are loaded, because index counts them.
		for (JsonNode c : categories) index(c);
		ribbons = read(new File("stubs/data/ribbons.json")).get("ribbons");
		bundles = read(new File("stubs/data/bundles.json"));
		hot = read(new File("stubs/data/hot.json")).get("topics");
	}

	/* a 48x48 PNG of one solid colour, picked by the image's path */
	private static byte[] png(String path) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
		int[] pixels = new int[48 * 48];
		// floorMod keeps the index within 0 to 9 even for a negative hashCode, and the same path
		// always gets the same colour.
		Arrays.fill(pixels, COLOURS[Math.floorMod(path.hashCode(), COLOURS.length)]);
		img.setRGB(0, 0, 48, 48, pixels, 0, 48);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/* fills in number_of_topics of a category and records the ids of its subtree */
	private Set<String> index(JsonNode c) {
		// Children are indexed first, so the set holds this category and all its descendants. For
		// example, a parent with no topics of its own and children with 3 and 2 topics gets 5.
		// Every category needs a categories array, even an empty one.
		Set<String> ids = new HashSet<String>();
		ids.add(c.get("id").getTextValue());
		for (JsonNode sub : c.get("categories")) ids.addAll(index(sub));
		((ObjectNode) c).put("number_of_topics", inCategories(ids).size());
		subtrees.put(c.get("id").getTextValue(), ids);
		return ids;
	}

	private List<JsonNode> inCategories(Set<String> ids) {
		List<JsonNode> l = new ArrayList<JsonNode>();
		// Topics come out ordered by id, since topics is a TreeMap.
		for (JsonNode t : topics.values()) if (ids.contains(t.get("category").getTextValue())) l.add(t);
		return l;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.startsWith("/images/")) {
				byte[] png = png(path);
				ex.getResponseHeaders().set("Content-Type", "image/png");
				ex.sendResponseHeaders(200, png.length);
				ex.getResponseBody().write(png);
			} else if (path.equals("/misc/@android")) send(ex, 200, obj("success", true, "market_id", "com.meldenor.a.viewer"));
			else if (path.equals("/users/")) register(ex, mapper.readTree(body));
			else if (path.equals("/sessions/@me")) login(ex, mapper.readTree(body));
			else if (path.equals("/sessions/@me/@facebook")) send(ex, 200, error("Facebook sign-in is not available"));
			else {
				// With no session cookie the lookup misses and the reply is 401.
				User user = sessions.get(cookie(ex));
				if (user == null) send(ex, 401, error("Not signed in"));
				else if (path.equals("/purchases/@me/@content")) send(ex, 200, error("Purchases can't be verified"));
				else if (path.equals("/categories/@me")) send(ex, 200, obj("success", true, "categories", categories));
				else if (path.equals("/ribbons/@me")) send(ex, 200, obj("success", true, "number_of_topics", topics.size(), "ribbons", ribbons));
				else if (path.equals("/topics/@me") || path.equals("/topics/@me/@individual")) topics(ex, user, query(ex), body);
				else if (path.equals("/topics/@me/@hot")) {
					List<JsonNode> l = new ArrayList<JsonNode>();
					// Every id in hot.json must name a loaded topic, otherwise rows fails and the
					// reply is 500.
					for (JsonNode id : hot) l.add(topics.get(id.getTextValue()));
					send(ex, 200, rows(l));
				} else if (path.startsWith("/topics/@me/@category/")) {
					// 22 is the length of the prefix. An unknown category gives an empty list, not
					// 404.
					Set<String> ids = subtrees.get(path.substring(22));
					send(ex, 200, rows(ids == null ? new ArrayList<JsonNode>() : inCategories(ids)));
				} else if (path.startsWith("/topics/@me/@search/")) {
					// 20 is the prefix length. The raw path is decoded here, so + also becomes a
					// space. Matching ignores case, and an empty word matches every topic.
					String word = URLDecoder.decode(ex.getRequestURI().getRawPath().substring(20), "UTF-8").toLowerCase();
					List<JsonNode> l = new ArrayList<JsonNode>();
					for (JsonNode t : topics.values()) if ((t.get("topic").get("name").getTextValue() + " " + t.get("topic").get("desc").getTextValue()).toLowerCase().contains(word)) l.add(t);
					send(ex, 200, rows(l));
				} else if (path.startsWith("/bundles/@me/") && bundles.has(path.substring(13))) {
					ObjectNode bundle = obj("success", true);
					bundle.putAll((ObjectNode) bundles.get(path.substring(13)));
					send(ex, 200, bundle);
				} else send(ex, 404, error("Not found"));
			}
		} catch (Exception e) {
			// Any failure, bad JSON included, becomes a 500 carrying the exception text.
			send(ex, 500, error(String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	private void register(HttpExchange ex, JsonNode req) throws IOException {
		// Refusals here use status 200, with success set to false. A request without a username
		// gives null, which the map rejects, so the reply is 500.
		String name = req.path("username").getTextValue();
		if (users.containsKey(name)) {
			send(ex, 200, error("The username " + name + " is already taken"));
			return;
		}
		User u = new User();
		u.password = req.path("password").getTextValue();
		users.put(name, u);
		open(ex, u);
	}

	private void login(HttpExchange ex, JsonNode req) throws IOException {
		User u = users.get(req.path("username").getTextValue());
		if (u == null) send(ex, 200, error("Unknown username"));
		else if (!u.password.equals(req.path("password").getTextValue())) send(ex, 200, error("Wrong password"));
		else open(ex, u);
	}

	private void open(HttpExchange ex, User u) throws IOException {
		// Each sign-in opens a new session. Earlier sessions stay valid, because nothing removes
		// them.
		String sid = UUID.randomUUID().toString();
		sessions.put(sid, u);
		ex.getResponseHeaders().add("Set-Cookie", "meldenor_session=" + sid + "; Path=/");
		send(ex, 200, obj("success", true));
	}

	/* stores the submitted answers, then returns the topics asked for by request_topics, topic_id or last_modified */
	private void topics(HttpExchange ex, User user, Map<String, String> q, String body) throws IOException {
		// An empty body counts as an empty request.
		JsonNode req = body.trim().isEmpty() ? mapper.createObjectNode() : mapper.readTree(body);
		// Answers are stored before topics are chosen, and progress changes only when at least one
		// result arrives.
		for (JsonNode t : req.path("topics")) for (JsonNode r : t.path("result")) {
			user.answers.put(r.get("question_id").getTextValue(), r);
			user.progress = (int) (System.currentTimeMillis() / 1000);
		}
		// A missing last_modified means 0. A value that is not a number gives 500.
		int since = q.containsKey("last_modified") ? Integer.parseInt(q.get("last_modified")) : 0;
		List<JsonNode> l = new ArrayList<JsonNode>();
		// request_topics takes precedence over topic_id, which takes precedence over
		// last_modified. A requested topic is returned only if it is newer than the client's copy.
		if (req.has("request_topics")) {
			for (JsonNode r : req.get("request_topics")) {
				JsonNode t = topics.get(r.get("topic_id").getTextValue());
				if (t != null && t.get("topic").get("last_modified").getIntValue() > r.get("last_modified").getIntValue()) l.add(t);
			}
		} else if (q.containsKey("topic_id")) {
			// Unknown ids are skipped, and a repeated id comes back twice.
			for (String id : q.get("topic_id").split(",")) if (topics.containsKey(id)) l.add(topics.get(id));
		} else for (JsonNode t : topics.values()) if (t.get("topic").get("last_modified").getIntValue() > since) l.add(t);
		ObjectNode res = obj("success", true);
		ArrayNode ts = res.putArray("topics"), next = res.putArray("next_topics");
		// This starts at since, so the reply never goes below it. For example, since 500 with
		// topics at 300 and 700 gives 700, and with no topics it gives 500.
		int lastModified = since;
		for (JsonNode t : l) {
			ts.add(t.get("topic"));
			lastModified = Math.max(lastModified, t.get("topic").get("last_modified").getIntValue());
			ObjectNode n = next.addObject();
			n.put("topic_id", t.get("topic").get("id"));
			ArrayNode nextIds = n.putArray("next");
			for (JsonNode id : t.get("next")) nextIds.addObject().put("topic_id", id);
		}
		res.put("last_modified", lastModified);
		res.put("last_modified_progress", user.progress);
		send(ex, 200, res);
	}

	private ObjectNode rows(List<JsonNode> l) {
		ObjectNode res = obj("success", true);
		ArrayNode topicRows = res.putArray("topics");
		for (JsonNode t : l) {
			JsonNode topic = t.get("topic");
			ObjectNode r = topicRows.addObject();
			for (String k : new String[] { "id", "name", "desc", "url_icon" }) r.put(k, topic.get(k));
			r.put("number_of_users", t.get("number_of_users"));
			r.put("rate", t.get("rate"));
			// Priority questions plus regular ones, e.g. 2 + 8 gives 10.
			r.put("number_of_questions", topic.get("priority").get("questions").size() + topic.get("questions").size());
		}
		return res;
	}

	private String cookie(HttpExchange ex) {
		String c = ex.getRequestHeaders().getFirst("Cookie");
		// The first meldenor_session wins, and 17 is the length of that prefix.
		if (c != null) for (String kv : c.split(";\\s*")) if (kv.startsWith("meldenor_session=")) return kv.substring(17);
		return "";
	}

	private Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String s = ex.getRequestURI().getRawQuery();
		// A pair without = maps the name to itself, e.g. a&b=2 gives a to a and b to 2. A repeated
		// name keeps its last value.
		if (s != null) for (String kv : s.split("&")) q.put(URLDecoder.decode(kv.split("=", 2)[0], "UTF-8"), URLDecoder.decode(kv.split("=", 2)[kv.contains("=") ? 1 : 0], "UTF-8"));
		return q;
	}

	private ObjectNode obj(Object... kv) {
		ObjectNode o = mapper.createObjectNode();
		// Arguments alternate key and value, and an odd count throws.
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], mapper.valueToTree(kv[i + 1]));
		return o;
	}

	private ObjectNode error(String message) {
		return obj("success", false, "error", message);
	}

	private void send(HttpExchange ex, int code, JsonNode json) throws IOException {
		byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		// The length is declared up front, so exactly these bytes must follow.
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
	}
}
