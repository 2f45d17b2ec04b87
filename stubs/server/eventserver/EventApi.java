// Stands in for the app's event server in tests (a test fixture, not product code): the
// /api/v1 endpoints over an in-memory store that reset() fills from
// seed.json, plus the uploaded and seeded files. Answers are {"code","message","entity"} with
// the HTTP status equal to code; the verb is the "_method" parameter.
package eventserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

final class EventApi implements HttpHandler {

	private static final String SEED = "stubs/server/eventserver/seed.json";
	/** The calls that need no session; every other call answers 401 without one. */
	private static final Set<String> PUBLIC = Set.of("GET app/{id}", "POST auth/login", "POST user",
			"POST user/get_user_id_email", "POST user/send_password_reset_email");

	/** An error answer: its code is the HTTP status. */
	private static final class Fail extends RuntimeException {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One request parameter: text, or an uploaded file (file name and bytes). */
	private record Part(String name, String value, String file, byte[] data) {
	}

	private JSONObject app, userDefaults;
	private final Map<String, List<JSONObject>> tables = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, Integer> sessions = new HashMap<>();
	private int uploads;

	// the request being answered (requests are answered one at a time)
	private List<Part> parts;
	private String token;
	private HttpExchange exchange;

	EventApi() {
		hook(new Object[]{"reset"});
	}

	synchronized Object hook(Object[] a) {
		try {
			switch ((String) a[0]) {
				case "reset":
					reset();
					return null;
				case "login":
					JSONObject u = one("users", "email", (String) a[1]);
					return u == null ? null : open(u);
				case "set":
					("app".equals(a[1]) ? app : find((String) a[1], (Integer) a[2])).put((String) a[3], a[4]);
					return null;
				default:
					JSONObject row = "app".equals(a[1]) ? app : byId((String) a[1], (Integer) a[2]);
					return row == null ? null : row.toString();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void reset() throws Exception {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), UTF_8));
		tables.clear();
		files.clear();
		sessions.clear();
		uploads = 0;
		app = seed.getJSONObject("app");
		userDefaults = seed.getJSONObject("user_defaults");
		for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
			String name = it.next();
			JSONArray rows = seed.optJSONArray(name);
			for (int i = 0; rows != null && i < rows.length(); i++) {
				t(name).add(rows.getJSONObject(i));
			}
		}
		for (JSONObject u : t("users")) {
			for (Iterator<String> it = userDefaults.keys(); it.hasNext(); ) {
				String key = it.next();
				if (!u.has(key)) u.put(key, userDefaults.get(key));
			}
		}
		JSONObject images = seed.getJSONObject("images");
		for (Iterator<String> it = images.keys(); it.hasNext(); ) {
			String path = it.next();
			BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.decode(images.getString(path)).getRGB();
			for (int i = 0; i < 64 * 64; i++) img.setRGB(i % 64, i / 64, rgb);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, path.endsWith(".jpg") ? "jpg" : "png", out);
			files.put(path, out.toByteArray());
		}
		JSONObject texts = seed.getJSONObject("files");
		for (Iterator<String> it = texts.keys(); it.hasNext(); ) {
			String path = it.next();
			files.put(path, texts.getString(path).getBytes(UTF_8));
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String message = "OK", type = "application/json; charset=utf-8";
		Object entity = null;
		byte[] body = null;
		try {
			String path = ex.getRequestURI().getRawPath();
			List<Part> ps = parse(ex);
			synchronized (this) {
				if (path.startsWith("/api/v1/")) {
					parts = ps;
					exchange = ex;
					String verb = p("_method");
					entity = route(verb == null ? ex.getRequestMethod() : verb.toUpperCase(), path.substring(8).split("/"));
				} else if ((body = files.get(path)) == null) {
					throw new Fail(404, "no such file");
				} else {
					type = path.endsWith(".png") ? "image/png" : path.endsWith(".jpg") ? "image/jpeg"
							: path.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
				}
			}
		} catch (Fail f) {
			code = f.code;
			message = f.getMessage();
		} catch (Exception e) {
			code = 500;
			message = String.valueOf(e);
		}
		try {
			if (body == null) {
				type = "application/json; charset=utf-8";
				body = new JSONObject().put("code", code).put("message", message)
						.put("entity", entity == null ? JSONObject.NULL : entity).toString().getBytes(UTF_8);
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	private Object route(String verb, String[] s) throws Exception {
		String id = s.length > 1 ? s[1] : null;
		int n = id != null && id.matches("\\d+") ? Integer.parseInt(id) : -1;
		String key = verb + " " + s[0] + (id == null ? "" : n >= 0 ? "/{id}" : "/" + id);
		if (app.optInt("fail " + key) > 0) throw new Fail(app.getInt("fail " + key), "set to fail");
		token = null;
		for (String c : String.join(";", exchange.getRequestHeaders().getOrDefault("Cookie", List.of())).split(";")) {
			String[] kv = c.trim().split("=", 2);
			if (kv.length == 2 && kv[0].equals(EventServer.COOKIE) && sessions.containsKey(kv[1])) token = kv[1];
		}
		if (!PUBLIC.contains(key)) me();
		switch (key) {
			// start, login, agreement
			case "GET app/{id}": {
				if (n != app.getInt("id")) throw new Fail(500, "no such app");
				return copy(app).put("events", new JSONArray(t("events")));
			}
			case "POST auth/login": {
				String email = need("email"), password = need("password");
				JSONObject u = one("users", "email", email);
				if (u == null) throw new Fail(411, "no such user");
				if (!password.equals(u.getString("password"))) throw new Fail(401, "wrong password");
				if (!u.optBoolean("confirmed", true)) throw new Fail(410, "e-mail not confirmed");
				assign(u, "device_key", "device_type");
				exchange.getResponseHeaders().add("Set-Cookie", EventServer.COOKIE + "=" + open(u) + "; Path=/");
				return pub(u);
			}
			case "GET auth/logout":
				sessions.remove(token);
				return null;
			case "GET event":
				return new JSONArray(t("events"));
			case "PUT user/update_user_info": {
				JSONObject u = me();
				assign(u, "is_alarm_off", "is_public", "is_agree", "contact_in_korea", "facebook", "linked_in", "twitter");
				Part photo = file("photo_1");
				if (photo != null || p("photo_1_del") != null) {
					String path = photo == null ? "" : save(photo);
					u.put("photo_1", path).put("photo_1_thumb", path);
				}
				return pub(u);
			}
			// accounts
			case "POST user": {
				String email = need("email");
				need("password");
				if (one("users", "email", email) != null) throw new Fail(401, "id taken");
				JSONObject u = copy(userDefaults).put("id", nextId("users"));
				for (Part part : parts) {
					if (part.file() == null && !"_method".equals(part.name()) && !"app_id".equals(part.name())) {
						assign(u, part.name());
					}
				}
				String name = (u.getString("f_name") + " " + u.getString("l_name")).trim();
				u.put("name", name).put("name_en", name);
				t("users").add(u);
				return pub(u);
			}
			case "POST user/get_user_id_email":
				if (one("users", "user_email", need("user_email")) == null) throw new Fail(411, "no such e-mail");
				return new JSONArray();
			case "POST user/send_password_reset_email":
				if (one("users", "email", need("email")) == null) throw new Fail(411, "no such user");
				return new JSONArray();
			case "GET user/{id}":
				return pub(find("users", n));
			case "PUT user/{id}": {
				JSONObject u = me();
				if (u.getInt("id") != n) throw new Fail(401, "not your account");
				return pub(u.put("password", need("password")));
			}
			// documents and comments
			case "GET document": {
				int module = module();
				JSONArray list = new JSONArray();
				List<JSONObject> rows = where("documents", r -> r.optInt("module_id") == module);
				for (int i = rows.size() - 1; i >= 0; i--) list.put(doc(rows.get(i)));
				return list;
			}
			case "GET document/{id}": {
				JSONObject d = find("documents", n);
				return doc(d.put("view", d.optInt("view") + 1));
			}
			case "POST document": {
				JSONObject d = new JSONObject().put("id", nextId("documents")).put("module_id", module())
						.put("user_id", me().getInt("id")).put("contents", "").put("view", 0)
						.put("component_type", "").put("component_id", 0).put("speaker_id", 0);
				assign(d, "contents", "component_type", "component_id", "speaker_id");
				photos(d.put("created_at", now()).put("updated_at", now()));
				t("documents").add(d);
				return doc(d);
			}
			case "PUT document/{id}": {
				JSONObject d = own(find("documents", n));
				assign(d, "contents");
				photos(d.put("updated_at", now()));
				return doc(d);
			}
			case "DELETE document/{id}": {
				JSONObject d = doc(own(find("documents", n)));
				t("documents").remove(find("documents", n));
				drop("document", n);
				return d;
			}
			case "POST comment": {
				String type = need("component_type");
				if (!type.equals("document") && !type.equals("comment")) throw new Fail(400, "bad component_type");
				int target = find(type + "s", number("component_id")).getInt("id");
				JSONObject c = new JSONObject().put("id", nextId("comments")).put("module_id", number("module_id"))
						.put("user_id", me().getInt("id")).put("contents", need("contents"))
						.put("component_type", type).put("component_id", target)
						.put("created_at", now()).put("updated_at", now());
				t("comments").add(c);
				return comment(c);
			}
			case "DELETE comment/{id}": {
				JSONObject c = comment(own(find("comments", n)));
				t("comments").remove(find("comments", n));
				drop("comment", n);
				return c;
			}
			case "GET module/{id}": {
				JSONObject m = copy(find("modules", n)), entities = new JSONObject();
				JSONArray attendees = (JSONArray) m.remove("attendees");
				if (attendees != null) {
					JSONArray users = new JSONArray();
					for (int i = 0; i < attendees.length(); i++) {
						JSONObject a = attendees.getJSONObject(i), u = find("users", a.getInt("user_id"));
						boolean answered = !where("polls", r -> r.optInt("user_id") == u.optInt("id")).isEmpty();
						users.put(pub(u).put("starred", a.optBoolean("starred")).put("response_yn", answered ? "Y" : "N"));
					}
					entities.put("user", users);
				}
				return new JSONObject().put("module", m).put("entities", entities);
			}
			// notices
			case "GET notice":
				return rowsOfModule("notices");
			case "POST notice": {
				JSONObject row = new JSONObject().put("id", nextId("notices")).put("module_id", module())
						.put("user_id", me().getInt("id")).put("parent_notice", 0).put("title", "").put("summary", "")
						.put("contents", "").put("photo_1", "").put("video_1", "").put("links", new JSONArray())
						.put("created_at", now());
				assign(row, "parent_notice", "title", "summary", "contents");
				media(row, "photo_1", "video_1");
				t("notices").add(row);
				return row;
			}
			case "PUT notice/{id}": {
				JSONObject row = find("notices", n);
				assign(row, "title", "summary", "contents");
				media(row, "photo_1", "video_1");
				return row;
			}
			// messages
			case "GET message": {
				int me = me().getInt("id");
				JSONArray list = new JSONArray();
				for (JSONObject m : where("messages", r -> r.optInt("sender_id") == me || r.optInt("receiver_id") == me)) {
					list.put(message(m));
				}
				return list;
			}
			case "GET message/{id}": {
				JSONObject m = party(find("messages", n));
				if (m.optInt("receiver_id") == me().getInt("id")) m.put("receiver_read", 1);
				return message(m);
			}
			case "DELETE message/{id}": {
				JSONObject m = party(find("messages", n));
				t("messages").remove(m);
				return message(m);
			}
			case "POST message": {
				JSONObject m = new JSONObject().put("id", nextId("messages")).put("event_id", 0)
						.put("sender_id", me().getInt("id")).put("receiver_id", find("users", number("receiver_id")).getInt("id"))
						.put("contents", "").put("receiver_read", 0).put("created_at", now()).put("updated_at", now())
						.put("photo_1", "");
				assign(m, "event_id", "contents");
				media(m, "photo_1");
				if (m.getString("contents").isEmpty() && m.getString("photo_1").isEmpty()) throw new Fail(400, "empty message");
				t("messages").add(m.put("photo_1_thumb", m.getString("photo_1")));
				return message(m);
			}
			// survey, sponsor links, venue
			case "POST poll": {
				int me = me().getInt("id"), module = module();
				JSONArray answers = new JSONArray();
				for (Part part : parts) if ("answers[]".equals(part.name()) && part.value() != null) answers.put(part.value());
				if (answers.length() == 0) throw new Fail(400, "no answers");
				if (!where("polls", r -> r.optInt("module_id") == module && r.optInt("user_id") == me).isEmpty()) {
					throw new Fail(400, "already answered");
				}
				t("polls").add(new JSONObject().put("id", nextId("polls")).put("module_id", module).put("user_id", me)
						.put("answers", answers).put("created_at", now()));
				return null;
			}
			case "GET sponsor":
				return rowsOfModule("sponsors");
			case "GET map":
				return rowsOfModule("maps");
			default:
				throw new Fail(404, "no such api: " + key);
		}
	}

	// ---- store

	private List<JSONObject> t(String table) {
		return tables.computeIfAbsent(table, k -> new ArrayList<>());
	}

	private List<JSONObject> where(String table, Predicate<JSONObject> test) {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject r : t(table)) if (test.test(r)) rows.add(r);
		return rows;
	}

	private JSONObject byId(String table, int id) {
		List<JSONObject> rows = where(table, r -> r.optInt("id") == id);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private JSONObject find(String table, int id) {
		JSONObject row = byId(table, id);
		if (row == null) throw new Fail(500, "no such model: " + table + " " + id);
		return row;
	}

	private JSONObject one(String table, String key, String value) {
		List<JSONObject> rows = where(table, r -> value.equals(r.optString(key)));
		return rows.isEmpty() ? null : rows.get(0);
	}

	private int nextId(String table) {
		int max = 0;
		for (JSONObject r : t(table)) max = Math.max(max, r.optInt("id"));
		return max + 1;
	}

	private static JSONObject copy(JSONObject o) throws Exception {
		return new JSONObject(o.toString());
	}

	private static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/** The module_id parameter, of a module that exists. */
	private int module() {
		return find("modules", number("module_id")).optInt("id");
	}

	private JSONArray rowsOfModule(String table) {
		int module = module();
		return new JSONArray(where(table, r -> r.optInt("module_id") == module));
	}

	/** Removes the comments on a document or comment, with their replies. */
	private void drop(String type, int id) {
		for (JSONObject c : where("comments", r -> type.equals(r.optString("component_type")) && r.optInt("component_id") == id)) {
			t("comments").remove(c);
			drop("comment", c.optInt("id"));
		}
	}

	// ---- sessions

	private String open(JSONObject user) {
		String t = UUID.randomUUID().toString();
		sessions.put(t, user.optInt("id"));
		return t;
	}

	private JSONObject me() {
		JSONObject u = token == null ? null : byId("users", sessions.get(token));
		if (u == null) throw new Fail(401, "login required");
		return u;
	}

	private JSONObject own(JSONObject row) {
		if (row.optInt("user_id") != me().optInt("id")) throw new Fail(401, "not yours");
		return row;
	}

	private JSONObject party(JSONObject m) {
		int me = me().optInt("id");
		if (m.optInt("sender_id") != me && m.optInt("receiver_id") != me) throw new Fail(401, "not yours");
		return m;
	}

	// ---- entities as the app reads them

	private static JSONObject pub(JSONObject user) throws Exception {
		JSONObject u = copy(user);
		u.remove("password");
		u.remove("confirmed");
		return u;
	}

	private JSONObject userOf(JSONObject row, String key) throws Exception {
		JSONObject u = byId("users", row.optInt(key));
		return u == null ? new JSONObject() : pub(u);
	}

	private JSONArray comments(String type, int id) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject c : where("comments", r -> type.equals(r.optString("component_type")) && r.optInt("component_id") == id)) {
			list.put(comment(c));
		}
		return list;
	}

	private JSONObject comment(JSONObject c) throws Exception {
		return copy(c).put("user", userOf(c, "user_id")).put("comments", comments("comment", c.optInt("id")));
	}

	private JSONObject doc(JSONObject d) throws Exception {
		return copy(d).put("user", userOf(d, "user_id")).put("comments", comments("document", d.optInt("id")));
	}

	private JSONObject message(JSONObject m) throws Exception {
		return copy(m).put("sender", userOf(m, "sender_id")).put("receiver", userOf(m, "receiver_id"));
	}

	// ---- parameters

	private String p(String name) {
		for (Part part : parts) if (part.name().equals(name) && part.value() != null) return part.value();
		return null;
	}

	private Part file(String name) {
		for (Part part : parts) if (part.name().equals(name) && part.file() != null) return part;
		return null;
	}

	private String need(String name) {
		String v = p(name);
		if (v == null || v.isEmpty()) throw new Fail(400, "missing " + name);
		return v;
	}

	private int number(String name) {
		try {
			return Integer.parseInt(need(name).trim());
		} catch (NumberFormatException e) {
			throw new Fail(400, "not a number: " + name);
		}
	}

	/** Copies the given text parameters that were sent; a field holding a number stays a number. */
	private void assign(JSONObject row, String... names) throws Exception {
		for (String name : names) {
			String v = p(name);
			if (v == null) continue;
			if (row.opt(name) instanceof Number) {
				try {
					row.put(name, Integer.parseInt(v.trim()));
				} catch (NumberFormatException e) {
					throw new Fail(400, "not a number: " + name);
				}
			} else {
				row.put(name, v);
			}
		}
	}

	/** Uploaded files replace the named fields; a text value (e.g. "") is stored as sent. */
	private void media(JSONObject row, String... names) throws Exception {
		for (String name : names) {
			Part f = file(name);
			if (f != null) row.put(name, save(f));
			else if (p(name) != null) row.put(name, p(name));
		}
	}

	/** photo_1..photo_5 become the files sent now, the first one also the thumbnail. */
	private void photos(JSONObject d) throws Exception {
		for (int i = 1; i <= 5; i++) {
			Part f = file("photo_" + i);
			d.put("photo_" + i, f == null ? "" : save(f));
		}
		d.put("photo_1_thumb", d.getString("photo_1"));
	}

	private String save(Part f) {
		String path = "/uploads/" + (++uploads) + "_" + f.file().replaceAll("[^A-Za-z0-9._-]", "_");
		files.put(path, f.data());
		return path;
	}

	// ---- request parsing: query string, url-encoded or multipart body, in order

	private static List<Part> parse(HttpExchange ex) throws IOException {
		List<Part> ps = new ArrayList<>();
		form(ex.getRequestURI().getRawQuery(), ps);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			multipart(body, "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), ps);
		} else {
			form(new String(body, ISO_8859_1), ps);
		}
		return ps;
	}

	private static void form(String s, List<Part> ps) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String name = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8);
			ps.add(new Part(name, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8), null, null));
		}
	}

	private static void multipart(byte[] body, String boundary, List<Part> ps) {
		String s = new String(body, ISO_8859_1);
		int at = s.indexOf(boundary);
		while (at >= 0 && !s.startsWith("--", at + boundary.length())) {
			int head = s.indexOf("\r\n\r\n", at), next = s.indexOf("\r\n" + boundary, head);
			if (head < 0 || next < 0) break;
			String h = new String(s.substring(at, head).getBytes(ISO_8859_1), UTF_8);
			String name = attr(h, "name"), file = attr(h, "filename");
			byte[] data = Arrays.copyOfRange(body, head + 4, next);
			ps.add(file == null ? new Part(name, new String(data, UTF_8), null, null) : new Part(name, null, file, data));
			at = next + 2;
		}
	}

	private static String attr(String header, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(header);
		return m.find() ? m.group(1) : null;
	}
}
