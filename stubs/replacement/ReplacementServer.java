/*
 * Stand-in for every server the app talks to, none of which can be reached from here: the app's own
 * backend (accounts, master settings, check-in, rewards, redemption, profile, FAQ, menus, event
 * tracking, insights, prize wheel, images), the store locator with its tab-separated text format,
 * Facebook's graph calls, Twitter's timeline/tweet/follow calls, Foursquare's check-in and the video
 * feed. One small com.sun.net.httpserver server with in-memory state; its data comes from the plain
 * files in replacement/data/ on the classpath, and its images are solid-colour PNGs made in code.
 *
 * Runs point the JVM proxy (http.proxyHost/http.proxyPort) at it, so it answers for any host: the
 * request line then holds the absolute URI and the route is chosen by host, else by path. URLs that
 * it hands out name http://127.0.0.1:<port>/.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class ReplacementServer {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final String[] PROFILE_BOOLEANS = {"allow_email", "allow_new_products_push_notifications",
		"allow_events_notifications", "allow_new_features_push_notifications", "allow_new_premium_prizes_notifications",
		"allow_new_stores_push_notifications", "facebook_allow_places"};

	/** "METHOD host path?query" per request; POSTs add " " and the decoded form body (k=v&k=v). */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final String base;
	private final Date started = new Date();
	private final Random random = new Random();

	private final List<String[]> stores = readTable("stores.tsv");
	private final List<String[]> placards = readTable("placards.tsv");
	private final List<String[]> startRewards = readTable("rewards.tsv");
	private final List<String[]> videos = readTable("videos.tsv");

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private int nextUserId = 1000;
	private int nextRewardId = 5001;
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();

	private final Map<String, List<Map<String, Object>>> fbPosts = new HashMap<String, List<Map<String, Object>>>();
	private final Map<String, String> fbUsers = new HashMap<String, String>();
	private final Map<String, Set<String>> fbLikes = new HashMap<String, Set<String>>();
	private final Map<String, List<Map<String, Object>>> fbComments = new HashMap<String, List<Map<String, Object>>>();
	private final Map<String, List<Map<String, Object>>> timelines = new HashMap<String, List<Map<String, Object>>>();
	private final Set<String> followed = new HashSet<String>();
	private long nextTweetId = 1000000001L;
	private int nextFbId = 1;
	private int nextFoursquareId = 1;

	private static class User {
		int id;
		String email, password, token, deviceId;
		boolean anonymous;
		Date createdAt = new Date();
		final Map<String, String> fields = new LinkedHashMap<String, String>();
		int checkins, spins, redeemed;
		LocalDate lastCheckinDay;
		final List<Map<String, Object>> mobile = new ArrayList<Map<String, Object>>();
		final List<Map<String, Object>> community = new ArrayList<Map<String, Object>>();
		final Map<String, Map<String, Object>> promos = new HashMap<String, Map<String, Object>>();
	}

	private static class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private ReplacementServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		for (String[] a : readTable("accounts.tsv")) {
			User u = newUser(a[0], a[1], "seed");
			u.token = a[2];
			u.fields.put("first_name", a[3]);
			u.fields.put("last_name", a[4]);
			u.fields.put("city", a[5]);
			u.fields.put("state", a[6]);
			u.fields.put("zip", a[7]);
			u.fields.put("brand", a[8]);
			giveStartRewards(u);
		}
		for (String[] p : readTable("facebook.tsv")) {
			List<Map<String, Object>> page = posts(p[0]);
			page.add(map("id", p[0] + "_" + (page.size() + 1), "message", p[2], "picture", base + "/images/" + p[3],
				"created_time", fbTime(hoursAgo(p[1]))));
		}
		for (String[] t : readTable("twitter.tsv")) {
			timeline(t[0]).add(tweet(t[0], t[2], hoursAgo(t[1]), null));
		}
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public static ReplacementServer start(int port) {
		try {
			return new ReplacementServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("cannot start the replacement server on port " + port, e);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) {
		ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Replacement server on " + s.base + " (use it as the HTTP proxy)");
	}

	// ---------------------------------------------------------------------------------------------
	// Dispatch

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			}
			host = host.toLowerCase(Locale.US);
			String path = uri.getRawPath();
			String query = uri.getRawQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> params = new LinkedHashMap<String, String>();
			parseForm(query, params);
			Map<String, String> form = new LinkedHashMap<String, String>();
			parseForm(body, form);
			params.putAll(form);
			String method = ex.getRequestMethod();
			StringBuilder line = new StringBuilder(method + " " + host + " " + path + (query != null ? "?" + query : ""));
			if (method.equals("POST")) {
				line.append(" ").append(formText(form));
			}
			log.add(line.toString());
			if (method.equals("POST") && params.containsKey("_method")) {
				method = params.get("_method").toUpperCase(Locale.US);
			}
			synchronized (this) {
				r = route(method, host, uri.getPath(), params);
			}
		} catch (RuntimeException e) {
			r = json(500, map("errors", List.of("Server error: " + e)));
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		ex.getResponseBody().write(r.body);
		ex.close();
	}

	private Reply route(String method, String host, String path, Map<String, String> p) {
		if (host.equals("graph.facebook.com")) {
			return facebook(method, path, p);
		}
		if (host.endsWith("twitter.com")) {
			return twitter(method, path, p);
		}
		if (host.equals("api.foursquare.com")) {
			return foursquare(path, p);
		}
		if (host.equals("stores.example") || path.startsWith("/locator/")) {
			return locator(p);
		}
		if (host.equals("videos.example") && path.startsWith("/feeds/")) {
			return videoFeed(path);
		}
		if (path.startsWith("/videos/")) {
			return new Reply(200, "video/mp4", "\0\0\0\u0018ftypmp42\0\0\0\0mp42isom".getBytes(StandardCharsets.ISO_8859_1));
		}
		if (host.equals("events.rewards.example") || path.endsWith("/woa/insights/create")) {
			return json(200, map("status", "ok"));
		}
		if (host.startsWith("images") || path.startsWith("/images/")) {
			return png(path.substring(path.lastIndexOf('/') + 1));
		}
		if (path.startsWith("/menus/")) {
			return menus(path.substring(7));
		}
		if (path.startsWith("/api/v1/")) {
			return backend(method, path.substring(8).split("/"), p);
		}
		return json(404, map("errors", List.of("No route for " + host + path)));
	}

	// ---------------------------------------------------------------------------------------------
	// The app's own backend: <base>/api/v1/...

	private Reply backend(String method, String[] s, Map<String, String> p) {
		String first = s[0];
		if (s.length == 1 && first.equals("settings.json")) {
			String text = resource("settings.json").replace("@BASE@", base).replace("@TIMESTAMP@", zTime(started));
			return new Reply(200, "application/json", text.getBytes(StandardCharsets.UTF_8));
		}
		if (s.length == 1 && first.equals("faq.json")) {
			return new Reply(200, "application/json", resource("faq.json").getBytes(StandardCharsets.UTF_8));
		}
		if (first.equals("users")) {
			if (s.length == 1 && method.equals("POST")) {
				return signUp(p);
			}
			if (s.length == 2 && s[1].equals("email_exists")) {
				return json(200, map("exists", findByEmail(p.get("email")) != null));
			}
			if (s.length == 2 && s[1].equals("login")) {
				User u = findByEmail(p.get("email"));
				if (u == null || !u.password.equals(p.get("password"))) {
					return json(401, map("error", "Invalid email or password."));
				}
				u.deviceId = p.get("device_id");
				return json(200, userJson(u));
			}
			if (s.length == 2 && s[1].equals("send_reset_password_email")) {
				if (findByEmail(p.get("email")) == null) {
					return json(404, map("errors", List.of("Email not found")));
				}
				return json(200, map("status", "Reset instructions sent"));
			}
			User u = s.length > 1 ? users.get(s[1]) : null;
			if (u == null) {
				return json(404, map("error", "User not found.", "errors", List.of("User not found")));
			}
			if (s.length == 2 && method.equals("PUT")) {
				return updateProfile(u, p);
			}
			if (s.length == 3 && s[2].equals("checkin")) {
				return checkIn(u, p);
			}
			if (s.length == 3 && s[2].equals("wheel")) {
				if (!u.token.equals(p.get("security_token"))) {
					return json(401, map("error", "Invalid security token."));
				}
				return json(200, map("wheel", wheel(placards(p.get("meal_period")))));
			}
			if (s.length == 3 && s[2].equals("rewards")) {
				return json(200, map("mobile_prizes", u.mobile, "community_prizes", u.community));
			}
			if (s.length == 4 && method.equals("DELETE") && (s[2].equals("rewards") || s[2].equals("community_rewards"))) {
				List<Map<String, Object>> list = s[2].equals("rewards") ? u.mobile : u.community;
				Map<String, Object> reward = findReward(list, s[3]);
				if (reward == null) {
					return json(404, map("errors", List.of("Reward not found")));
				}
				list.remove(reward);
				return json(200, map("deleted", s[3]));
			}
		}
		if (first.equals("prizes") && s.length == 3 && (s[2].equals("redeem_in_store") || s[2].equals("redeem_shippable"))) {
			return redeem(s[1], s[2].equals("redeem_shippable"), p);
		}
		return json(404, map("errors", List.of("No route for /api/v1/" + String.join("/", s))));
	}

	private Reply signUp(Map<String, String> p) {
		if ("true".equals(p.get("anonymous"))) {
			User u = newUser(null, null, p.get("device_id"));
			u.anonymous = true;
			giveStartRewards(u);
			return json(200, userJson(u));
		}
		String email = p.get("user[email]");
		String password = p.get("user[password]");
		List<String> errors = new ArrayList<String>();
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			errors.add("Email is invalid");
		} else if (findByEmail(email) != null) {
			errors.add("Email has already been taken");
		}
		if (password == null || password.length() < 6) {
			errors.add("Password is too short (minimum is 6 characters)");
		}
		if (!errors.isEmpty()) {
			return json(422, map("errors", errors));
		}
		User u = newUser(email, password, p.get("device_id"));
		giveStartRewards(u);
		return json(200, userJson(u));
	}

	private User newUser(String email, String password, String deviceId) {
		User u = new User();
		u.id = nextUserId++;
		u.email = email;
		u.password = password;
		u.deviceId = deviceId;
		u.token = UUID.randomUUID().toString().replace("-", "");
		users.put(String.valueOf(u.id), u);
		return u;
	}

	private User findByEmail(String email) {
		for (User u : users.values()) {
			if (u.email != null && u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	private Map<String, Object> userJson(User u) {
		Map<String, Object> m = map("id", u.id, "email", u.email, "anonymous", u.anonymous);
		for (String key : new String[] {"first_name", "last_name", "address", "address2", "city", "state", "zip", "facebook_id"}) {
			m.put(key, u.fields.get(key));
		}
		for (String key : PROFILE_BOOLEANS) {
			m.put(key, "true".equals(u.fields.get(key)));
		}
		m.put("brand", u.fields.getOrDefault("brand", "carls"));
		m.put("visits", u.checkins);
		m.put("spins_used", u.spins);
		m.put("total_rewards_redeemed_count", u.redeemed);
		m.put("total_rewards_saved", u.mobile.size() + u.community.size());
		m.put("created_at", zTime(u.createdAt));
		m.put("security_token", u.token);
		return map("user", m);
	}

	private Reply updateProfile(User u, Map<String, String> p) {
		if (!u.token.equals(p.get("security_token"))) {
			return json(401, map("error", "Invalid security token."));
		}
		for (Map.Entry<String, String> e : p.entrySet()) {
			String k = e.getKey();
			if (k.startsWith("user[") && k.endsWith("]")) {
				u.fields.put(k.substring(5, k.length() - 1), e.getValue());
			}
		}
		return json(200, userJson(u));
	}

	private Reply checkIn(User u, Map<String, String> p) {
		if (!u.token.equals(p.get("security_token"))) {
			return json(401, map("error", "Your session has expired. Please log in again."));
		}
		if (store(p.get("location_id")) == null) {
			return json(404, map("error", "We could not find that restaurant."));
		}
		LocalDate today = LocalDate.now();
		if (today.equals(u.lastCheckinDay) && !"true".equals(p.get("multi_checkin"))) {
			String when = today.plusDays(1).atStartOfDay().format(DateTimeFormatter.ofPattern("EEEE, MMMM d 'at' h:mm a", Locale.US));
			return json(200, map("next_time", when));
		}
		u.lastCheckinDay = today;
		u.checkins++;
		Map<String, Object> reply = map("total_checkins", u.checkins, "settings_updated_at", zTime(started));
		if (u.checkins % 4 == 1) {
			// The app's rule: before 10:30 (client_time "HH:mm") the breakfast wheel applies.
			reply.put("wheel", wheel(u, placards(p.get("client_time").compareTo("10:30") < 0 ? "breakfast" : "lunch_dinner")));
		}
		if (u.checkins % 4 == 3) {
			// The check-in before a spin brings a special offer ($1 off a combo); it joins the rewards once saved or redeemed.
			String[] c = placards.get(3);
			Map<String, Object> promo = userReward(c[1], c[2], c[3], c[4], c[5], new Date(System.currentTimeMillis() + 7 * DAY));
			u.promos.put((String) promo.get("id"), promo);
			reply.put("promo", promo);
		}
		return json(200, reply);
	}

	/** A meal period's thirty placards: those served all day and that period's, in the table's order. */
	private List<String[]> placards(String mealPeriod) {
		List<String[]> cards = new ArrayList<String[]>();
		for (String[] c : placards) {
			if (c[6].equals("all_day") || c[6].equals(mealPeriod)) {
				cards.add(c);
			}
		}
		return cards;
	}

	/** A wheel of these placards and no prize, as the preview (GET users/<id>/wheel) shows it: it awards nothing. */
	private Map<String, Object> wheel(List<String[]> served) {
		List<Object> cards = new ArrayList<Object>();
		for (String[] c : served) {
			cards.add(reward(c[0], c[1], c[2], c[3], c[4], c[5], new Date(System.currentTimeMillis() + 60 * DAY)));
		}
		return map("id", 7, "texture", base + "/images/wheel.png", "users_prize_id", null, "placards", cards,
			"winning_locations", List.of());
	}

	/**
	 * A check-in's wheel: a random placard is the prize, and a copy of it joins the user's rewards. Now and then the
	 * wheel first stops on a premium prize that is still locked (unlocked at the next spin), and the user spins again.
	 */
	private Map<String, Object> wheel(User u, List<String[]> served) {
		Map<String, Object> wheel = wheel(served);
		int placard = random.nextInt(served.size());
		int locked = random.nextInt(served.size());
		boolean teaser = random.nextInt(3) == 0 && "redeemable".equals(served.get(locked)[5]);
		String[] c = served.get(placard);
		long latest = System.currentTimeMillis() + 60 * DAY;
		for (List<Map<String, Object>> list : List.of(u.mobile, u.community)) {
			for (Map<String, Object> r : list) {
				latest = Math.max(latest, ((Date) r.get("expires")).getTime() + DAY);
			}
		}
		Map<String, Object> prize = userReward(c[1], c[2], c[3], c[4], c[5], new Date(latest));
		u.mobile.add(prize);
		u.spins++;
		List<Object> locations = new ArrayList<Object>();
		if (teaser) {
			locations.add(map("placard", locked, "prize_id", served.get(locked)[0], "visits_remaining", 4));
		}
		locations.add(map("placard", placard, "prize_id", c[0], "visits_remaining", 0));
		wheel.put("users_prize_id", prize.get("id"));
		wheel.put("winning_locations", locations);
		return wheel;
	}

	private void giveStartRewards(User u) {
		for (String[] r : startRewards) {
			Date expires = new Date(System.currentTimeMillis() + Integer.parseInt(r[6]) * DAY);
			(r[0].equals("community") ? u.community : u.mobile).add(userReward(r[1], r[2], r[3], r[4], r[5], expires));
		}
	}

	private Map<String, Object> reward(String id, String title, String description, String legal, String icon, String kind, Date expires) {
		return map("id", id, "title", title, "description", description, "legal", legal, "icon", base + "/images/" + icon,
			"locked_until", 0, "code", "", "secondary_code", "", "expires_on", zTime(expires), "kind", kind, "expires", expires);
	}

	/** A reward of the user's own: a fresh id and a code to show at the counter. */
	private Map<String, Object> userReward(String title, String description, String legal, String icon, String kind, Date expires) {
		String id = String.valueOf(nextRewardId++);
		Map<String, Object> m = reward(id, title, description, legal, icon, kind, expires);
		m.put("code", String.format("HS%06d", random.nextInt(1000000)));
		m.put("secondary_code", id);
		return m;
	}

	private Map<String, Object> findReward(List<Map<String, Object>> list, String id) {
		for (Map<String, Object> r : list) {
			if (r.get("id").equals(id)) {
				return r;
			}
		}
		return null;
	}

	private Reply redeem(String rewardId, boolean shippable, Map<String, String> p) {
		User u = users.get(String.valueOf(p.get("user_id")));
		if (u == null || !u.token.equals(p.get("security_token"))) {
			return json(401, map("errors", List.of("Invalid user or security token")));
		}
		List<Map<String, Object>> list = u.mobile;
		Map<String, Object> reward = findReward(list, rewardId);
		if (reward == null) {
			list = u.community;
			reward = findReward(list, rewardId);
		}
		if (reward == null && u.promos.containsKey(rewardId)) {
			list = u.mobile;
			reward = u.promos.remove(rewardId);
			list.add(reward);
		}
		if (reward == null) {
			return json(404, map("errors", List.of("Reward not found")));
		}
		if (shippable != "redeemable".equals(reward.get("kind"))) {
			return json(422, map("errors", List.of(shippable ? "This reward is redeemed in a restaurant" : "This reward is shipped, not redeemed in a restaurant")));
		}
		if (shippable && (p.get("email") == null || p.get("email").isEmpty()) && u.email == null) {
			return json(422, map("errors", List.of("An e-mail address is needed to ship this reward")));
		}
		if (!"true".equals(p.get("confirm"))) {
			return json(200, map("status", "pending", "reward_id", rewardId));
		}
		list.remove(reward);
		u.redeemed++;
		return json(200, map("status", "redeemed", "reward_id", rewardId));
	}

	private Reply menus(String name) {
		String brand = name.startsWith("hardees") ? "hardees" : name.startsWith("carls") ? "carls" : null;
		if (brand == null) {
			return json(404, map("errors", List.of("No menu " + name)));
		}
		if (name.endsWith("_timestamp.txt")) {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return text(200, f.format(started) + "\n");
		}
		return new Reply(200, "application/json", resource(brand + "_menu.json").getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------------------------------------
	// Store locator: tab-separated text, code 00 with two header lines and one store per line

	private Reply locator(Map<String, String> p) {
		int count = p.containsKey("count") ? Integer.parseInt(p.get("count")) : 10;
		List<String[]> found = new ArrayList<String[]>();
		double lat, lon;
		if (p.containsKey("ll")) {
			String[] ll = p.get("ll").split(",");
			lat = Double.parseDouble(ll[0].trim());
			lon = Double.parseDouble(ll[1].trim());
			found.addAll(stores);
		} else if (p.containsKey("place") && !p.get("place").trim().isEmpty()) {
			String term = p.get("place").trim().toLowerCase(Locale.US);
			Set<String> places = new LinkedHashSet<String>();
			for (String[] s : stores) {
				String place = s[3] + ", " + s[4];
				if (place.toLowerCase(Locale.US).contains(term) || s[2].toLowerCase(Locale.US).contains(term)
					|| s[3].toLowerCase(Locale.US).contains(term) || s[4].toLowerCase(Locale.US).contains(term) || s[5].contains(term)) {
					found.add(s);
					places.add(place);
				}
			}
			if (found.isEmpty()) {
				return text(200, "01\tNo locations matched your search\n");
			}
			if (places.size() > 1) {
				return text(200, "03\tMultiple places matched your search\n" + String.join("\t", places) + "\n");
			}
			lat = 0;
			lon = 0;
			for (String[] s : found) {
				lat += Double.parseDouble(s[7]) / found.size();
				lon += Double.parseDouble(s[8]) / found.size();
			}
		} else {
			return text(200, "02\tA location (ll) or a place is required\n");
		}
		final double fLat = lat, fLon = lon;
		found.sort((a, b) -> Long.compare(feet(fLat, fLon, a), feet(fLat, fLon, b)));
		StringBuilder sb = new StringBuilder();
		sb.append("00\t").append(Math.min(count, found.size())).append(" locations\n");
		String[] header = new String[55];
		for (int i = 0; i < 55; i++) {
			header[i] = "field" + i;
		}
		String[] names = {"distance_ft", "rank", "id", "name", "street", "city", "state", "zip", "country", "phone", "fax", "latitude", "longitude"};
		System.arraycopy(names, 0, header, 0, names.length);
		header[47] = "foursquare_venue_id";
		header[53] = "radius_ft";
		header[54] = "event";
		sb.append(String.join("\t", header)).append("\n");
		for (int i = 0; i < found.size() && i < count; i++) {
			String[] s = found.get(i);
			String[] f = new String[55];
			java.util.Arrays.fill(f, "");
			f[0] = String.valueOf(feet(lat, lon, s));
			f[1] = String.valueOf(i + 1);
			System.arraycopy(s, 0, f, 2, 6);
			f[8] = "US";
			f[9] = s[6];
			f[11] = s[7];
			f[12] = s[8];
			f[47] = s[9];
			f[53] = s[10];
			f[54] = s[11];
			sb.append(String.join("\t", f)).append("\n");
		}
		return text(200, sb.toString());
	}

	/** Great-circle distance in feet from lat/lon to a store. */
	private static long feet(double lat, double lon, String[] store) {
		double la1 = Math.toRadians(lat), la2 = Math.toRadians(Double.parseDouble(store[7]));
		double dLa = la2 - la1, dLo = Math.toRadians(Double.parseDouble(store[8]) - lon);
		double a = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
		return Math.round(2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 20902231.0);
	}

	private String[] store(String id) {
		for (String[] s : stores) {
			if (s[0].equals(id)) {
				return s;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// Facebook graph (graph.facebook.com)

	private Reply facebook(String method, String path, Map<String, String> p) {
		String[] s = path.substring(1).split("/");
		String token = p.get("access_token");
		// Any non-empty access_token is accepted here, and the first time it is seen it gets a new
		// numeric user id; the real Graph API checks each token and answers one it does not know
		// with an OAuthException.
		String me = token == null || token.isEmpty() ? null : fbUsers.computeIfAbsent(token, t -> String.valueOf(100000000 + nextFbId++));
		if (s[0].equals("me")) {
			if (me == null) {
				return json(400, map("error", map("type", "OAuthException", "message", "An active access token must be used to query information about the current user.")));
			}
			s[0] = me;
		}
		String node = s[0];
		if (s.length == 1 && method.equals("GET")) {
			if (node.equals(me)) {
				return json(200, map("id", me, "name", "Rewards Member"));
			}
			if (!fbPosts.containsKey(node)) {
				return json(404, map("error", map("type", "GraphMethodException", "message", "Unknown object " + node)));
			}
			return json(200, map("id", node, "name", node, "picture", base + "/images/fb_" + node + ".png"));
		}
		if (s.length == 2 && (s[1].equals("posts") || s[1].equals("feed")) && method.equals("GET")) {
			List<Object> data = new ArrayList<Object>();
			for (Map<String, Object> post : posts(node)) {
				Map<String, Object> m = new LinkedHashMap<String, Object>(post);
				m.put("likes", map("count", fbLikes.getOrDefault(post.get("id"), Set.of()).size()));
				m.put("comments", map("count", fbComments.getOrDefault(post.get("id"), List.of()).size()));
				data.add(m);
			}
			return json(200, map("data", data));
		}
		if (s.length == 2 && method.equals("POST")) {
			if (me == null) {
				return json(400, map("error", map("type", "OAuthException", "message", "An active access token is required.")));
			}
			if (s[1].equals("feed") && node.equals(me)) {
				if (p.get("message") == null || p.get("message").isEmpty()) {
					return json(400, map("error", map("type", "OAuthException", "message", "(#100) A message is required")));
				}
				String id = me + "_" + (nextFbId++);
				posts(me).add(0, map("id", id, "message", p.get("message"), "picture", "", "created_time", fbTime(new Date())));
				return json(200, map("id", id));
			}
			Map<String, Object> post = fbPost(node);
			if (post == null) {
				return json(404, map("error", map("type", "GraphMethodException", "message", "Unsupported post request.")));
			}
			if (s[1].equals("likes")) {
				fbLikes.computeIfAbsent(node, k -> new LinkedHashSet<String>()).add(me);
				return json(200, map("id", node));
			}
			if (s[1].equals("comments") && p.get("message") != null && !p.get("message").isEmpty()) {
				String id = node + "_" + (nextFbId++);
				fbComments.computeIfAbsent(node, k -> new ArrayList<Map<String, Object>>()).add(map("id", id, "from", me, "message", p.get("message")));
				return json(200, map("id", id));
			}
		}
		return json(400, map("error", map("type", "GraphMethodException", "message", "Unsupported " + method + " request.")));
	}

	private List<Map<String, Object>> posts(String page) {
		return fbPosts.computeIfAbsent(page, k -> new ArrayList<Map<String, Object>>());
	}

	private Map<String, Object> fbPost(String id) {
		for (List<Map<String, Object>> list : fbPosts.values()) {
			Map<String, Object> post = findReward(list, id);
			if (post != null) {
				return post;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------
	// Twitter (twitter.com, api.twitter.com) and Foursquare (api.foursquare.com)

	private Reply twitter(String method, String path, Map<String, String> p) {
		if (path.startsWith("/status/user_timeline/") && path.endsWith(".json")) {
			String name = path.substring(22, path.length() - 5).toLowerCase(Locale.US);
			if (!timelines.containsKey(name)) {
				return json(404, map("error", "Not found"));
			}
			return json(200, timeline(name));
		}
		// A status is posted without checking oauth_token or any signature; Twitter's API refuses
		// updates that are not authenticated.
		if (path.equals("/1/statuses/update.json") && method.equals("POST")) {
			String status = p.get("status");
			if (status == null || status.isEmpty() || status.length() > 140) {
				return json(403, map("error", "A status of 1 to 140 characters is required."));
			}
			Map<String, Object> t = tweet("rewards_member", status, new Date(), p.get("in_reply_to_status_id"));
			timeline("rewards_member").add(0, t);
			return json(200, t);
		}
		if (path.equals("/1/friendships/create.json") && method.equals("POST")) {
			// Like the update route, this checks no signature and takes any oauth_token; a missing
			// one is kept in the follow key as the text "null".
			String name = String.valueOf(p.get("screen_name")).toLowerCase(Locale.US);
			if (!timelines.containsKey(name)) {
				return json(404, map("error", "User not found."));
			}
			// Follows are kept per signed-in Twitter user, i.e. per access token.
			if (!followed.add(p.get("oauth_token") + " " + name)) {
				return json(403, map("error", "You've already requested to follow " + name + "."));
			}
			return json(200, map("screen_name", name, "following", true));
		}
		return json(404, map("error", "Not found"));
	}

	private List<Map<String, Object>> timeline(String name) {
		return timelines.computeIfAbsent(name, k -> new ArrayList<Map<String, Object>>());
	}

	private Map<String, Object> tweet(String user, String text, Date at, String inReplyTo) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		long id = nextTweetId++;
		return map("id", id, "id_str", String.valueOf(id), "text", text, "created_at", f.format(at), "in_reply_to_status_id", inReplyTo,
			"user", map("screen_name", user, "profile_image_url", base + "/images/tw_" + user + ".png"));
	}

	private Reply foursquare(String path, Map<String, String> p) {
		if (!path.equals("/v2/checkins/add")) {
			return json(404, map("meta", map("code", 404, "errorType", "endpoint_error", "errorDetail", "No such endpoint")));
		}
		// Only checks that oauth_token is present and not empty; Foursquare's API also rejects
		// tokens it did not issue or that have been revoked.
		if (p.get("oauth_token") == null || p.get("oauth_token").isEmpty()) {
			return json(401, map("meta", map("code", 401, "errorType", "invalid_auth", "errorDetail", "OAuth token invalid or revoked.")));
		}
		for (String[] s : stores) {
			if (s[9].equals(p.get("venueId"))) {
				Map<String, Object> checkin = map("id", "4sq" + (nextFoursquareId++), "createdAt", System.currentTimeMillis() / 1000,
					"venue", map("id", s[9], "name", s[1]));
				return json(200, map("meta", map("code", 200), "response", map("checkin", checkin)));
			}
		}
		return json(400, map("meta", map("code", 400, "errorType", "param_error", "errorDetail", "Value " + p.get("venueId") + " is invalid for venue id")));
	}

	// ---------------------------------------------------------------------------------------------
	// Video feed (videos.example) and images

	private Reply videoFeed(String path) {
		String brand = path.substring(7).replace(".json", "");
		List<Object> list = new ArrayList<Object>();
		for (String[] v : videos) {
			if (v[0].equals(brand)) {
				list.add(map("id", v[1], "title", v[2], "thumbnail_url", base + "/images/thumb_" + v[1] + ".png",
					"video_url", base + "/videos/" + v[1] + ".mp4", "rtsp_url", "rtsp://127.0.0.1:" + port() + "/videos/" + v[1] + ".3gp"));
			}
		}
		if (list.isEmpty()) {
			return json(404, map("error", "No feed " + brand));
		}
		return json(200, map("videos", list));
	}

	/** A solid-colour PNG, one colour per name; the wheel texture is 1024x1024, the rest 64x64. */
	private Reply png(String name) {
		byte[] bytes = images.computeIfAbsent(name, n -> {
			int size = n.startsWith("wheel") ? 1024 : 64;
			BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
			float hue = (n.hashCode() & 0xffff) / 65536f;
			int rgb = Color.HSBtoRGB(hue, 0.6f, 0.9f);
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					img.setRGB(x, y, rgb);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(img, "png", out);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return out.toByteArray();
		});
		return new Reply(200, "image/png", bytes);
	}

	// ---------------------------------------------------------------------------------------------
	// Helpers: data files, forms, times, JSON

	private static String resource(String name) {
		InputStream in = ReplacementServer.class.getResourceAsStream("/replacement/data/" + name);
		if (in == null) {
			throw new IllegalStateException("missing data file /replacement/data/" + name);
		}
		try (InputStream i = in) {
			return new String(i.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Tab-separated lines; blank lines and lines starting with # are skipped. */
	private static List<String[]> readTable(String name) {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : resource(name).split("\n")) {
			if (!line.isBlank() && !line.startsWith("#")) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	private static void parseForm(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static String formText(Map<String, String> form) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : form.entrySet()) {
			sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/** The app's timestamp form, with a literal Z, read by the app in its local zone. */
	private static String zTime(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).format(d);
	}

	private static String fbTime(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	private static Date hoursAgo(String hours) {
		return new Date(System.currentTimeMillis() - Long.parseLong(hours) * 60 * 60 * 1000);
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static Reply text(int status, String text) {
		return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static Reply json(int status, Object value) {
		StringBuilder sb = new StringBuilder();
		writeJson(sb, value);
		return new Reply(status, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Maps, collections, strings, numbers, booleans and null; Date values are internal and left out. */
	private static void writeJson(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Number || v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (!(e.getValue() instanceof Date)) {
					sb.append(sep);
					writeJson(sb, String.valueOf(e.getKey()));
					sb.append(':');
					writeJson(sb, e.getValue());
					sep = ",";
				}
			}
			sb.append('}');
		} else if (v instanceof Collection) {
			sb.append('[');
			String sep = "";
			for (Object o : (Collection<?>) v) {
				sb.append(sep);
				writeJson(sb, o);
				sep = ",";
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : v.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < 0x20 || c > 0x7e) {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
	}
}
