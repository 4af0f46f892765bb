/*
 * Stand-in for the classifieds backend (boards, categories, ads, pictures,
 * messages) and for the Craigslist RSS feeds, which are not served here.
 * It is used by the tests and by the start command. It listens on port 80,
 * on the address that the hosts file (stubs/hosts) gives the backend's host names,
 * so it dispatches on the path and "cmd".
 * Its state is loaded from the seed (stubs/seed.json) and changed by the
 * requests it answers.
 */
package com.pelvora.android.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.ObjectMapper;

public class StandInServer {

	private static final int PORT = 80;
	private static final long DAY = 24L * 60 * 60;
	private static final int CRAIGSLIST_CSP = 15;
	private static final int DEFAULT_RUN_DAYS = 30;

	private static final Pattern RSS_PATH = Pattern.compile("^/([^/]+)/index\\.rss$");
	private static final Pattern SEARCH_PATH = Pattern.compile("^/search/([^/]+)$");
	private static final Pattern PART_NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
	private static final Pattern PART_FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

	private static final ObjectMapper mapper = new ObjectMapper()
			.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
	private static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private static HttpServer server = null;

	// State, guarded by the class lock
	private static List<Board> boards;
	private static List<User> users;
	private static List<Ad> ads;
	private static List<Picture> pictures;
	private static List<Conversation> conversations;
	private static Map<String, List<RssItem>> rss;

	public static synchronized void start() {
		if (server != null) {
			return;
		}
		load();
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("classifieds.example"), PORT), 0);
			s.createContext("/", new Handler());
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "standin-server");
				t.setDaemon(true);
				return t;
			}));
			s.start();
			server = s;
		} catch (BindException e) {
			// another class loader of this JVM already serves the port
		} catch (IOException e) {
			throw new IllegalStateException("stand-in server could not start", e);
		}
	}

	public static synchronized void reset() {
		load();
		requests.clear();
	}

	public static List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/*************** state ***************/

	static class Board {
		int csp;
		int master;
		String name;
		String clBaseUrl;
		List<Category> categories = new ArrayList<Category>();
	}

	static class Category {
		String name;
		String path;
		String cmd;
		int level;
		int clcatid;
		double cost;
		int canpost;
	}

	static class User {
		int id;
		String email;
		String password;
		String username;
		int csp;
	}

	static class Ad {
		int anum;
		int owner;
		String liner;
		String price;
		String path;
		String html;
		int thumbpic;
		long starttime;
		List<Run> runs = new ArrayList<Run>();
	}

	static class Run {
		int csp;
		long days; // in the seed: the run ends this many days from now
		long endtime;
		String reference;
	}

	static class Picture {
		int id;
		String color; // in the seed: the picture is a square of this colour
		byte[] bytes;
		String contentType;
	}

	static class Conversation {
		int id;
		int anum;
		int[] users;
		Set<Integer> unread = new HashSet<Integer>();
		Set<Integer> deleted = new HashSet<Integer>();
		List<Message> messages = new ArrayList<Message>();

		boolean has(int userId) {
			return users[0] == userId || users[1] == userId;
		}

		int other(int userId) {
			return users[0] == userId ? users[1] : users[0];
		}
	}

	static class Message {
		String text;
		int id;
		long time;
	}

	static class RssItem {
		String liner;
		String price;
		String link;
		String date;

		String title() {
			return price.isEmpty() ? liner : liner + " $" + price;
		}
	}

	// The seed's form: its lists bind to the state's own classes
	static class Seed {
		List<Board> boards;
		List<User> users;
		List<Picture> pictures;
		List<Ad> ads;
		List<Conversation> conversations;
		Map<String, List<RssItem>> rss;
	}

	private static synchronized void load() {
		Seed seed;
		try {
			seed = mapper.readValue(new File("stubs/seed.json"), Seed.class);
		} catch (IOException e) {
			throw new IllegalStateException("cannot read the stand-in seed stubs/seed.json", e);
		}
		boards = seed.boards;
		users = seed.users;
		pictures = seed.pictures;
		ads = seed.ads;
		conversations = seed.conversations;
		rss = seed.rss;
		for (Picture picture : pictures) {
			picture.bytes = solidPng(Integer.parseInt(picture.color.substring(1), 16));
			picture.contentType = "image/png";
		}
		for (Ad ad : ads) {
			for (Run run : ad.runs) {
				run.endtime = now() + run.days * DAY;
			}
		}
	}

	private static byte[] solidPng(int rgb) {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	// The item of list whose key is value (a board's csp, a user's id, an ad's anum...), or null
	private static <T> T find(List<T> list, ToIntFunction<T> key, int value) {
		for (T item : list) {
			if (key.applyAsInt(item) == value) {
				return item;
			}
		}
		return null;
	}

	// One more than the largest key of list
	private static <T> int nextId(List<T> list, ToIntFunction<T> key) {
		int id = 0;
		for (T item : list) {
			id = Math.max(id, key.applyAsInt(item));
		}
		return id + 1;
	}

	private static User userByEmail(String email) {
		for (User u : users) {
			if (u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	private static User authenticate(Map<String, String> params) {
		User u = userByEmail(param(params, "email"));
		if (u == null || !u.password.equals(param(params, "password"))) {
			return null;
		}
		return u;
	}

	private static Ad ad(Map<String, String> params) {
		return find(ads, a -> a.anum, intParam(params, "anum", 0));
	}

	private static boolean runsOn(Ad ad, int csp) {
		for (Run r : ad.runs) {
			if (r.csp == csp) {
				return true;
			}
		}
		return false;
	}

	private static void putRun(Ad ad, int csp, long endtime, String reference) {
		removeRun(ad, csp);
		Run run = new Run();
		run.csp = csp;
		run.endtime = endtime;
		run.reference = reference;
		ad.runs.add(run);
	}

	private static void removeRun(Ad ad, int csp) {
		ad.runs.removeIf(run -> run.csp == csp);
	}

	private static Conversation conversation(int anum, int userA, int userB) {
		for (Conversation c : conversations) {
			if (c.anum == anum && c.has(userA) && c.other(userA) == userB) {
				return c;
			}
		}
		return null;
	}

	/** The other side of a conversation: user toid when given, else the owner of ad anum. */
	private static User counterpart(Map<String, String> params) {
		int toid = intParam(params, "toid", 0);
		if (toid > 0) {
			return find(users, u -> u.id, toid);
		}
		Ad ad = ad(params);
		return ad == null ? null : find(users, u -> u.id, ad.owner);
	}

	/*************** HTTP ***************/

	static class Reply {
		int status;
		String contentType;
		byte[] body;

		Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	static class Handler implements HttpHandler {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			try {
				Reply reply;
				try {
					String path = exchange.getRequestURI().getRawPath();
					String query = exchange.getRequestURI().getRawQuery();
					boolean post = "POST".equalsIgnoreCase(exchange.getRequestMethod());
					StringBuilder logged = new StringBuilder(path);
					if (query != null || post) {
						logged.append('?').append(query == null ? "" : query);
					}
					Map<String, String> params = new LinkedHashMap<String, String>();
					Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
					parseQuery(query, params);
					if (post) {
						// the app posts multipart forms only
						byte[] body = exchange.getRequestBody().readAllBytes();
						String type = exchange.getRequestHeaders().getFirst("Content-Type");
						parseMultipart(body, boundary(type), params, files, logged);
					}
					requests.add(logged.toString());
					reply = dispatch(path, params, files);
				} catch (RuntimeException e) {
					reply = text(500, "text/plain", "stand-in server error: " + e);
				}
				exchange.getResponseHeaders().set("Content-Type", reply.contentType);
				exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
				if (reply.body.length > 0) {
					exchange.getResponseBody().write(reply.body);
				}
			} finally {
				exchange.close();
			}
		}
	}

	private static void parseQuery(String s, Map<String, String> params) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = decode(eq < 0 ? pair : pair.substring(0, eq));
			String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
			params.put(name, value);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static String boundary(String contentType) {
		for (String piece : contentType.split(";")) {
			piece = piece.trim();
			if (piece.toLowerCase(Locale.US).startsWith("boundary=")) {
				String b = piece.substring("boundary=".length());
				if (b.length() > 1 && b.startsWith("\"") && b.endsWith("\"")) {
					b = b.substring(1, b.length() - 1);
				}
				return b;
			}
		}
		throw new IllegalArgumentException("multipart request without a boundary");
	}

	private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
			Map<String, byte[]> files, StringBuilder logged) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			pos += delimiter.length;
			if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
				return;
			}
			int headersStart = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
			int headersEnd = headersStart < 0 ? -1 : indexOf(body, headerEnd, headersStart);
			if (headersEnd < 0) {
				return;
			}
			String headers = headersEnd > headersStart
					? new String(body, headersStart + 2, headersEnd - headersStart - 2, StandardCharsets.UTF_8) : "";
			int contentStart = headersEnd + headerEnd.length;
			int contentEnd = indexOf(body, nextDelimiter, contentStart);
			if (contentEnd < 0) {
				return;
			}
			String name = null;
			String filename = null;
			for (String header : headers.split("\r\n")) {
				int colon = header.indexOf(':');
				if (colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("Content-Disposition")) {
					String disposition = header.substring(colon + 1);
					Matcher m = PART_NAME.matcher(disposition);
					if (m.find()) {
						name = m.group(1);
					}
					m = PART_FILENAME.matcher(disposition);
					if (m.find()) {
						filename = m.group(1);
					}
				}
			}
			if (name != null) {
				byte[] content = new byte[contentEnd - contentStart];
				System.arraycopy(body, contentStart, content, 0, content.length);
				if (filename != null) {
					files.put(name, content);
					logged.append('&').append(name).append("=<file ").append(content.length).append(" bytes>");
				} else {
					String value = new String(content, StandardCharsets.UTF_8);
					params.put(name, value);
					logged.append('&').append(name).append('=').append(value);
				}
			}
			pos = contentEnd + 2;
		}
	}

	private static int indexOf(byte[] haystack, byte[] needle, int from) {
		outer: for (int i = from; i <= haystack.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (haystack[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String param(Map<String, String> params, String name) {
		String value = params.get(name);
		return value == null ? "" : value;
	}

	private static int intParam(Map<String, String> params, String name, int missing) {
		try {
			return Integer.parseInt(param(params, name).trim());
		} catch (NumberFormatException e) {
			return missing;
		}
	}

	private static Reply json(Object value) {
		try {
			return text(200, "application/json", mapper.writeValueAsString(value));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Reply status(String status, String message) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status", status);
		if (message != null) {
			m.put("message", message);
		}
		return json(m);
	}

	private static Reply ok() {
		return status("OK", null);
	}

	private static Reply error(String message) {
		return status("ERROR", message);
	}

	private static Reply html(String html) {
		return text(200, "text/html", html);
	}

	private static Reply text(int status, String contentType, String body) {
		return new Reply(status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply notFound() {
		return text(404, "text/plain", "Not found");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/*************** dispatch ***************/

	private static synchronized Reply dispatch(String path, Map<String, String> params,
			Map<String, byte[]> files) {
		if (path.endsWith("uba.php") || path.endsWith("api.php") || path.endsWith("service.php")
				|| path.endsWith("iphone.php")) {
			return command(param(params, "cmd"), params, files);
		}
		if (path.endsWith("craigsplus.php")) {
			return boardList();
		}
		if (path.endsWith("viewpic.php")) {
			return viewPicture(params);
		}
		Matcher m = RSS_PATH.matcher(path);
		if (m.matches()) {
			return feed(decode(m.group(1)), null);
		}
		m = SEARCH_PATH.matcher(path);
		if (m.matches()) {
			return feed(decode(m.group(1)), param(params, "query"));
		}
		return notFound();
	}

	private static Reply command(String cmd, Map<String, String> params, Map<String, byte[]> files) {
		switch (cmd) {
		case "fetchCSP":
			return fetchCsp(params);
		case "getCategories":
			return categories(params);
		case "browse":
			return browse(params, null);
		case "search":
			return browse(params, param(params, "query"));
		case "view":
			return view(params);
		case "login":
			return login(params);
		case "Reply":
			return reply(params);
		case "GetMessages":
			return messages(params);
		case "DeleteInbox":
			return deleteInbox(params);
		case "MyAds":
			return myAds(params);
		case "post":
			return post(params, files);
		case "deleteAd":
			return deleteAd(params);
		case "setRun":
			return setRun(params);
		case "getcraigslist":
			return craigslistPost(params);
		case "info":
			return info(params);
		case "PostCLAnum":
			return postClAnum(params);
		default:
			Reply reply = error("Unknown command " + cmd);
			reply.status = 404;
			return reply;
		}
	}

	private static Reply fetchCsp(Map<String, String> params) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		Board b = find(boards, board -> board.csp, intParam(params, "csp", 0));
		if (b != null) {
			m.put("csp", b.csp);
			m.put("master", b.master);
			m.put("name", b.name);
			m.put("clBaseUrl", b.clBaseUrl);
		}
		return json(m);
	}

	private static Reply categories(Map<String, String> params) {
		List<Object> sites = new ArrayList<Object>();
		Board b = find(boards, board -> board.csp, intParam(params, "mlist", 0));
		if (b != null) {
			List<Object> cats = new ArrayList<Object>();
			for (Category c : b.categories) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("name", c.name);
				m.put("path", c.path);
				m.put("cmd", c.cmd);
				m.put("master", b.master);
				m.put("csp", b.csp);
				m.put("cost", c.cost);
				m.put("canpost", c.canpost);
				m.put("level", c.level);
				cats.add(m);
			}
			Map<String, Object> site = new LinkedHashMap<String, Object>();
			site.put("name", b.name);
			site.put("categories", cats);
			sites.add(site);
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("sites", sites);
		return json(m);
	}

	private static Reply browse(Map<String, String> params, String query) {
		int csp = intParam(params, "csp", 0);
		String path = param(params, "path");
		String q = query == null ? null : query.toLowerCase(Locale.ROOT);
		List<Object> found = new ArrayList<Object>();
		for (Ad ad : ads) {
			if (!ad.path.startsWith(path) || !runsOn(ad, csp)) {
				continue;
			}
			if (q != null && !ad.liner.toLowerCase(Locale.ROOT).contains(q)
					&& !ad.html.toLowerCase(Locale.ROOT).contains(q)) {
				continue;
			}
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("anum", ad.anum);
			m.put("liner", ad.liner);
			m.put("path", ad.path);
			m.put("thumbpic", ad.thumbpic);
			m.put("starttime", ad.starttime);
			m.put("price", ad.price);
			found.add(m);
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("CraigsPlusAds", found);
		return json(m);
	}

	private static Reply view(Map<String, String> params) {
		Ad ad = ad(params);
		return html(ad == null ? "" : ad.html);
	}

	private static Reply login(Map<String, String> params) {
		User u = authenticate(params);
		if (u == null) {
			return error("Wrong email or password");
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status", "OK");
		m.put("id", u.id);
		m.put("username", u.username);
		m.put("csp", u.csp);
		return json(m);
	}

	private static Reply reply(Map<String, String> params) {
		User sender = userByEmail(param(params, "email"));
		if (sender == null) {
			return error("Unknown user");
		}
		User recipient = counterpart(params);
		if (recipient == null) {
			return error("Unknown recipient");
		}
		int anum = intParam(params, "anum", 0);
		Conversation c = conversation(anum, sender.id, recipient.id);
		if (c == null) {
			c = new Conversation();
			c.id = nextId(conversations, other -> other.id);
			c.anum = anum;
			c.users = new int[] { sender.id, recipient.id };
			conversations.add(c);
		}
		Message message = new Message();
		message.text = param(params, "msg");
		message.id = sender.id;
		message.time = now();
		c.messages.add(message);
		c.unread.add(recipient.id);
		c.unread.remove(sender.id);
		c.deleted.clear();
		return ok();
	}

	private static Reply messages(Map<String, String> params) {
		List<Object> list = new ArrayList<Object>();
		User u = authenticate(params);
		if (u != null) {
			for (Conversation c : conversations) {
				if (!c.has(u.id) || c.deleted.contains(u.id)) {
					continue;
				}
				User other = find(users, user -> user.id, c.other(u.id));
				Ad ad = find(ads, a -> a.anum, c.anum);
				List<Object> thread = new ArrayList<Object>();
				for (Message msg : c.messages) {
					Map<String, Object> m = new LinkedHashMap<String, Object>();
					m.put("text", msg.text);
					m.put("id", msg.id);
					m.put("time", msg.time);
					thread.add(m);
				}
				Map<String, Object> threadJson = new LinkedHashMap<String, Object>();
				threadJson.put("messages", thread);
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				m.put("anum", c.anum);
				m.put("fromid", other.id);
				m.put("avatar", "");
				m.put("displayname", other.username);
				m.put("id", c.id);
				m.put("thumbpic", ad == null ? 0 : ad.thumbpic);
				m.put("liner", ad == null ? "" : ad.liner);
				m.put("teaser", c.messages.isEmpty() ? "" : c.messages.get(c.messages.size() - 1).text);
				m.put("status", c.unread.contains(u.id) ? "unread" : "read");
				m.put("userid", String.valueOf(other.id));
				m.put("username", other.username);
				try {
					m.put("messagethread", mapper.writeValueAsString(threadJson));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
				list.add(m);
			}
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("messages", list);
		return json(m);
	}

	private static Reply deleteInbox(Map<String, String> params) {
		User u = userByEmail(param(params, "email"));
		if (u == null) {
			return error("Unknown user");
		}
		User other = counterpart(params);
		Conversation c = other == null ? null : conversation(intParam(params, "anum", 0), u.id, other.id);
		if (c == null) {
			return error("No such conversation");
		}
		c.deleted.add(u.id);
		return ok();
	}

	private static Map<String, Object> adJson(Ad ad) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("anum", ad.anum);
		m.put("liner", ad.liner);
		m.put("path", ad.path);
		m.put("price", ad.price);
		m.put("html", ad.html);
		m.put("thumbpic", ad.thumbpic);
		m.put("thumbsource", ad.thumbpic == 0 ? ""
				: "http://classifieds.example/ads/viewpic.php?type=T&pic=" + ad.thumbpic);
		m.put("starttime", ad.starttime);
		List<Object> runs = new ArrayList<Object>();
		for (Run r : ad.runs) {
			Map<String, Object> run = new LinkedHashMap<String, Object>();
			run.put("csp", r.csp);
			run.put("endtime", r.endtime);
			run.put("reference", r.reference);
			runs.add(run);
		}
		m.put("runs", runs);
		return m;
	}

	private static Reply myAds(Map<String, String> params) {
		List<Object> list = new ArrayList<Object>();
		User u = authenticate(params);
		if (u != null) {
			for (Ad ad : ads) {
				if (ad.owner == u.id) {
					list.add(adJson(ad));
				}
			}
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("myAds", list);
		return json(m);
	}

	private static Reply post(Map<String, String> params, Map<String, byte[]> files) {
		User u = userByEmail(param(params, "email"));
		if (u == null) {
			return error("Unknown user");
		}
		Ad ad = new Ad();
		ad.anum = nextId(ads, other -> other.anum);
		ad.owner = u.id;
		ad.liner = param(params, "liner");
		ad.price = param(params, "price");
		ad.path = param(params, "path");
		ad.html = param(params, "moreinfo");
		ad.starttime = now();
		byte[] bytes = files.get("pictures[]");
		if (bytes != null && bytes.length > 0) {
			Picture picture = new Picture();
			picture.id = nextId(pictures, other -> other.id);
			picture.bytes = bytes;
			picture.contentType = "image/jpeg";
			pictures.add(picture);
			ad.thumbpic = picture.id;
		}
		ads.add(ad);
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("status", "OK");
		m.put("anum", ad.anum);
		return json(m);
	}

	private static Reply deleteAd(Map<String, String> params) {
		Ad ad = ad(params);
		if (ad == null) {
			return error("Unknown ad");
		}
		ads.remove(ad);
		return ok();
	}

	private static Reply setRun(Map<String, String> params) {
		Ad ad = ad(params);
		if (ad == null) {
			return error("Unknown ad");
		}
		int csp = intParam(params, "csp", 0);
		if (intParam(params, "run", 0) == 1) {
			int days = intParam(params, "duration", -1);
			if (days == -1) {
				days = DEFAULT_RUN_DAYS;
			}
			putRun(ad, csp, now() + days * DAY, param(params, "reference"));
		} else {
			removeRun(ad, csp);
		}
		return json(adJson(ad));
	}

	private static Reply craigslistPost(Map<String, String> params) {
		Ad ad = ad(params);
		if (ad == null) {
			return error("Unknown ad");
		}
		int clcat = 0;
		for (Board b : boards) {
			for (Category c : b.categories) {
				if (clcat == 0 && c.path.equals(ad.path)) {
					clcat = c.clcatid;
				}
			}
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("postHTML", ad.html);
		m.put("clcat", clcat);
		return json(m);
	}

	private static Reply info(Map<String, String> params) {
		Ad ad = ad(params);
		if (ad == null) {
			return text(404, "text/html", "<html><body><p>No such ad.</p></body></html>");
		}
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder page = new StringBuilder();
		page.append("<html><head><meta charset=\"utf-8\"><title>").append(escape(ad.liner))
				.append("</title></head><body>");
		page.append("<h1>").append(escape(ad.liner)).append("</h1>");
		page.append("<p>Price: ").append(ad.price.isEmpty() ? "none" : "$" + escape(ad.price)).append("</p>");
		if (ad.runs.isEmpty()) {
			page.append("<p>Not running anywhere.</p>");
		} else {
			page.append("<ul>");
			for (Run r : ad.runs) {
				Board b = find(boards, board -> board.csp, r.csp);
				page.append("<li>").append(b == null ? "Site " + r.csp : escape(b.name))
						.append(" until ").append(day.format(new Date(r.endtime * 1000)));
				if (!r.reference.isEmpty()) {
					page.append(" (").append(escape(r.reference)).append(")");
				}
				page.append("</li>");
			}
			page.append("</ul>");
		}
		page.append("</body></html>");
		return html(page.toString());
	}

	private static Reply postClAnum(Map<String, String> params) {
		Ad ad = ad(params);
		if (ad == null) {
			return error("Unknown ad");
		}
		int days = intParam(params, "cldays", DEFAULT_RUN_DAYS);
		putRun(ad, CRAIGSLIST_CSP, now() + days * DAY, param(params, "clanum"));
		return ok();
	}

	private static Reply boardList() {
		StringBuilder page = new StringBuilder();
		page.append("<html><head><meta charset=\"utf-8\"><title>Boards</title></head><body><ul>");
		for (Board b : boards) {
			page.append("<li><a href=\"uba://board?SITE_NAME=").append(encode(b.name))
					.append("&csp=").append(b.csp)
					.append("&CLBASEURL=").append(encode(b.clBaseUrl))
					.append("\">").append(escape(b.name)).append("</a></li>");
		}
		page.append("</ul></body></html>");
		return html(page.toString());
	}

	private static Reply viewPicture(Map<String, String> params) {
		Picture picture = find(pictures, p -> p.id, intParam(params, "pic", 0));
		if (picture == null) {
			return notFound();
		}
		return new Reply(200, picture.contentType, picture.bytes);
	}

	private static Reply feed(String clcat, String query) {
		String q = query == null ? null : query.toLowerCase(Locale.ROOT);
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n<channel>\n");
		xml.append("<title>").append(escape(clcat)).append("</title>\n");
		List<RssItem> items = rss.get(clcat);
		if (items != null) {
			for (RssItem item : items) {
				if (q != null && !item.title().toLowerCase(Locale.ROOT).contains(q)) {
					continue;
				}
				xml.append("<item>");
				xml.append("<title>").append(escape(item.title())).append("</title>");
				xml.append("<link>").append(escape(item.link)).append("</link>");
				xml.append("<dc:source>").append(escape(item.link)).append("</dc:source>");
				xml.append("<dc:date>").append(escape(item.date)).append("</dc:date>");
				xml.append("</item>\n");
			}
		}
		xml.append("</channel>\n</rss>\n");
		return text(200, "text/xml", xml.toString());
	}

}
