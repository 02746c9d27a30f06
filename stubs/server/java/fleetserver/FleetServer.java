package fleetserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * A stand-in for the app's fleet server, which can't be had here: a small HTTP server on 127.0.0.1 (JDK
 * com.sun.net.httpserver, JSON through Gson) that answers the calls the app makes from state it
 * keeps in memory. It starts from fleetserver-data.json (class path, else stubs/server/data/): the demo driver
 * (userid "demo", password "demo123") with his loads, and the reference lists (states, cities for locating GPS pings,
 * duty status types, power units, POD types).
 *
 * Start: FleetServer.main [port] (default 8080), or start(port) (0 = any free port), port(), stop().
 *
 * Calls: POST /api/NAME with a JSON body (read as JSON whatever the content type). Every call but request_demo must
 * carry the userid and password of a driver, else FAIL. Replies: {"header":{result SUCCESS|FAIL, message (no commas),
 * subscription_changed (the driver's flag, "false"), http_status}, "body":{...}}. Plain GETs, no credentials:
 * files/images/pods/NAME (any uploaded image), files/images/logs/PAPER_LOG_ID.png (a day's log drawn as a graph).
 *
 * Load status ids (as the app's uDroveDataBaseAdapter): 1 current, 2 completed, 4 assigned, 5 assigned and accepted,
 * 3 declined (kept, not listed).
 * A day's duty statuses run from midnight: the status in force at midnight (off duty, 3, before the driver's first
 * status), then the day's own; each lasts until the next, the last until now (or the end of a past day). The summary
 * gives hours per kind and available_drive_time = 11 - driving hours, available_on_duty_time = 14 - (driving + on duty).
 *
 * State for tests (live objects, read them while the app is idle): driver(userid) (password, signature_url,
 * personal_conveyance_flag, subscription_changed, oilfield_exemption can be changed in place), dutyStatuses(userid),
 * pings(userid), loads(userid), load(userid, id), pods(userid), logInfo(userid), dayLog(userid, "MM-dd-yyyy"),
 * tickets(), imageBytes(name), dvirs(), fuelReceipts(), documents(), demoRequests();
 * setNow(time) fixes the clock (null = real clock). shared() is the one server of a test JVM, on a free port.
 */
public class FleetServer {

	static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("MM-dd-yyyy HH:mm");
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM-dd-yyyy");
	static final String[] LOAD_FIELDS = { "id", "load_status_type_id", "tracking_number", "load_start_date",
			"load_end_date", "origin_city", "origin_state_id", "dest_city", "dest_state_id", "start_odometer_reading",
			"end_odometer_reading", "shipper", "commodity", "pro_ship", "is_posted" };
	static final String[] EDITABLE_LOAD_FIELDS = { "load_start_date", "load_end_date", "origin_city", "origin_state_id",
			"dest_city", "dest_state_id", "start_odometer_reading", "end_odometer_reading", "shipper", "commodity",
			"pro_ship" };
	static final String[] LOG_INFO_FIELDS = { "log_info_id", "pro_shipping_no", "commodity", "power_unit", "trailer",
			"co_driver", "shipper", "log_date_time", "in_driving" };
	static final String[] POD_FIELDS = { "consignee", "broker", "recieved_by", "reference_no", "pod_date", "email_to" };
	static final String CURRENT = "1", COMPLETED = "2", DECLINED = "3", ASSIGNED = "4", ACCEPTED = "5";

	private static FleetServer shared;

	private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private final HttpServer http;
	private final ExecutorService pool;
	private final JsonObject data;
	private final Map<String, Driver> drivers = new LinkedHashMap<>();
	private final Map<String, Integer> counters = new HashMap<>();
	private final Map<String, JsonObject> paperLogs = new HashMap<>();
	private final List<JsonObject> tickets = new ArrayList<>(), dvirs = new ArrayList<>(),
			fuelReceipts = new ArrayList<>(), documents = new ArrayList<>(), demoRequests = new ArrayList<>();
	private final Map<String, byte[]> imageBytes = new HashMap<>();
	private volatile LocalDateTime fixedNow;

	/** What the server keeps per driver. */
	static class Driver {
		JsonObject info;
		final List<JsonObject> statuses = new ArrayList<>(), pings = new ArrayList<>(), loads = new ArrayList<>();
		final Map<String, JsonObject> dayLogs = new HashMap<>();
		JsonObject logInfo;
	}

	/** A refused call: its http_status and message. */
	static class Fail extends RuntimeException {
		final String status;

		Fail(String status, String message) {
			super(message);
			this.status = status;
		}
	}

	public static FleetServer start(int port) {
		try {
			return new FleetServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The one server of this JVM (tests), started on a free port on the first call. */
	public static synchronized FleetServer shared() {
		if (shared == null)
			shared = start(0);
		return shared;
	}

	public static void main(String[] args) {
		FleetServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Fleet server stand-in on http://127.0.0.1:" + server.port()
				+ "/  (demo driver: demo / demo123)");
	}

	private FleetServer(int port) throws IOException {
		data = readData();
		int lastLoadId = 0;
		for (JsonElement e : data.getAsJsonArray("drivers")) {
			Driver d = new Driver();
			d.info = e.getAsJsonObject().deepCopy();
			JsonElement loads = d.info.remove("loads");
			if (loads != null)
				for (JsonElement l : loads.getAsJsonArray()) {
					JsonObject load = l.getAsJsonObject();
					if (!load.has("pod"))
						load.add("pod", JsonNull.INSTANCE);
					d.loads.add(load);
					lastLoadId = Math.max(lastLoadId, Integer.parseInt(str(load, "id")));
				}
			drivers.put(str(d.info, "userid"), d);
		}
		counters.put("load", lastLoadId);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "fleetserver");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	private static JsonObject readData() throws IOException {
		InputStream in = FleetServer.class.getResourceAsStream("/fleetserver-data.json");
		if (in == null)
			in = new FileInputStream("stubs/server/data/fleetserver-data.json");
		try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(reader).getAsJsonObject();
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	// ---------------------------------------------------------------- state for tests

	public JsonObject driver(String userid) {
		return drivers.get(userid).info;
	}

	public List<JsonObject> dutyStatuses(String userid) {
		return drivers.get(userid).statuses;
	}

	public List<JsonObject> pings(String userid) {
		return drivers.get(userid).pings;
	}

	public List<JsonObject> loads(String userid) {
		return drivers.get(userid).loads;
	}

	public JsonObject load(String userid, String id) {
		for (JsonObject l : loads(userid))
			if (str(l, "id").equals(id))
				return l;
		return null;
	}

	public JsonObject logInfo(String userid) {
		return drivers.get(userid).logInfo;
	}

	public synchronized JsonObject dayLog(String userid, String date) {
		return dayLog(drivers.get(userid), date);
	}

	public List<JsonObject> tickets() {
		return tickets;
	}

	public byte[] imageBytes(String name) {
		return imageBytes.get(name);
	}

	public List<JsonObject> dvirs() {
		return dvirs;
	}

	public List<JsonObject> fuelReceipts() {
		return fuelReceipts;
	}

	public List<JsonObject> documents() {
		return documents;
	}

	public List<JsonObject> demoRequests() {
		return demoRequests;
	}

	public void setNow(LocalDateTime now) {
		fixedNow = now;
	}

	private LocalDateTime now() {
		LocalDateTime n = fixedNow;
		return n != null ? n : LocalDateTime.now();
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + port()) + "/";
			if (path.startsWith("api/")) {
				String body = text(ex.getRequestBody().readAllBytes());
				JsonObject reply;
				synchronized (this) {
					reply = call(path.substring(4), body, base);
				}
				int code = reply.getAsJsonObject("header").get("http_status").getAsString().equals("404") ? 404 : 200;
				send(ex, code, "application/json; charset=utf-8", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
				return;
			}
			byte[] image = null;
			if (ex.getRequestMethod().equals("GET") && path.startsWith("files/images/"))
				synchronized (this) {
					image = image(path.substring("files/images/".length()));
				}
			if (image == null)
				send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", image);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The body as UTF-8, or as ISO-8859-1 (Apache's StringEntity default) when it is no valid UTF-8. */
	private static String text(byte[] bytes) {
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, StandardCharsets.ISO_8859_1);
		}
	}

	private JsonObject call(String path, String body, String base) {
		String[] parts = path.replaceAll("/+$", "").split("/", 2);
		String name = parts[0], arg = parts.length > 1 ? parts[1] : "";
		Driver d = null;
		try {
			JsonElement parsed;
			try {
				parsed = JsonParser.parseString(body);
			} catch (RuntimeException e) {
				parsed = null;
			}
			if (parsed == null || !parsed.isJsonObject())
				throw new Fail("400", "The request is no JSON object");
			JsonObject req = parsed.getAsJsonObject();
			if (name.equals("request_demo"))
				return requestDemo(req);
			d = drivers.get(str(req, "userid"));
			if (d == null || !str(d.info, "password").equals(str(req, "password"))) {
				d = null;
				throw new Fail("401", "Invalid User name or Password");
			}
			return call(name, arg, req, d, base);
		} catch (Fail f) {
			return envelope(d, false, f.status, f.getMessage(), new JsonObject());
		} catch (RuntimeException e) {
			e.printStackTrace();
			return envelope(d, false, "500", "Server error " + e, new JsonObject());
		}
	}

	private JsonObject call(String name, String arg, JsonObject req, Driver d, String base) {
		switch (name) {
		case "authenticate": {
			if (req.has("registration_id"))
				d.info.add("registration_id", req.get("registration_id"));
			if (req.has("app_data"))
				d.info.add("app_data", req.get("app_data"));
			String sign = str(d.info, "signature_url");
			JsonObject b = new JsonObject();
			b.add("signature_url", sign.isEmpty() ? JsonNull.INSTANCE : new JsonPrimitive(absolute(base, sign)));
			b.addProperty("fuel_receipt_required", str(d.info, "fuel_receipt_required"));
			b.addProperty("expense_receipt_required", str(d.info, "expense_receipt_required"));
			JsonObject r = ok(d, "Login successful", b);
			r.getAsJsonObject("header").add("subscription_info", d.info.get("subscription_info"));
			return r;
		}
		case "tickets": {
			JsonObject t = stored(req);
			t.addProperty("ticket_id", String.valueOf(next("ticket")));
			tickets.add(t);
			return ok(d, "Ticket created", field("ticket_id", str(t, "ticket_id")));
		}
		case "get_all_meta_data": {
			JsonObject b = new JsonObject();
			for (String list : new String[] { "states", "duty_status_types", "power_units", "pod_types" })
				b.add(list, data.get(list).deepCopy());
			return ok(d, "Meta data", b);
		}
		case "get_personal_conveyance_flag":
		case "set_personal_conveyance_flag": {
			if (name.startsWith("set")) {
				String flag = str(req, "personal_conveyance_flag");
				if (!flag.equals("true") && !flag.equals("false"))
					throw new Fail("422", "personal_conveyance_flag must be true or false");
				d.info.addProperty("personal_conveyance_flag", flag);
			}
			String flag = str(d.info, "personal_conveyance_flag").equals("true") ? "true" : "false";
			return ok(d, "Personal conveyance is " + (flag.equals("true") ? "ON" : "OFF"),
					field("personal_conveyance_flag", flag));
		}
		case "save_gps_location": {
			number(req, "latitude");
			number(req, "longitude");
			d.pings.add(stored(req));
			return ok(d, "Location saved", new JsonObject());
		}
		case "get_location":
			return ok(d, "Location found", location(d));
		case "change_duty_status": {
			LocalDateTime time = dateTime(str(req, "duty_date_time"));
			String type = str(req, "duty_status_type_id");
			if (type.isEmpty() || type.equals("0"))
				throw new Fail("422", "Duty status is required");
			JsonObject s = stored(req);
			s.addProperty("duty_date_time", DATE_TIME.format(time));
			s.addProperty("duty_status_id", String.valueOf(next("duty_status")));
			d.statuses.add(s);
			JsonObject b = field("duty_status_id", str(s, "duty_status_id"));
			b.addProperty("duty_status_type_id", type);
			b.addProperty("duty_date_time", str(s, "duty_date_time"));
			return ok(d, "Duty status changed", b);
		}
		case "create_log_info": {
			JsonObject li = stored(req);
			li.remove("userid");
			li.addProperty("log_info_id", String.valueOf(next("log_info")));
			li.addProperty("in_driving", "true");
			d.logInfo = li;
			return ok(d, "Log info created", field("log_info_id", str(li, "log_info_id")));
		}
		case "update_log_info": {
			if (d.logInfo == null || !str(d.logInfo, "log_info_id").equals(str(req, "log_info_id")))
				throw new Fail("422", "Log info not found");
			for (Map.Entry<String, JsonElement> e : stored(req).entrySet())
				if (!e.getKey().equals("userid") && !e.getKey().equals("log_info_id"))
					d.logInfo.add(e.getKey(), e.getValue());
			return ok(d, "Log info updated", field("log_info_id", str(d.logInfo, "log_info_id")));
		}
		case "get_current_day_log": {
			String today = DAY.format(now());
			JsonObject b = new JsonObject();
			b.add("duty_statuses", dutyStatuses(d, today));
			JsonObject r = ok(d, "Current day log", b);
			r.add("summary", summary(d, today));
			JsonObject logInfo = new JsonObject();
			for (String key : LOG_INFO_FIELDS)
				logInfo.addProperty(key, d.logInfo == null ? "" : str(d.logInfo, key));
			if (d.logInfo == null)
				logInfo.addProperty("in_driving", "false");
			for (Map.Entry<String, JsonElement> e : paperLog(d, today, base).entrySet())
				logInfo.add(e.getKey(), e.getValue());
			r.add("log_info", logInfo);
			return r;
		}
		case "get_paper_log":
		case "get_current_day_paper_log": {
			JsonObject log = name.equals("get_paper_log") ? findLog(d, req) : dayLog(d, DAY.format(now()));
			return ok(d, "Paper log", paperLog(d, str(log, "log_date"), base));
		}
		case "approve_log": {
			JsonObject log = findLog(d, req);
			if (str(d.info, "signature_url").isEmpty())
				throw new Fail("422", "No signature on file");
			if (str(log, "log_date").equals(DAY.format(now())))
				throw new Fail("422", "Today's log cannot be approved before the day ends");
			log.addProperty("approved", "true");
			return ok(d, "Log approved", paperLog(d, str(log, "log_date"), base));
		}
		case "send_document": {
			JsonObject log = findLog(d, req);
			if (str(req, "email").isEmpty() && str(req, "fax").isEmpty())
				throw new Fail("422", "An e-mail address or fax number is required");
			JsonObject doc = stored(req);
			doc.addProperty("log_id", str(log, "paper_log_id"));
			doc.addProperty("log_date", str(log, "log_date"));
			doc.addProperty("document_id", String.valueOf(next("document")));
			documents.add(doc);
			return ok(d, "Document sent", doc);
		}
		case "upload": {
			byte[] bytes = base64(str(req, "bindata"));
			String url = storeImage(bytes, str(req, "file_ext"), str(req, "category"));
			return ok(d, "Image uploaded", field("url", url));
		}
		case "get_all_loads": {
			JsonArray loads = new JsonArray();
			for (JsonObject l : d.loads)
				if (!str(l, "load_status_type_id").equals(DECLINED))
					loads.add(loadReply(l));
			JsonObject b = new JsonObject();
			b.add("load_details", loads);
			return ok(d, "Loads", b);
		}
		case "loads":
			return ok(d, "Load created", loadReply(createLoad(d, req)));
		case "update_load":
			return updateLoad(d, req);
		case "pods": {
			JsonObject load = findLoad(d, str(req, "load_id"));
			JsonObject pod;
			if (load.get("pod").isJsonObject()) {
				pod = load.getAsJsonObject("pod");
			} else {
				pod = new JsonObject();
				pod.addProperty("pod_id", next("pod"));
				pod.addProperty("load_id", str(load, "id"));
				for (String key : POD_FIELDS)
					pod.addProperty(key, "");
				pod.add("pod_items", new JsonArray());
			}
			for (String key : POD_FIELDS)
				if (req.has(key))
					pod.addProperty(key, str(req, key));
			if (req.get("pod_items") instanceof JsonArray)
				for (JsonElement e : req.getAsJsonArray("pod_items")) {
					JsonObject item = e.getAsJsonObject();
					if (str(item, "pod_image_name").isEmpty())
						continue;
					JsonObject stored = new JsonObject();
					stored.addProperty("pod_type_id", integer(item, "pod_type_id"));
					stored.addProperty("pod_image_name", str(item, "pod_image_name"));
					stored.addProperty("is_posted", "true");
					pod.getAsJsonArray("pod_items").add(stored);
				}
			load.add("pod", pod);
			return ok(d, "POD saved", loadReply(load));
		}
		case "dvir":
			return ok(d, "DVIR submitted", record(req, dvirs, "dvir_id", "DVIR"));
		case "fuel_receipts":
			return ok(d, "Fuel receipt saved", record(req, fuelReceipts, "fuel_receipt_id", "FUEL"));
		default:
			throw new Fail("404", "Unknown call " + name);
		}
	}

	private JsonObject requestDemo(JsonObject req) {
		JsonObject r = stored(req);
		r.addProperty("request_id", String.valueOf(next("demo_request")));
		demoRequests.add(r);
		return envelope(null, true, "200", "Thank you for your request We will contact you soon",
				field("request_id", str(r, "request_id")));
	}

	// ---------------------------------------------------------------- replies and helpers

	private JsonObject ok(Driver d, String message, JsonObject body) {
		return envelope(d, true, "200", message, body);
	}

	private static JsonObject envelope(Driver d, boolean ok, String status, String message, JsonObject body) {
		JsonObject header = new JsonObject();
		header.addProperty("result", ok ? "SUCCESS" : "FAIL");
		header.addProperty("message", message.replace(",", ""));
		String changed = d == null ? "" : str(d.info, "subscription_changed");
		header.addProperty("subscription_changed", changed.isEmpty() ? "false" : changed);
		header.addProperty("http_status", status);
		JsonObject r = new JsonObject();
		r.add("header", header);
		r.add("body", body);
		return r;
	}

	private static JsonObject field(String key, String value) {
		JsonObject o = new JsonObject();
		o.addProperty(key, value);
		return o;
	}

	/** Text of a value: "" when absent or null, numbers and booleans as text, objects and arrays as JSON. */
	static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		if (e == null || e.isJsonNull())
			return "";
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	private static double number(JsonObject o, String key) {
		try {
			return Double.parseDouble(str(o, key));
		} catch (NumberFormatException e) {
			throw new Fail("422", key + " must be a number");
		}
	}

	private static int integer(JsonObject o, String key) {
		try {
			return Integer.parseInt(str(o, key).trim());
		} catch (NumberFormatException e) {
			throw new Fail("422", key + " must be a whole number");
		}
	}

	/** A copy of the request to keep: everything but the password. */
	private static JsonObject stored(JsonObject req) {
		JsonObject o = req.deepCopy();
		o.remove("password");
		return o;
	}

	private int next(String kind) {
		return counters.merge(kind, 1, Integer::sum);
	}

	private static String absolute(String base, String url) {
		return url.startsWith("http://") || url.startsWith("https://") ? url : base + url;
	}

	private static LocalDateTime dateTime(String text) {
		try {
			return LocalDateTime.parse(text.length() >= 16 ? text.substring(0, 16) : text, DATE_TIME);
		} catch (DateTimeParseException e) {
			throw new Fail("422", "duty_date_time must be MM-dd-yyyy HH:mm");
		}
	}

	private static byte[] base64(String text) {
		byte[] bytes;
		try {
			bytes = Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			bytes = new byte[0];
		}
		if (bytes.length == 0)
			throw new Fail("422", "bindata must hold the image in base64");
		return bytes;
	}

	private String storeImage(byte[] bytes, String ext, String category) {
		ext = ext.replaceAll("[^A-Za-z0-9]", "");
		String prefix = category.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
		String name = (prefix.isEmpty() ? "image" : prefix) + next("image") + "." + (ext.isEmpty() ? "jpg" : ext);
		imageBytes.put(name, bytes);
		return name;
	}

	/** Keeps a report (DVIR, fuel receipt) with a new id; each "bindata" in it becomes a stored image's "image_name". */
	private JsonObject record(JsonObject req, List<JsonObject> list, String idKey, String category) {
		JsonObject r = stored(req);
		storeImages(r, category);
		r.addProperty(idKey, String.valueOf(next(idKey)));
		list.add(r);
		return r;
	}

	private void storeImages(JsonElement e, String category) {
		if (e.isJsonArray())
			for (JsonElement item : e.getAsJsonArray())
				storeImages(item, category);
		if (!e.isJsonObject())
			return;
		JsonObject o = e.getAsJsonObject();
		if (o.has("bindata")) {
			String name = storeImage(base64(str(o, "bindata")), str(o, "file_ext"), category);
			o.remove("bindata");
			o.addProperty("image_name", name);
		}
		for (Map.Entry<String, JsonElement> entry : o.entrySet())
			storeImages(entry.getValue(), category);
	}

	// ---------------------------------------------------------------- location

	/** The city nearest to the last GPS ping, else the driver's home city. */
	private JsonObject location(Driver d) {
		JsonObject city = null;
		String lat, lon;
		if (d.pings.isEmpty()) {
			for (JsonElement e : data.getAsJsonArray("cities"))
				if (str(e.getAsJsonObject(), "city").equals(str(d.info, "home_city")))
					city = e.getAsJsonObject();
			lat = str(city, "latitude");
			lon = str(city, "longitude");
		} else {
			JsonObject ping = d.pings.get(d.pings.size() - 1);
			double la = number(ping, "latitude"), lo = number(ping, "longitude"), best = Double.MAX_VALUE;
			for (JsonElement e : data.getAsJsonArray("cities")) {
				JsonObject c = e.getAsJsonObject();
				double dLat = number(c, "latitude") - la;
				double dLon = (number(c, "longitude") - lo) * Math.cos(Math.toRadians(la));
				if (dLat * dLat + dLon * dLon < best) {
					best = dLat * dLat + dLon * dLon;
					city = c;
				}
			}
			lat = String.valueOf(la);
			lon = String.valueOf(lo);
		}
		int stateId = integer(city, "state_id");
		JsonObject b = field("city", str(city, "city"));
		b.addProperty("state_id", String.valueOf(stateId));
		b.addProperty("state_code", str(data.getAsJsonArray("states").get(stateId).getAsJsonObject(), "code"));
		b.addProperty("latitude", lat);
		b.addProperty("longitude", lon);
		return b;
	}

	// ---------------------------------------------------------------- duty statuses and logs

	/** One stretch of a day's statuses: type, start and minutes. */
	static class Stretch {
		String type, remarks;
		LocalDateTime from;
		long minutes;
	}

	private List<Stretch> stretches(Driver d, String day) {
		LocalDateTime start = LocalDate.parse(day, DAY).atStartOfDay(), end = start.plusDays(1);
		LocalDateTime limit = now().isBefore(end) ? now() : end;
		List<JsonObject> sorted = new ArrayList<>(d.statuses);
		sorted.sort(Comparator.comparing((JsonObject s) -> dateTime(str(s, "duty_date_time"))));
		List<Stretch> list = new ArrayList<>();
		for (JsonObject s : sorted) {
			LocalDateTime t = dateTime(str(s, "duty_date_time"));
			if (!t.isBefore(end))
				break;
			if (!t.isAfter(start))
				list.clear();
			else if (list.isEmpty())
				list.add(stretch("3", "", start));
			list.add(stretch(str(s, "duty_status_type_id"), str(s, "remarks"), t.isAfter(start) ? t : start));
		}
		for (int i = 0; i < list.size(); i++) {
			LocalDateTime to = i + 1 < list.size() ? list.get(i + 1).from : limit;
			list.get(i).minutes = Math.max(0, Duration.between(list.get(i).from, to.isBefore(limit) ? to : limit)
					.toMinutes());
		}
		return list;
	}

	private static Stretch stretch(String type, String remarks, LocalDateTime from) {
		Stretch s = new Stretch();
		s.type = type;
		s.remarks = remarks;
		s.from = from;
		return s;
	}

	private static String hours(long minutes) {
		return String.valueOf(Math.round(minutes / 60.0 * 100) / 100.0);
	}

	private JsonArray dutyStatuses(Driver d, String day) {
		JsonArray a = new JsonArray();
		for (Stretch s : stretches(d, day)) {
			JsonObject o = field("duty_status_type_id", s.type);
			o.addProperty("duty_date_time", DATE_TIME.format(s.from));
			o.addProperty("duty_hours", hours(s.minutes));
			o.addProperty("remarks", s.remarks);
			a.add(o);
		}
		return a;
	}

	/** Hours per kind of status for the day, and the driving and on-duty time left (11 and 14 hour rules). */
	private JsonObject summary(Driver d, String day) {
		long driving = 0, onDuty = 0, sleeper = 0, off = 0, wait = 0;
		String current = "";
		for (Stretch s : stretches(d, day)) {
			switch (s.type) {
			case "1": driving += s.minutes; break;
			case "2": sleeper += s.minutes; break;
			case "3": off += s.minutes; break;
			case "11": wait += s.minutes; break;
			default: onDuty += s.minutes;
			}
			current = s.type;
		}
		JsonObject o = field("log_date", day);
		o.addProperty("driving_hours", hours(driving));
		o.addProperty("on_duty_hours", hours(onDuty));
		o.addProperty("sleeper_hours", hours(sleeper));
		o.addProperty("off_duty_hours", hours(off));
		o.addProperty("oilfield_wait_hours", hours(wait));
		o.addProperty("available_drive_time", hours(Math.max(0, 11 * 60 - driving)));
		o.addProperty("available_on_duty_time", hours(Math.max(0, 14 * 60 - driving - onDuty)));
		o.addProperty("current_duty_status_type_id", current);
		return o;
	}

	/** The driver's log of a day, made with a new paper_log_id when first asked for. */
	private JsonObject dayLog(Driver d, String day) {
		JsonObject log = d.dayLogs.get(day);
		if (log == null) {
			log = field("paper_log_id", String.valueOf(next("paper_log")));
			log.addProperty("log_date", day);
			log.addProperty("approved", "false");
			log.addProperty("userid", str(d.info, "userid"));
			d.dayLogs.put(day, log);
			paperLogs.put(str(log, "paper_log_id"), log);
		}
		return log;
	}

	private JsonObject paperLog(Driver d, String day, String base) {
		JsonObject log = dayLog(d, day);
		JsonObject o = field("paper_log_id", str(log, "paper_log_id"));
		o.addProperty("log_date", day);
		o.addProperty("approved", str(log, "approved"));
		o.addProperty("oilfield_exemption_line", str(d.info, "oilfield_exemption").equals("true") ? "true" : "false");
		o.addProperty("paper_log_url", base + "files/images/logs/" + str(log, "paper_log_id") + ".png");
		return o;
	}

	/** The log named by log_id, else by log_date. */
	private JsonObject findLog(Driver d, JsonObject req) {
		if (!str(req, "log_id").isEmpty()) {
			JsonObject log = paperLogs.get(str(req, "log_id"));
			if (log != null && str(log, "userid").equals(str(d.info, "userid")))
				return log;
		} else if (!str(req, "log_date").isEmpty()) {
			try {
				return dayLog(d, DAY.format(LocalDate.parse(str(req, "log_date"), DAY)));
			} catch (DateTimeParseException e) {
				// not found below
			}
		}
		throw new Fail("422", "Log not found");
	}

	// ---------------------------------------------------------------- loads

	private static JsonObject loadReply(JsonObject load) {
		JsonObject o = new JsonObject();
		for (String key : LOAD_FIELDS)
			o.addProperty(key, str(load, key));
		JsonElement pod = load.get("pod");
		o.addProperty("pod_id", pod.isJsonObject() ? pod.getAsJsonObject().get("pod_id").getAsInt() : -1);
		o.add("pod", pod.deepCopy());
		return o;
	}

	private static JsonObject findLoad(Driver d, String id) {
		for (JsonObject l : d.loads)
			if (str(l, "id").equals(id))
				return l;
		throw new Fail("422", "Load not found");
	}

	/** A state id as text; "" allowed when not required. Ids are positions in the states list. */
	private String stateId(JsonObject req, String key, boolean required) {
		String id = str(req, key).trim();
		if (id.isEmpty() && !required)
			return id;
		try {
			int n = Integer.parseInt(id);
			if (n > 0 && n < data.getAsJsonArray("states").size())
				return id;
		} catch (NumberFormatException e) {
			// refused below
		}
		throw new Fail("422", key + " must be a state id");
	}

	private void copyLoadFields(JsonObject req, JsonObject load) {
		for (String key : EDITABLE_LOAD_FIELDS)
			if (req.has(key))
				load.addProperty(key, key.endsWith("state_id") ? stateId(req, key, false) : str(req, key));
	}

	private JsonObject createLoad(Driver d, JsonObject req) {
		if (str(req, "load_start_date").isEmpty() || str(req, "origin_city").isEmpty())
			throw new Fail("422", "Start date and origin city are required");
		stateId(req, "origin_state_id", true);
		for (JsonObject l : d.loads)
			need(!str(l, "load_status_type_id").equals(CURRENT), "Complete the current load first");
		JsonObject load = new JsonObject();
		for (String key : LOAD_FIELDS)
			load.addProperty(key, "");
		String id = String.valueOf(next("load"));
		load.addProperty("id", id);
		load.addProperty("tracking_number", "TRK" + id);
		load.addProperty("load_status_type_id", CURRENT);
		load.addProperty("is_posted", "true");
		copyLoadFields(req, load);
		load.add("pod", JsonNull.INSTANCE);
		d.loads.add(load);
		return load;
	}

	/** update_load: action accept, decline (reason), start, save or complete (with the load fields it changes). */
	private JsonObject updateLoad(Driver d, JsonObject req) {
		JsonObject load = findLoad(d, str(req, req.has("load_id") ? "load_id" : "id"));
		String status = str(load, "load_status_type_id"), action = str(req, "action"), message;
		switch (action) {
		case "accept":
			need(status.equals(ASSIGNED), "Only a new assigned load can be accepted");
			load.addProperty("load_status_type_id", ACCEPTED);
			message = "Load accepted";
			break;
		case "decline":
			need(status.equals(ASSIGNED) || status.equals(ACCEPTED), "Only an assigned load can be declined");
			load.addProperty("load_status_type_id", DECLINED);
			load.addProperty("decline_reason", str(req, "reason"));
			message = "Load declined";
			break;
		case "save":
			need(status.equals(CURRENT), "Only the current load can be changed");
			copyLoadFields(req, load);
			message = "Load saved";
			break;
		case "complete":
			need(status.equals(CURRENT), "Only the current load can be completed");
			stateId(req, "dest_state_id", true);
			need(!str(req, "dest_city").isEmpty() && !str(req, "load_end_date").isEmpty(),
					"Destination city and end date are required");
			for (JsonObject l : d.loads)
				need(!(str(l, "load_status_type_id").equals(COMPLETED) && str(l, "load_end_date").equals(str(req,
						"load_end_date"))), "Another completed load has this end date");
			copyLoadFields(req, load);
			load.addProperty("load_status_type_id", COMPLETED);
			message = "Load completed";
			break;
		default:
			throw new Fail("422", "action must be accept decline save or complete");
		}
		return ok(d, message, loadReply(load));
	}

	private static void need(boolean condition, String message) {
		if (!condition)
			throw new Fail("422", message);
	}

	// ---------------------------------------------------------------- images served by GET

	private byte[] image(String path) {
		String[] parts = path.split("/");
		String name = parts[parts.length - 1];
		if (path.startsWith("logs/") && name.endsWith(".png")) {
			JsonObject log = paperLogs.get(name.substring(0, name.length() - 4));
			return log == null ? null : drawLog(drivers.get(str(log, "userid")), str(log, "log_date"));
		}
		return imageBytes.get(name);
	}

	/** The day's log as a paper log grid: rows off duty, sleeper, driving, on duty; one column per hour. */
	private byte[] drawLog(Driver d, String day) {
		int cell = 24, left = 10, top = 10;
		BufferedImage image = new BufferedImage(left * 2 + 24 * cell, top * 2 + 4 * cell, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.LIGHT_GRAY);
		for (int h = 0; h <= 24; h++)
			g.drawLine(left + h * cell, top, left + h * cell, top + 4 * cell);
		for (int r = 0; r <= 4; r++)
			g.drawLine(left, top + r * cell, left + 24 * cell, top + r * cell);
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(3));
		LocalDateTime midnight = LocalDate.parse(day, DAY).atStartOfDay();
		int lastY = -1;
		for (Stretch s : stretches(d, day)) {
			int row = s.type.equals("3") || s.type.equals("11") ? 0 : s.type.equals("2") ? 1 : s.type.equals("1") ? 2 : 3;
			int y = top + row * cell + cell / 2;
			int x = left + (int) (Duration.between(midnight, s.from).toMinutes() * cell / 60);
			if (lastY >= 0)
				g.drawLine(x, lastY, x, y);
			g.drawLine(x, y, x + (int) (s.minutes * cell / 60), y);
			lastY = y;
		}
		g.dispose();
		return png(image);
	}

	private static byte[] png(BufferedImage image) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
