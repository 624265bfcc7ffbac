/*
 * A stand-in for the fleet JSON server and the map tile server, for the tests and the start (the
 * real servers cannot be reached here). It runs in the app's JVM on a free loopback port, sets the
 * system property finder.server to its URL, and answers:
 * - POST /Json.ashx?methodName=..&id=..&guid=..&checksum=.. : every answer is computed from the
 *   request and the fleet in the class path resource /fleet.json (users, groups, vehicles with
 *   their column values, trips, route points, alarms, weather cities; times relative to now);
 * - GET /maptile/... : a plain 256x256 PNG, one colour per map type;
 * - GET /icons/<name>.png : a small plain PNG whose colour comes from the name.
 */
package pl.valsaro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FleetServerStub {

	private static final String BAD_LOGIN = "Incorect user ID, password or checksum";
	private static final String NO_PERMISSION = "User hasn't got permission";
	private static final String NO_OBJECTS = "User don't have access to objects";
	private static final Pattern SERVER_DATE = Pattern.compile("/Date\\((-?\\d+)");
	private static final long MINUTE = 60000L;

	private final HttpServer server;
	private final JSONObject fleet;

	private FleetServerStub(final HttpServer server, final JSONObject fleet) {
		this.server = server;
		this.fleet = fleet;
	}

	public static FleetServerStub start() {
		try {
			final JSONObject fleet = new JSONObject(new String(readAll(FleetServerStub.class.getResourceAsStream("/fleet.json")), "UTF-8"));
			final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
			final FleetServerStub stub = new FleetServerStub(server, fleet);
			server.createContext("/", stub::handle);
			server.start();
			System.setProperty("finder.server", stub.url());
			return stub;
		} catch (IOException | JSONException | RuntimeException e) {
			throw new IllegalStateException("cannot start the fleet server stub", e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(final HttpExchange ex) throws IOException {
		try {
			final String path = ex.getRequestURI().getPath();
			if ("/Json.ashx".equals(path) && "POST".equals(ex.getRequestMethod())) {
				final String answer = call(ex.getRequestURI().getRawQuery(), new String(readAll(ex.getRequestBody()), "UTF-8"));
				send(ex, 200, "application/json; charset=utf-8", answer.getBytes("UTF-8"));
			} else if (path.startsWith("/maptile/")) {
				final int rgb = path.contains("/satellite.day/") ? 0x3d5c32 : path.contains("/hybrid.day/") ? 0x8c7a55 : 0xeae6d9;
				send(ex, 200, "image/png", png(256, rgb));
			} else if (path.startsWith("/icons/") && path.endsWith(".png")) {
				send(ex, 200, "image/png", png(24, path.hashCode() & 0xffffff));
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		} finally {
			ex.close();
		}
	}

	/** The JSON answer to one call. */
	private String call(final String rawQuery, final String body) throws Exception {
		final Map<String, String> query = new HashMap<String, String>();
		for (final String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
			final int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		final String method = query.get("methodName");
		// The app puts the same (already URL-encoded) id into the URL and into the checksum.
		final String rawId = query.get("id") == null ? "" : query.get("id");
		final String id = URLDecoder.decode(rawId, "UTF-8");
		JSONObject user = null;
		final JSONArray users = fleet.getJSONArray("Users");
		for (int i = 0; i < users.length(); i++) {
			final JSONObject u = users.getJSONObject(i);
			if ("Login".equals(method) ? u.getString("Name").equals(id) : String.valueOf(u.getInt("Id")).equals(id)) {
				user = u;
			}
		}
		if (user == null || !md5(query.get("guid") + rawId + md5(user.getString("Password"))).equals(query.get("checksum"))) {
			return error(1, BAD_LOGIN);
		}
		if ("Login".equals(method)) {
			// A user with "LoginError" 2 or 3 is refused at login itself with that error's text.
			if (user.has("LoginError")) {
				return error(user.getInt("LoginError"), user.getInt("LoginError") == 2 ? NO_PERMISSION : NO_OBJECTS);
			}
			return ok(new JSONObject().put("Id", user.getInt("Id")));
		}
		if (user.optBoolean("NoPermission")) {
			return error(2, NO_PERMISSION);
		}
		final JSONArray own = user.getJSONArray("Objects");
		if (own.length() == 0 && !"GetWeather".equals(method)) {
			return error(3, NO_OBJECTS);
		}
		final JSONObject req = new JSONObject(body);
		final JSONObject response = new JSONObject();
		final long now = System.currentTimeMillis();
		if ("GetObjectList".equals(method)) {
			final JSONArray objects = new JSONArray();
			final JSONArray groups = fleet.getJSONArray("Groups");
			for (int i = 0; i < groups.length(); i++) {
				final JSONObject g = groups.getJSONObject(i);
				boolean seen = false;
				for (int k = 0; k < own.length(); k++) {
					final JSONObject v = vehicle(own.getLong(k), own);
					seen |= v != null && v.getLong("ParentID") == g.getLong("ID");
				}
				if (seen) {
					objects.put(new JSONObject().put("ID", g.getLong("ID")).put("ParentID", g.getLong("ParentID"))
							.put("Name", g.getString("Name")).put("Type", g.getString("Type")).put("IconUrl", url() + g.getString("IconUrl")));
				}
			}
			for (int k = 0; k < own.length(); k++) {
				final JSONObject v = vehicle(own.getLong(k), own);
				if (v != null) {
					objects.put(new JSONObject().put("ID", v.getLong("ID")).put("ParentID", v.getLong("ParentID"))
							.put("Name", v.getString("Name")).put("Type", v.getString("Type")));
				}
			}
			response.put("Objects", objects);
		} else if ("GetObjectData".equals(method)) {
			final JSONArray columns = req.getJSONArray("Columns");
			final JSONArray ids = req.getJSONArray("Objects");
			final JSONArray objects = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				final JSONObject v = vehicle(ids.getJSONObject(i).getLong("Id"), own);
				if (v == null) {
					continue;
				}
				final JSONObject values = v.optJSONObject("Values");
				final JSONArray row = new JSONArray();
				for (int c = 0; values != null && c < columns.length(); c++) {
					final String column = columns.getString(c);
					if (column.equals("Name") || column.equals("ObjectId")) {
						row.put(column.equals("Name") ? v.getString("Name") : String.valueOf(v.getLong("ID")));
					} else if (column.equals("DeviceTime") || column.equals("GPSTime") || column.equals("SaveTime")) {
						row.put(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now - v.getLong("MinutesAgo") * MINUTE)));
					} else {
						row.put(values.optString(column));
					}
				}
				objects.put(new JSONObject().put("Id", v.getLong("ID")).put("Positions", values == null ? JSONObject.NULL : new JSONArray().put(row)));
			}
			response.put("Objects", objects);
		} else if ("GetObjectTrip".equals(method)) {
			final Calendar day = midnight(serverDate(req.getString("Date")), 0);
			final long dayStart = day.getTimeInMillis();
			day.add(Calendar.DAY_OF_MONTH, 1);
			final JSONArray ids = req.getJSONArray("Objects");
			final JSONArray objects = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				final JSONObject v = vehicle(ids.getJSONObject(i).getLong("Id"), own);
				if (v == null) {
					continue;
				}
				final JSONArray trips = new JSONArray();
				final JSONArray all = v.getJSONArray("Trips");
				for (int t = 0; t < all.length(); t++) {
					final JSONObject trip = all.getJSONObject(t);
					final long from = at(now, trip.getInt("Day"), trip.getInt("From"));
					final long to = at(now, trip.getInt("Day"), trip.getInt("To"));
					final List<double[]> points = route(v, from, to);
					if (from < dayStart || from >= day.getTimeInMillis() || points.isEmpty()) {
						continue;
					}
					double km = 0;
					for (int p = 1; p < points.size(); p++) {
						km += kilometres(points.get(p - 1), points.get(p));
					}
					final double[] start = points.get(0);
					final double[] end = points.get(points.size() - 1);
					trips.put(new JSONObject().put("SAd", trip.getString("SAd")).put("EAd", trip.getString("EAd"))
							.put("SLat", start[1]).put("SLong", start[2]).put("ELat", end[1]).put("ELong", end[2])
							.put("SDate", serverDate(from)).put("EDate", serverDate(to)).put("Tr", Math.round(km * 10) / 10.0));
				}
				objects.put(new JSONObject().put("Id", v.getLong("ID")).put("Trips", trips));
			}
			response.put("Objects", objects);
		} else if ("GetObjectRoute".equals(method)) {
			final JSONObject v = vehicle(req.getLong("Id"), own);
			final List<double[]> points = v == null ? new ArrayList<double[]>()
					: route(v, serverDate(req.getString("From")), serverDate(req.getString("To")));
			final JSONArray nodes = new JSONArray();
			for (int p = 0; p < points.size(); p++) {
				// DF: the zoom level from which this point lies DistanceFactor pixels (256-pixel
				// tiles) or more from the previous one; the ends are always shown.
				int df = 0;
				if (p > 0 && p < points.size() - 1) {
					final double[] a = points.get(p - 1);
					final double[] b = points.get(p);
					final double degrees = Math.hypot(b[1] - a[1], (b[2] - a[2]) * Math.cos(Math.toRadians(b[1])));
					df = (int) Math.max(0, Math.min(18, Math.ceil(Math.log(req.getDouble("DistanceFactor") * 360 / (256 * degrees)) / Math.log(2))));
				}
				nodes.put(new JSONObject().put("X", points.get(p)[2]).put("Y", points.get(p)[1]).put("DF", df));
			}
			response.put("ObjectRoutes", nodes);
		} else if ("GetAlarms".equals(method)) {
			final long from = serverDate(req.getString("DateFrom"));
			final long to = serverDate(req.getString("DateTo"));
			final JSONArray ids = req.getJSONArray("Id");
			final List<JSONObject> found = new ArrayList<JSONObject>();
			final JSONArray all = fleet.getJSONArray("Alarms");
			for (int a = 0; a < all.length(); a++) {
				final JSONObject alarm = all.getJSONObject(a);
				final long time = now - alarm.getLong("MinutesAgo") * MINUTE;
				for (int i = 0; i < ids.length(); i++) {
					if (ids.getLong(i) == alarm.getLong("ObjectID") && vehicle(ids.getLong(i), own) != null && time >= from && time <= to) {
						found.add(alarm);
						break;
					}
				}
			}
			Collections.sort(found, new Comparator<JSONObject>() {
				@Override
				public int compare(final JSONObject a, final JSONObject b) {
					return Long.compare(a.optLong("MinutesAgo"), b.optLong("MinutesAgo"));
				}
			});
			final JSONArray alarms = new JSONArray();
			for (int a = 0; a < found.size() && a < req.getInt("Top"); a++) {
				final JSONObject alarm = found.get(a);
				alarms.put(new JSONObject().put("ObjectID", alarm.getLong("ObjectID"))
						.put("Date", serverDate(now - alarm.getLong("MinutesAgo") * MINUTE))
						.put("x", alarm.getDouble("x")).put("y", alarm.getDouble("y"))
						.put("EventDescription", alarm.getString("EventDescription")).put("Address", alarm.getString("Address")));
			}
			response.put("Alarms", alarms);
		} else {
			final JSONArray cities = new JSONArray();
			final JSONArray all = fleet.getJSONArray("Cities");
			for (int c = 0; c < all.length(); c++) {
				final JSONObject city = all.getJSONObject(c);
				final double x = city.getDouble("X");
				final double y = city.getDouble("Y");
				if (x >= req.getDouble("MinX") && x <= req.getDouble("MaxX") && y >= req.getDouble("MinY") && y <= req.getDouble("MaxY")) {
					cities.put(city);
				}
			}
			response.put("Cities", cities);
		}
		return ok(response);
	}

	/** The vehicle with this id if the caller sees it, else null. */
	private JSONObject vehicle(final long id, final JSONArray own) throws JSONException {
		for (int k = 0; k < own.length(); k++) {
			if (own.getLong(k) == id) {
				final JSONArray vehicles = fleet.getJSONArray("Vehicles");
				for (int i = 0; i < vehicles.length(); i++) {
					if (vehicles.getJSONObject(i).getLong("ID") == id) {
						return vehicles.getJSONObject(i);
					}
				}
			}
		}
		return null;
	}

	/** The vehicle's route points {time, lat, lon} from..to, in time order as in the data. */
	private static List<double[]> route(final JSONObject vehicle, final long from, final long to) throws JSONException {
		final long now = System.currentTimeMillis();
		final List<double[]> points = new ArrayList<double[]>();
		final JSONArray route = vehicle.getJSONArray("Route");
		for (int i = 0; i < route.length(); i++) {
			final JSONArray p = route.getJSONArray(i);
			final long time = at(now, p.getInt(0), p.getInt(1));
			if (time >= from && time <= to) {
				points.add(new double[] {time, p.getDouble(2), p.getDouble(3)});
			}
		}
		return points;
	}

	/** The time daysAgo days before today (local time) at minute minutes after midnight. */
	private static long at(final long now, final int daysAgo, final int minute) {
		return midnight(now, daysAgo).getTimeInMillis() + minute * MINUTE;
	}

	private static Calendar midnight(final long time, final int daysBefore) {
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, -daysBefore);
		return c;
	}

	private static double kilometres(final double[] a, final double[] b) {
		final double dLat = Math.toRadians(b[1] - a[1]);
		final double dLon = Math.toRadians(b[2] - a[2]);
		final double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	private static long serverDate(final String text) {
		final Matcher m = SERVER_DATE.matcher(text);
		if (!m.find()) {
			throw new IllegalArgumentException("not a /Date(ms..)/ value: " + text);
		}
		return Long.parseLong(m.group(1));
	}

	private static String serverDate(final long time) {
		return "/Date(" + time + "+0100)/";
	}

	private static String ok(final JSONObject response) throws JSONException {
		return new JSONObject().put("Result", 0).put("Error", JSONObject.NULL).put("Response", response).toString();
	}

	private static String error(final int code, final String text) throws JSONException {
		return new JSONObject().put("Result", code).put("Error", text).put("Response", JSONObject.NULL).toString();
	}

	/** Lower-case hex MD5 of the UTF-8 bytes, 32 characters, as the app's MD5.get. */
	private static String md5(final String text) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
	}

	/** A size x size PNG filled with one colour. */
	private static byte[] png(final int size, final int rgb) throws IOException {
		final BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void send(final HttpExchange ex, final int status, final String type, final byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			final OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
	}

	private static byte[] readAll(final InputStream in) throws IOException {
		if (in == null) {
			throw new IOException("resource not found");
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
