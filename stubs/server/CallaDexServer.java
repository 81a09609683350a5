/*
 * Stand-in for the CallaDex server (the app's web service), which cannot be had here. A small
 * working replacement on the JDK's own HTTP server, listening on this machine only. It serves the
 * paths the app's HTTP client calls and keeps its state in memory: users from a seed file,
 * sessions, favorites, comments, locations, channel actions, reports, friends and push tokens.
 *
 *     java stubs/server/CallaDexServer.java <port> <users file>
 */
package com.calladex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CallaDexServer {

	public static class User {
		public final String name, password, email, uid, fullName, facebookId, twitterId;
		public final List<String> facebookFriends, twitterFollowers;
		public final int ads;
		public final boolean dummy;

		User(String[] f) {
			name = f[0];
			password = f[1];
			email = f[2];
			uid = f[3];
			fullName = f[4];
			facebookId = f[5].isEmpty() ? null : f[5];
			twitterId = f[6].isEmpty() ? null : f[6];
			facebookFriends = uids(f[7]);
			twitterFollowers = uids(f[8]);
			ads = Integer.parseInt(f[9]);
			dummy = f[10].equals("1");
		}

		private static List<String> uids(String s) {
			return s.isEmpty() ? Collections.<String>emptyList() : List.of(s.split(","));
		}
	}

	public static class Session {
		public final String sid, timeStamp;
		public final User user;
		public volatile String lat, lon;

		Session(String sid, String timeStamp, User user) {
			this.sid = sid;
			this.timeStamp = timeStamp;
			this.user = user;
		}
	}

	public final Map<String, User> usersByName = new LinkedHashMap<>();
	public final Map<String, User> usersByUid = new HashMap<>();
	public final Map<String, Session> sessions = new ConcurrentHashMap<>();
	public final Map<String, Set<String>> favorites = new ConcurrentHashMap<>();
	/** Comments as "uid|cid|platform|message". */
	public final List<String> comments = Collections.synchronizedList(new ArrayList<String>());
	/** Channel actions as "uid|action|cid". */
	public final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
	/** The query strings of error and playback-success reports. */
	public final List<String> errorReports = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> playbackReports = Collections.synchronizedList(new ArrayList<String>());
	/** Push tokens by device id, as "uid|token". */
	public final Map<String, String> tokens = new ConcurrentHashMap<>();

	private final HttpServer http;
	private final SecureRandom random = new SecureRandom();

	public CallaDexServer(int port, String usersFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(usersFile), StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			User u = new User(line.split("\\|", -1));
			usersByName.put(u.name, u);
			usersByUid.put(u.uid, u);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java stubs/server/CallaDexServer.java <port> <users file>");
			System.exit(2);
		}
		new CallaDexServer(Integer.parseInt(args[0]), args[1]).start();
		System.out.println("CallaDex server replacement on 127.0.0.1:" + args[0]);
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
			parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
		String path = ex.getRequestURI().getPath();
		String body;
		try {
			body = answer(path, p, sessionOf(ex, p), ex);
		} catch (RuntimeException e) {
			body = "ERROR " + e.getMessage();
		}
		if (body == null) {
			send(ex, 404, "ERROR no such page " + path);
		} else {
			send(ex, 200, body);
		}
	}

	private String answer(String path, Map<String, String> p, Session s, HttpExchange ex) {
		switch (path) {
		case "/i-login.php":
			return login(p, ex);
		case "/logout.php":
			return s != null && sessions.remove(s.sid) != null ? "OK" : "ERROR unknown session";
		case "/upload-error.php":
			errorReports.add(ex.getRequestURI().getRawQuery());
			return "OK";
		case "/upload-playback-success.php":
			playbackReports.add(ex.getRequestURI().getRawQuery());
			return "OK";
		case "/delete-token.php":
			return tokens.remove(required(p, "udid")) != null ? "OK" : "ERROR no token for this device";
		case "/set-token.php": {
			User u = usersByUid.get(required(p, "uid"));
			if (u == null)
				return "ERROR unknown user";
			tokens.put(required(p, "udid"), u.uid + "|" + required(p, "token"));
			return "OK";
		}
		}
		if (s == null)
			return "ERROR unknown session";
		switch (path) {
		case "/set-location.php":
			s.lat = required(p, "lat");
			s.lon = required(p, "lon");
			return "OK";
		case "/channel_action.php":
			actions.add(s.user.uid + "|" + required(p, "action") + "|" + required(p, "cid"));
			return "OK";
		case "/setting-favs.php": {
			Set<String> favs = favorites.computeIfAbsent(s.user.uid, k -> ConcurrentHashMap.newKeySet());
			String cid = required(p, "cid");
			String action = required(p, "action");
			if (action.equals("add"))
				return favs.add(cid) ? "OK added " + cid : "ERROR already a favorite";
			if (action.equals("remove"))
				return favs.remove(cid) ? "OK removed " + cid : "ERROR not a favorite";
			return "ERROR unknown action";
		}
		case "/social-comment.php":
			comments.add(s.user.uid + "|" + required(p, "cid") + "|" + p.getOrDefault("platform", "0") + "|" + required(p, "message"));
			return "OK";
		case "/getpossiblefriends.php": {
			List<User> found = new ArrayList<>();
			for (Map.Entry<String, String> e : p.entrySet())
				if (e.getKey().matches("\\d+"))
					for (User u : usersByName.values())
						if (List.of(e.getValue().split("\n")).stream().anyMatch(u.email::equalsIgnoreCase) && u != s.user
								&& !found.contains(u))
							found.add(u);
			return friendsJson("addressbook", found, null);
		}
		case "/get_fb_friends.php":
			return friendsJson("facebook", linked(s.user.facebookFriends), "facebook");
		case "/twitter_utils/get_followers.php":
			return friendsJson("twitter", linked(s.user.twitterFollowers), "twitter");
		case "/i-connected_users.php": {
			Set<String> online = new HashSet<>();
			for (Session other : sessions.values())
				online.add(other.user.uid);
			StringBuilder out = new StringBuilder("{\"connected\":[");
			String sep = "";
			for (String key : p.keySet())
				if (online.contains(key)) {
					out.append(sep).append('"').append(key).append('"');
					sep = ",";
				}
			return out.append("]}").toString();
		}
		}
		return null;
	}

	private String login(Map<String, String> p, HttpExchange ex) {
		String name = p.getOrDefault("username", "");
		String password = p.getOrDefault("password", "");
		User u = usersByName.get(name);
		String response;
		if (u == null || !u.password.equals(password)) {
			response = "ERROR|0|0|" + name + "|0|0|0|0|0|0";
		} else {
			String sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
			Session s = new Session(sid, Long.toString(System.currentTimeMillis() / 1000), u);
			String lat = p.getOrDefault("lat", "0.0"), lon = p.getOrDefault("lon", "0.0");
			if (Double.parseDouble(lat) != 0 || Double.parseDouble(lon) != 0) {
				s.lat = lat;
				s.lon = lon;
			}
			sessions.put(sid, s);
			ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; Path=/");
			String remember = p.getOrDefault("remember", "0").equals("0") ? "0" : "1";
			response = String.join("|", "OK", s.timeStamp, sid, u.name, u.email, remember, u.uid, password,
					Integer.toString(u.ads), u.dummy ? "1" : "0");
		}
		return "<html><body><script type=\"text/javascript\">login.AndroidGetElementById('login_response', '"
				+ response.replace("\\", "\\\\").replace("'", "\\'") + "');</script></body></html>";
	}

	private List<User> linked(List<String> uids) {
		List<User> out = new ArrayList<>();
		for (String uid : uids)
			if (usersByUid.containsKey(uid))
				out.add(usersByUid.get(uid));
		return out;
	}

	private static String friendsJson(String platform, List<User> users, String network) {
		StringBuilder out = new StringBuilder("{\"platform\":\"" + platform + "\",\"results\":[");
		String sep = "";
		for (User u : users) {
			out.append(sep).append("{\"username\":").append(quote(u.name)).append(",\"uid\":").append(quote(u.uid))
					.append(",\"mail\":").append(quote(u.email)).append(",\"full_name\":").append(quote(u.fullName));
			String id = "facebook".equals(network) ? u.facebookId : "twitter".equals(network) ? u.twitterId : null;
			if (id != null)
				out.append(",\"id\":").append(quote(id));
			out.append('}');
			sep = ",";
		}
		return out.append("]}").toString();
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** The session named by the sid parameter, or else by the PHPSESSID cookie. */
	private Session sessionOf(HttpExchange ex, Map<String, String> p) {
		String sid = p.get("sid");
		if (sid == null) {
			for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
				for (String c : header.split(";\\s*"))
					if (c.startsWith("PHPSESSID="))
						sid = c.substring(10);
		}
		return sid == null ? null : sessions.get(sid);
	}

	private static String required(Map<String, String> p, String name) {
		String v = p.get(name);
		if (v == null || v.isEmpty())
			throw new IllegalArgumentException("missing " + name);
		return v;
	}

	/** Adds the pairs of a query or form body; a repeated name keeps each of its different values, one a line. */
	private static void parse(String query, Map<String, String> into) {
		if (query == null)
			return;
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = decode(eq < 0 ? pair : pair.substring(0, eq));
			into.merge(key.startsWith("?") ? key.substring(1) : key, eq < 0 ? "" : decode(pair.substring(eq + 1)),
					(first, next) -> first.equals(next) ? first : first + "\n" + next);
		}
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", body.startsWith("<html>") ? "text/html; charset=utf-8"
				: body.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
