/*
 * Starts one FleetServer on a free loopback port for the whole class, sends it JSON calls over
 * HTTP, and checks the reply header's result and a day-log summary worked out against a fixed
 * clock. Both tests share the server and its state, and it is stopped after them.
 */
package fleetserver;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FleetServerTest {

	private static FleetServer server;

	@BeforeClass
	public static void startServer() {
		server = FleetServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static JsonObject post(String call, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/api/" + call)
				.openConnection();
		// setDoOutput makes this a POST. A refused call still comes back with HTTP 200 and FAIL in
		// the header, because only unknown calls give 404, so getInputStream does not throw for
		// it.
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	private static String result(JsonObject reply) {
		return reply.getAsJsonObject("header").get("result").getAsString();
	}

	@Test
	public void wrongPasswordFails() throws Exception {
		assertEquals("FAIL", result(post("authenticate", "{\"userid\":\"demo\",\"password\":\"wrong\"}")));
		// Every call except request_demo checks the credentials, so get_location fails the same
		// way.
		assertEquals("FAIL", result(post("get_location", "{\"userid\":\"demo\",\"password\":\"wrong\"}")));
		assertEquals("SUCCESS", result(post("authenticate", "{\"userid\":\"demo\",\"password\":\"demo123\"}")));
	}

	@Test
	public void summaryFromTwoStatuses() throws Exception {
		// With the clock fixed at 10:00, off duty runs from midnight to the 06:00 driving status
		// (6.0 h), driving runs to 08:30 (2.5 h), and on duty runs until now (1.5 h); drive time
		// left is 11 - 2.5 = 8.5.
		server.setNow(LocalDateTime.of(2024, 3, 14, 10, 0));
		String creds = "\"userid\":\"demo\",\"password\":\"demo123\"";
		// The server reads only the first 16 characters of the time, so the trailing zone is
		// dropped.
		post("change_duty_status", "{" + creds + ",\"duty_status_type_id\":\"1\",\"duty_date_time\":\"03-14-2024 06:00 CDT\"}");
		post("change_duty_status", "{" + creds + ",\"duty_status_type_id\":\"4\",\"duty_date_time\":\"03-14-2024 08:30\"}");

		JsonObject reply = post("get_current_day_log", "{" + creds + "}");
		JsonArray statuses = reply.getAsJsonObject("body").getAsJsonArray("duty_statuses");
		assertEquals("[[3, 6.0], [1, 2.5], [4, 1.5]]", statuses.asList().stream()
				.map(s -> "[" + s.getAsJsonObject().get("duty_status_type_id").getAsString() + ", "
						+ s.getAsJsonObject().get("duty_hours").getAsString() + "]")
				.toList().toString());
		JsonObject summary = reply.getAsJsonObject("summary");
		assertEquals("2.5", summary.get("driving_hours").getAsString());
		assertEquals("1.5", summary.get("on_duty_hours").getAsString());
		assertEquals("6.0", summary.get("off_duty_hours").getAsString());
		assertEquals("8.5", summary.get("available_drive_time").getAsString());
	}
}
