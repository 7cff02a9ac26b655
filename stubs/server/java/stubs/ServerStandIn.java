/*
 * Stand-in for the SDK's own server, which can't be had here. It answers the requests the client
 * makes (unnamed/ServerSync, unnamed/RestClient, unnamed/GeofenceRequests, KLPlacesHistory):
 * Register, Update, Statistics, place recognition and the push/debug "matrix" channel, keeping all
 * state in memory. Tests and the example start it from code; main() from the command line.
 */
package stubs;

import android.content.Context;

import com.kl.kitlocate.shared.KLConstants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventType;
import unnamed.GlbSetting;
import unnamed.LocationDatabase;

/**
 * The server stand-in on 127.0.0.1. Every answer is HTTP 200 with a body (the client never checks
 * the status code). The client unescapes backslash-quote in every body before parsing, so values put
 * into answers (geofence names, global values) must not contain double quotes.
 */
public class ServerStandIn {
	/** Path of the push/debug ("matrix") channel; its absolute URL is sent as FETCH_KEY. */
	public static final String MATRIX_PATH = "KitLocate/ComConnection/Fetch";
	/** Seconds the client waits before its next push request, sent with every push answer. */
	public static final long PUSH_DELAY_SECONDS = 60;
	private static final String REFUSED = "{\"Status\":-1}";
	private static final String ROWS = "!=!=!=";
	private static final String CELLS = "!!@@!!";
	private static final String VALUES = "=-=-=-";
	// The client's date pattern (TimeUtil.formatDateCompact / parseDateCompact)
	private static final String DATE_PATTERN = "yyyyMMddkkmmssz";

	/** Consecutive points within the place radius of their running mean. */
	private static class Visit {
		double latitude;
		double longitude;
		long first;
		long last;
		int count;
		Visit(long time, double[] point) {
			latitude = point[0];
			longitude = point[1];
			first = last = time;
			count = 1;
		}
		void add(long time, double[] point) {
			count++;
			latitude += (point[0] - latitude) / count;
			longitude += (point[1] - longitude) / count;
			last = time;
		}
	}

	private final HttpServer server;
	private final String baseUrl;
	private final String apiKey = UUID.randomUUID().toString();
	private final Set<String> developerKeys = new HashSet<>();
	// user id -> the developer key it registered with
	private final Map<String, String> users = new LinkedHashMap<>();
	// GLB key id -> value, sent as the whole table in every Register and Update answer
	private final Map<Long, String> globals = new LinkedHashMap<>();
	// the 15 cells of each GEO row; cell 1, the user id, is "" for a geofence of every user
	private final List<String[]> geofences = new ArrayList<>();
	private final Map<String, List<JSONObject>> syncRequests = new HashMap<>();
	private final Map<String, List<JSONObject>> statistics = new HashMap<>();
	// user id -> time in ms -> {latitude, longitude, accuracy}
	private final Map<String, TreeMap<Long, double[]>> locations = new HashMap<>();

	private ServerStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The ids of the KLConstants keys named beside them, written out so that main() runs on a
		// plain JVM (loading KLConstants needs the Android runtime).
		globals.put(1009L, baseUrl); // ACTIVE_URL_ENDPOINT
		globals.put(1060L, baseUrl); // MAIN_SERVER_URL
		globals.put(1037L, baseUrl + MATRIX_PATH); // FETCH_KEY
		globals.put(1138L, apiKey); // STORED_KEY
		globals.put(1010L, apiKey); // API_KEY
		globals.put(1142L, "60000"); // SUCCESS_MIN_DELAY
		globals.put(1141L, "30000"); // SUCCESS_DELAY_RANGE
		globals.put(1036L, "60000"); // FAIL_MIN_DELAY
		globals.put(1035L, "30000"); // FAIL_DELAY_RANGE
		globals.put(1063L, "0"); // PARAMS_VERSION
		globals.put(1084L, "true"); // STATISTICS_ENABLED
		globals.put(1011L, "true"); // AUTO_COMMUNICATION
	}

	/** Starts a stand-in on a free port. */
	public static ServerStandIn start() throws IOException {
		return start(0);
	}

	/** Starts a stand-in on the given port (0: a free one). */
	public static ServerStandIn start(int port) throws IOException {
		ServerStandIn standIn = new ServerStandIn(port);
		standIn.server.start();
		return standIn;
	}

	public void stop() {
		server.stop(0);
	}

	/** The base URL, e.g. "http://127.0.0.1:40123/" (ends with "/"). */
	public String getBaseUrl() {
		return baseUrl;
	}

	/** Makes Register accept this developer key (the client's "AppKey"); any other key is refused. */
	public synchronized void addDeveloperKey(String developerKey) {
		developerKeys.add(developerKey);
	}

	/**
	 * Sets a row of the global table sent to every client (e.g. a statistics switch). The URL rows
	 * and delays set at start can be overridden the same way.
	 */
	public synchronized void setGlobal(GlbSetting<?> key, String value) {
		globals.put(key.getKey(), value);
	}

	/**
	 * Adds a server geofence, sent in the GEO table of the next Register or Update.
	 *
	 * @param userId   the user who gets it, or null for every user
	 * @param serverId the server id (unique)
	 * @param type     1 IN, 2 OUT, 0 NONE
	 * @param radius   the geofence (push) radius in meters
	 */
	public synchronized void addServerGeofence(String userId, String serverId, int type, double latitude, double longitude, float radius, String name) {
		geofences.add(new String[] {serverId, userId == null ? "" : userId, String.valueOf(type),
				String.valueOf(latitude), String.valueOf(longitude), String.valueOf(radius), "", "", "",
				name == null ? "" : name, "", "", "", "", "1"});
	}

	/** The user ids issued so far, in order. */
	public synchronized List<String> getUserIds() {
		return new ArrayList<>(users.keySet());
	}

	/** The Register and Update requests received from a user, in order. */
	public synchronized List<JSONObject> getSyncRequests(String userId) {
		return new ArrayList<>(listOf(syncRequests, userId));
	}

	/**
	 * The value of a field in the latest Register or Update request of a user that carried it
	 * (Update only sends changed fields), or null.
	 */
	public synchronized Object getLastValue(String userId, String field) {
		List<JSONObject> requests = listOf(syncRequests, userId);
		for (int i = requests.size() - 1; i >= 0; i--) {
			if (requests.get(i).has(field)) {
				return requests.get(i).opt(field);
			}
		}
		return null;
	}

	/** The statistic events (Type, Date, Content) received from a user, in order. */
	public synchronized List<JSONObject> getStatistics(String userId) {
		return new ArrayList<>(listOf(statistics, userId));
	}

	/**
	 * Points the SDK of this context at a server: seeds the local ACTIVE_URL_ENDPOINT_ENABLED,
	 * PRIMARY_SERVER_URL and PREFER_MAIN_URL_ENABLED and the global ACTIVE_URL_ENDPOINT and
	 * MAIN_SERVER_URL, the settings its RestClient resolves the URL from. Call it before init.
	 */
	public static void pointClientAt(Context context, String baseUrl) {
		LocationDatabase database = new LocationDatabase(context);
		database.putBoolean(KLConstants.ACTIVE_URL_ENDPOINT_ENABLED, true);
		database.putString(KLConstants.PRIMARY_SERVER_URL, baseUrl);
		database.putBoolean(KLConstants.PREFER_MAIN_URL_ENABLED, true);
		ArrayList<ArrayList<String>> rows = new ArrayList<>();
		rows.add(new ArrayList<>(Arrays.asList(String.valueOf(KLConstants.ACTIVE_URL_ENDPOINT.getKey()), baseUrl, "1")));
		rows.add(new ArrayList<>(Arrays.asList(String.valueOf(KLConstants.MAIN_SERVER_URL.getKey()), baseUrl, "1")));
		database.importGlbList(rows, false);
	}

	/**
	 * Starts a stand-in and prints its base URL. Arguments: a number is the port (default: a free
	 * one), anything else a developer key to accept.
	 */
	public static void main(String[] args) throws IOException {
		int port = 0;
		List<String> keys = new ArrayList<>();
		for (String arg : args) {
			if (arg.matches("\\d+")) {
				port = Integer.parseInt(arg);
			} else {
				keys.add(arg);
			}
		}
		ServerStandIn standIn = start(port);
		for (String key : keys) {
			standIn.addDeveloperKey(key);
		}
		System.out.println(standIn.getBaseUrl());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (this) {
				if (path.equals("/KitLocate/ComConnection/Register")) {
					answer = register(new JSONObject(body));
				} else if (path.equals("/KitLocate/ComConnection/Update")) {
					answer = update(new JSONObject(body));
				} else if (path.equals("/KitLocate/ComConnection/Statistics")) {
					answer = statistics(new JSONObject(body));
				} else if (path.equals("/KitLocate/Connection/KLPlaceRecognition")) {
					answer = places(parseForm(body));
				} else if (path.equals("/" + MATRIX_PATH)) {
					// The client drops the first character and the last two (closing one and its newline)
					answer = "\"" + matrix(parseForm(body).get("strMessage")) + "\"";
				} else {
					answer = REFUSED;
				}
			}
		} catch (Exception e) {
			answer = REFUSED;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A known developer key gets a new user id and the full GLB and GEO tables (section Status 1: replace). */
	private String register(JSONObject request) throws JSONException {
		String developerKey = request.optString("AppKey");
		if (!developerKeys.contains(developerKey)) {
			return REFUSED;
		}
		String userId = UUID.randomUUID().toString();
		users.put(userId, developerKey);
		received(userId, request);
		JSONObject answer = syncAnswer(userId, 1);
		answer.getJSONObject("Data").put("UserID", userId);
		return answer.toString();
	}

	/**
	 * A known user gets the full GLB and GEO tables again with section Status 0: the client then
	 * updates its rows in place. Always with Data, or the client commits nothing.
	 */
	private String update(JSONObject request) throws JSONException {
		String userId = request.optString("UserID");
		if (!users.containsKey(userId)) {
			return REFUSED;
		}
		received(userId, request);
		return syncAnswer(userId, 0).toString();
	}

	private void received(String userId, JSONObject request) {
		listOf(syncRequests, userId).add(request);
		JSONObject location = request.optJSONObject("Location");
		if (location != null) {
			addLocation(userId, location.optString("Time"), location.optDouble("Latitude"), location.optDouble("Longitude"), location.optDouble("Accuracy"));
		}
	}

	private JSONObject syncAnswer(String userId, int sectionStatus) throws JSONException {
		JSONArray glb = new JSONArray();
		for (Map.Entry<Long, String> global : globals.entrySet()) {
			glb.put(new JSONArray().put(String.valueOf(global.getKey())).put(global.getValue()).put("1"));
		}
		JSONArray geo = new JSONArray();
		for (String[] geofence : geofencesOf(userId)) {
			geo.put(new JSONArray(Arrays.asList(geofence)));
		}
		JSONObject data = new JSONObject().put("GLB", section(sectionStatus, glb)).put("GEO", section(sectionStatus, geo));
		return new JSONObject().put("Status", 0).put("Data", data);
	}

	private static JSONObject section(int status, JSONArray table) throws JSONException {
		return new JSONObject().put("Status", status).put("Data", new JSONObject().put("Version", "1").put("Table", table));
	}

	/** Stores the events of a known user; LOCATION events ([lat,lng,acc] at Date) also feed place recognition. */
	private String statistics(JSONObject request) {
		String userId = request.optString("userid");
		if (!users.containsKey(userId)) {
			return REFUSED;
		}
		JSONArray events = request.optJSONArray("statistics");
		String locationType = String.valueOf(EventType.LOCATION.getPriority());
		for (int i = 0; events != null && i < events.length(); i++) {
			JSONObject event = events.optJSONObject(i);
			if (event == null) {
				continue;
			}
			listOf(statistics, userId).add(event);
			JSONArray content = event.optJSONArray("Content");
			if (locationType.equals(event.optString("Type")) && content != null && content.length() >= 3) {
				addLocation(userId, event.optString("Date"), content.optDouble(0), content.optDouble(1), content.optDouble(2));
			}
		}
		return "{\"Status\":0}";
	}

	private void addLocation(String userId, String time, double latitude, double longitude, double accuracy) {
		Date date = parseDate(time);
		if (date != null && !Double.isNaN(latitude) && !Double.isNaN(longitude)) {
			TreeMap<Long, double[]> points = locations.computeIfAbsent(userId, k -> new TreeMap<>());
			points.put(date.getTime(), new double[] {latitude, longitude, Double.isNaN(accuracy) ? 0 : accuracy});
		}
	}

	/**
	 * Places from the user's locations between startTime and endTime, in time order: a point within
	 * placeRadius (+ accuracyFactor x its accuracy) meters of the current visit's mean joins it,
	 * otherwise it starts a new visit. A visit of at least minVerifications points spanning at least
	 * minTimeInPlace seconds is a place (defaults 2 points, 60 s, 100 m, factor 0).
	 */
	private String places(Map<String, String> form) throws JSONException {
		String userId = form.get("UserID");
		String developerKey = users.get(userId);
		if (developerKey == null || !developerKey.equals(form.get("AppKey"))) {
			return REFUSED;
		}
		Date start = parseDate(form.get("startTime"));
		Date end = parseDate(form.get("endTime"));
		int minVerifications = (int) number(form, "minVerifications", 2);
		double minSeconds = number(form, "minTimeInPlace", 60);
		double radius = number(form, "placeRadius", 100);
		double accuracyFactor = number(form, "accuracyFactor", 0);

		TreeMap<Long, double[]> points = locations.computeIfAbsent(userId, k -> new TreeMap<>());
		JSONArray result = new JSONArray();
		Visit visit = null;
		for (Map.Entry<Long, double[]> point : points.subMap(start == null ? Long.MIN_VALUE : start.getTime(), true, end == null ? Long.MAX_VALUE : end.getTime(), true).entrySet()) {
			double[] p = point.getValue();
			if (visit != null && distanceMeters(visit.latitude, visit.longitude, p[0], p[1]) <= radius + accuracyFactor * p[2]) {
				visit.add(point.getKey(), p);
			} else {
				addPlace(result, visit, minVerifications, minSeconds);
				visit = new Visit(point.getKey(), p);
			}
		}
		addPlace(result, visit, minVerifications, minSeconds);
		return new JSONObject().put("Status", 0).put("Data", new JSONObject().put("Result", result)).toString();
	}

	private static void addPlace(JSONArray result, Visit visit, int minVerifications, double minSeconds) throws JSONException {
		if (visit != null && visit.count >= minVerifications && (visit.last - visit.first) / 1000.0 >= minSeconds) {
			result.put(new JSONObject().put("Latitude", visit.latitude).put("Longitude", visit.longitude)
					.put("TimeVisitedStart", formatDate(visit.first)).put("TimeVisitedEnd", formatDate(visit.last)));
		}
	}

	/**
	 * The matrix channel: the message is "NAME!=!=!=userId!=!=!=apiKey!=!=!=params...". A push request
	 * is approved ("ACKACK") when every server id it lists is a geofence held for that user, otherwise
	 * denied ("NACK"); a debug request gets its parameters back as row 1. Anything else: one row only,
	 * which the client takes as no answer.
	 */
	private String matrix(String message) {
		String[] parts = message == null ? new String[0] : message.split(ROWS, -1);
		if (parts.length < 3 || !users.containsKey(parts[1]) || !apiKey.equals(parts[2])) {
			return "DENIED";
		}
		if (parts[0].equalsIgnoreCase("PUSHREQUEST") && parts.length >= 8) {
			Set<String> held = new HashSet<>();
			for (String[] geofence : geofencesOf(parts[1])) {
				held.add(geofence[0]);
			}
			boolean approved = !parts[7].isEmpty() && held.containsAll(Arrays.asList(parts[7].split(VALUES)));
			return parts[0] + ROWS + (approved ? "ACKACK" : "NACK") + VALUES + PUSH_DELAY_SECONDS;
		}
		if (parts[0].equalsIgnoreCase("DEBUGREQUEST")) {
			return parts[0] + ROWS + String.join(CELLS, Arrays.copyOfRange(parts, 3, parts.length));
		}
		return "DENIED";
	}

	private List<String[]> geofencesOf(String userId) {
		List<String[]> result = new ArrayList<>();
		for (String[] geofence : geofences) {
			if (geofence[1].isEmpty() || geofence[1].equals(userId)) {
				result.add(geofence);
			}
		}
		return result;
	}

	private static <T> List<T> listOf(Map<String, List<T>> map, String userId) {
		return map.computeIfAbsent(userId, k -> new ArrayList<>());
	}

	/** Form fields; a repeated field keeps its last value. */
	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				String[] nameValue = pair.split("=", 2);
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return form;
	}

	private static double number(Map<String, String> form, String name, double defaultValue) {
		try {
			return form.containsKey(name) ? Double.parseDouble(form.get(name)) : defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	private static Date parseDate(String date) {
		try {
			return date == null || date.isEmpty() ? null : new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	private static String formatDate(long time) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time));
	}

	/** Great-circle distance in meters. */
	private static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
