/*
 * Stand-in for the app's server, which can't be reached here: a small HTTP server that keeps
 * properties, content, slot floors, players, sessions and accounts in memory, loaded from
 * stubs/seed.json, and answers the app's requests (STUB-API.md) from that data and what it is
 * sent. Static images are served from stubs/static/. Run alone:
 *   mvn -q test-compile exec:java -Dexec.mainClass=stubserver.StubServer -Dexec.classpathScope=test -Dexec.args=8765
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	private static final String[] SECTIONS = {"headliner", "lounge", "wn_dining", "wn_hotel", "wn_gaming",
			"wn_entertain", "gaming", "dining", "bars", "things", "hotel"};

	private final File dir;
	private JSONObject seed;
	private JSONArray players;
	private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
	private final Map<String, JSONObject> registrations = new HashMap<String, JSONObject>();
	private HttpServer server;

	public StubServer(File dir) throws IOException, JSONException {
		this.dir = dir;
		reset();
	}

	/** Back to the seed data with no sessions, as a restart of the server does. */
	public synchronized void reset() throws IOException, JSONException {
		seed = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8));
		players = seed.getJSONArray("players");
		sessions.clear();
		registrations.clear();
	}

	/** Starts on the given port (0: a free one) of 127.0.0.1 and returns the base URL. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return url();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		StubServer s = new StubServer(new File(args.length > 1 ? args[1] : "stubs"));
		System.out.println("stub server at " + s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765));
	}

	/** The player the tests and runs look at: by username, or by card number. */
	public synchronized JSONObject player(String key) {
		for (int i = 0; i < players.length(); i++) {
			JSONObject p = players.optJSONObject(i);
			if (key.equals(p.optString("username")) || key.equals(p.optString("account_number"))) return p;
		}
		return null;
	}

	public synchronized boolean hasSession(String cookie) {
		return sessions.containsKey(cookie);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body;
		String type = "application/json";
		try {
			if (path.startsWith("/static/")) {
				File f = new File(new File(dir, "static"), new File(path.substring(8)).getName());
				if (!f.isFile()) {
					send(ex, 404, "text/plain", new byte[0]);
					return;
				}
				body = Files.readAllBytes(f.toPath());
				type = "image/png";
			} else {
				Map<String, String> form = parse(ex.getRequestURI().getRawQuery());
				form.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
				Object reply;
				synchronized (this) {
					reply = answer(path.substring(path.lastIndexOf('/') + 1), form);
				}
				body = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
			}
		} catch (JSONException e) {
			body = ("{\"success\": false, \"message\": " + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
		}
		send(ex, 200, type, body);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private static Map<String, String> parse(String s) {
		Map<String, String> m = new HashMap<String, String>();
		if (s == null || s.isEmpty()) return m;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			m.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private Object answer(String script, Map<String, String> f) throws JSONException {
		switch (script) {
		case "data.php": return data(f);
		case "slot_search.php": return slots(f);
		case "login.php": return login(f);
		case "register.php": return register(f);
		case "offers.php": {
			JSONObject p = sessions.get(f.get("cookie"));
			if (p == null) return invalid();
			return new JSONObject().put("offers", p.optJSONObject("offers") == null ? new JSONObject() : p.getJSONObject("offers"));
		}
		default: return new JSONObject().put("success", false).put("message", "unknown request " + script);
		}
	}

	private JSONObject data(Map<String, String> f) throws JSONException {
		String action = f.get("action");
		if ("propertiesData".equals(action)) {
			return new JSONObject().put("regions", seed.get("regions")).put("properties", seed.get("properties"))
					.put("detailContent", seed.get("detailContent"));
		}
		if ("guestPreferences".equals(action)) {
			return new JSONObject().put("preferences", seed.get("preferences"));
		}
		JSONObject content = seed.getJSONObject("content").getJSONObject(f.get("propCode"));
		if ("propertyData".equals(action)) {
			JSONObject out = new JSONObject().put("staticBase", url() + "/static/").put("today", content.opt("today"));
			for (String s : SECTIONS) {
				// a section the property lacks has no subNav, so no tab is offered for it
				out.put(s, content.has(s) ? new JSONObject().put("subNav", content.get(s)) : new JSONObject());
			}
			return out;
		}
		if ("propertyBenefits".equals(action)) {
			JSONObject b = content.getJSONObject("benefits");
			JSONArray titles = b.getJSONArray("tiers").getJSONArray(Integer.parseInt(f.get("tier")));
			JSONArray list = new JSONArray();
			for (int i = 0; i < titles.length(); i++) list.put(new JSONObject().put("title", titles.get(i)));
			return new JSONObject().put("benefits", list).put("footer", b.get("footer"));
		}
		throw new JSONException("unknown action " + action);
	}

	private Object slots(Map<String, String> f) throws JSONException {
		JSONObject floor = seed.getJSONObject("content").getJSONObject(f.get("propCode")).getJSONObject("slots");
		String action = f.get("action");
		if ("slotData".equals(action)) {
			return new JSONObject().put("denominations", floor.get("denominations")).put("types", floor.get("types"));
		}
		JSONArray games = floor.getJSONArray("games");
		String typeName = floor.getJSONObject("types").optString(f.get("type"), f.get("type"));
		JSONObject found = new JSONObject();
		JSONArray locations = new JSONArray();
		for (int i = 0; i < games.length(); i++) {
			JSONObject g = games.getJSONObject(i);
			if (!g.getString("denom").equals(f.get("denom")) || !g.getString("type").equals(typeName)) continue;
			if ("gamesData".equals(action)) {
				found.put(g.getString("id"), g.getString("title"));
			} else if (g.getString("title").equals(f.get("title"))) {
				JSONArray at = g.getJSONArray("locations");
				for (int j = 0; j < at.length(); j++) {
					JSONObject l = new JSONObject(at.getJSONObject(j).toString());
					if (l.has("map")) l.put("map", url() + "/static/" + l.getString("map"));
					locations.put(l);
				}
			}
		}
		if ("locationsData".equals(action)) return locations;
		// no game: a reply that is not a JSON object
		return found.length() == 0 ? new JSONArray() : found;
	}

	private static JSONObject invalid() throws JSONException {
		return new JSONObject().put("invalid", true).put("message", "Your session has ended, please log in again.");
	}

	private static JSONObject account(JSONObject p, String cookie) throws JSONException {
		return new JSONObject().put("success", true).put("cookie", cookie).put("info", p.getJSONObject("info"));
	}

	private JSONObject login(Map<String, String> f) throws JSONException {
		if ("true".equals(f.get("login"))) {
			JSONObject p = f.get("username") == null ? null : player(f.get("username"));
			if (p == null || !p.has("username") || !p.getString("password").equals(f.get("password"))) {
				return new JSONObject().put("success", "error").put("message", "Invalid username or password.");
			}
			String cookie = UUID.randomUUID().toString();
			sessions.put(cookie, p);
			return account(p, cookie);
		}
		String cookie = f.get("cookie");
		JSONObject p = sessions.get(cookie);
		if (p == null) return invalid();
		JSONObject info = p.getJSONObject("info");
		if (f.containsKey("logout")) {
			sessions.remove(cookie);
			return new JSONObject().put("status", "ok");
		}
		if (f.containsKey("updateAccount")) {
			JSONObject u = new JSONObject(f.get("updateAccount"));
			String[][] names = {{"email", "email"}, {"address_1", "address_1"}, {"address_2", "address_2"}, {"city", "city"},
					{"state", "state"}, {"zip", "zip"}, {"zip", "zipcode"}, {"mobile_phone", "mobile_text"}, {"phone", "phone_number"},
					{"email_opt_in", "email_status"}, {"mobile_phone_opt_in", "mobile_text_status"},
					{"notifications_opt_in", "notifications_status"}};
			for (String[] n : names) {
				if (u.has(n[0])) info.put(n[1], u.getString(n[0]));
			}
		} else if (f.containsKey("updateInterests")) {
			info.put("interests", new JSONArray(f.get("updateInterests")));
		} else if (f.containsKey("updatePushId")) {
			JSONObject ids = p.optJSONObject("push_ids");
			if (ids == null) p.put("push_ids", ids = new JSONObject());
			if ("0".equals(f.get("updatePushId"))) ids.remove(f.get("deviceId"));
			else ids.put(String.valueOf(f.get("deviceId")), f.get("updatePushId"));
			return new JSONObject().put("success", true);
		} else if (f.containsKey("host")) {
			JSONObject host = p.optJSONObject("hosts") == null ? null : p.getJSONObject("hosts").optJSONObject(f.get("host"));
			if (host == null) return new JSONObject().put("success", false);
			JSONObject h = new JSONObject(host.toString());
			h.remove("messages");
			return new JSONObject().put("success", true).put("hosts", new JSONObject().put(h.getString("id"), h))
					.put("messages", host.getString("messages"));
		} else if (f.containsKey("messages")) {
			return new JSONObject().put("messages", p.getString("messages"));
		}
		return account(p, cookie);
	}

	private JSONObject register(Map<String, String> f) throws JSONException {
		if ("true".equals(f.get("forgot"))) {
			JSONObject p = player(String.valueOf(f.get("lookup")));
			boolean ok = p != null && p.has("username") && matches(p, f.get("dob"), f.get("last_name"));
			if (ok && f.containsKey("new_password")) p.put("password", f.get("new_password"));
			return new JSONObject().put("success", ok);
		}
		if ("true".equals(f.get("register"))) {
			JSONObject p = registrations.get(f.get("registration_id"));
			String why = null;
			if (p == null) why = "Unknown registration, please start again.";
			else if (String.valueOf(f.get("username")).isEmpty() || player(f.get("username")) != null) why = "That username is taken.";
			else if (String.valueOf(f.get("password")).isEmpty() || !f.get("password").equals(f.get("password2"))) why = "The passwords do not match.";
			if (why != null) return new JSONObject().put("success", false).put("message", why);
			registrations.remove(f.get("registration_id"));
			p.put("username", f.get("username")).put("password", f.get("password"));
			p.getJSONObject("info").put("email", f.get("email")).put("email_status", f.get("email_opt_in"))
					.put("mobile_text", f.get("mobile_phone")).put("mobile_text_status", f.get("mobile_phone_opt_in"));
			return new JSONObject().put("success", true).put("username", f.get("username"));
		}
		JSONObject p = f.get("account_number") == null ? null : player(f.get("account_number"));
		if (p == null || p.has("username") || !matches(p, f.get("dob"), f.get("last_name"))) {
			return new JSONObject().put("success", false);
		}
		String id = UUID.randomUUID().toString();
		registrations.put(id, p);
		JSONObject info = p.getJSONObject("info");
		return new JSONObject().put("success", true).put("registrationId", id).put("info", new JSONObject()
				.put("accountNumber", p.getString("account_number")).put("dob", p.getString("dob"))
				.put("lastName", info.getString("last_name")).put("email", info.optString("email"))
				.put("mobileText", info.optString("mobile_text")));
	}

	private static boolean matches(JSONObject p, String dob, String lastName) throws JSONException {
		return p.getString("dob").equals(dob) && p.getJSONObject("info").getString("last_name").equalsIgnoreCase(String.valueOf(lastName));
	}
}
