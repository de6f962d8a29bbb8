package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The stand-in's rules, posted as the app's Webservices posts them. */
@SuppressWarnings("deprecation")
public class BackendServerTest {
    static final LocalDateTime T0 = LocalDateTime.of(2024, 3, 1, 9, 0);
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    static BackendServer server;

    @BeforeClass
    public static void startServer() {
        server = BackendServer.start(0);
        server.out = new PrintStream(console, true);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static void at(LocalDateTime t) {
        server.clock = Clock.fixed(t.atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault());
    }

    static String post(String endpoint, String... kv) throws IOException {
        HttpPost post = new HttpPost("http://127.0.0.1:" + server.getPort() + "/api/" + endpoint);
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        for (int i = 0; i < kv.length; i += 2) entity.addPart(kv[i], new StringBody(kv[i + 1]));
        post.setEntity(entity);
        return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
    }

    static String get(String pathAndQuery) throws IOException {
        HttpGet get = new HttpGet("http://127.0.0.1:" + server.getPort() + pathAndQuery);
        return EntityUtils.toString(new DefaultHttpClient().execute(get).getEntity());
    }

    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":(?:\"([^\"]*)\"|([^,}]*))").matcher(json);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }

    static boolean ok(String json) {
        return json.startsWith("{\"status\":true");
    }

    static String register(String name, String email, String mobile) throws IOException {
        return post("register", "name", name, "email", email, "mobile", mobile, "referral_code", "", "imei", "123");
    }

    static String lastOtp(String mobile) {
        Matcher m = Pattern.compile("SMS to " + mobile + ": (\\d{4})").matcher(console.toString());
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    static String fare(String city, String vehicle, String metres, String seconds, String helpers, String floor) throws IOException {
        return post("calculate_fare", "distance", metres, "floor", floor, "helpers", helpers, "vehicle", vehicle,
                "email", "", "city", city, "travel_time", seconds);
    }

    static String book(String mobile, String date, String time, String minutes, String payment, String vehicle) throws IOException {
        String r = post("insert_order", "pick_add", "Koramangala", "drop_add", "MG Road", "mobile", mobile, "order_travel_time", minutes,
                "date", date, "time", time, "vehicle", vehicle, "helpers", "1", "amount", "1000", "floor", "none",
                "payment_mode", payment, "pick_lat", "12.9352", "pick_lon", "77.6245", "drop_lat", "12.9756", "drop_lon", "77.6050");
        assertTrue(r, ok(r));
        return field(r, "trip_id");
    }

    static String status(String mobile, String trip) throws IOException {
        Matcher m = Pattern.compile("\"trip_id\":\"" + trip + "\"[^}]*\"status\":\"(\\w+)\"").matcher(post("track_order", "mobile", mobile));
        return m.find() ? m.group(1) : null;
    }

    @Test
    public void registrationLoginAndOtp() throws IOException {
        String r = register("Asha Rao", "asha@example.com", "9000000001");
        assertTrue(r, ok(r) && field(r, "refferal_code").startsWith("ASHA"));
        assertFalse(ok(register("Other", "other@example.com", "9000000001")));
        assertFalse(ok(register("Other", "ASHA@example.com", "9000000002")));

        String first = lastOtp("9000000001");
        assertTrue(ok(post("forgot_password", "mobile", "9000000001")));
        String second = lastOtp("9000000001");
        assertFalse(ok(post("verify_otp", "otp", first, "otp_for", "register", "mobile", "9000000001")));
        assertTrue(ok(post("verify_otp", "otp", second, "otp_for", "register", "mobile", "9000000001")));
        assertFalse(ok(post("forgot_password", "mobile", "9999999999")));

        r = post("reset_password", "password", "s3cret", "mobile", "9000000001");
        assertEquals("asha@example.com", field(r, "email"));
        assertFalse(ok(post("login", "mobile", "9000000001", "password", "wrong")));
        assertTrue(ok(post("login", "mobile", "9000000001", "password", "s3cret")));
    }

    @Test
    public void fareFollowsTheCityPricing() throws IOException {
        // Bangalore Mini: 250 up to 3 km, 12 a km beyond, 1 a minute, 200 a helper, 100 a floor
        assertEquals("260", field(fare("Bangalore", "tata ace", "2000.0", "600", "0", "none"), "total_charge"));
        assertEquals("954", field(fare("Bangalore", "tata ace", "10000.0", "1200", "2", "First"), "total_charge"));
        // Chennai Mega: 780 up to 5 km, 24 a km beyond, 2 a minute, 180 a helper, 100 a floor
        assertEquals("1480", field(fare("Chennai", "canter", "20000", "1800", "1", "Ground"), "total_charge"));
        assertFalse(ok(fare("Hyderabad", "tata ace", "2000", "600", "0", "none")));
        assertFalse(ok(fare("Bangalore", "bicycle", "2000", "600", "0", "none")));
        // a Mega trip above Rs 1500 gets offer 2 (no user: no LOT money offer)
        String r = fare("Bangalore", "canter", "30000", "3600", "0", "none");
        assertEquals("1545", field(r, "total_charge"));
        assertEquals("2", field(r, "id"));
    }

    @Test
    public void couponOncePerUser() throws IOException {
        register("Bala", "bala@example.com", "9000000011");
        register("Chitra", "chitra@example.com", "9000000012");
        String r = post("apply_coupon", "email", "bala@example.com", "coupon", "FIRST50");
        assertTrue(ok(r));
        assertEquals("3", field(r, "offid"));
        assertFalse(ok(post("apply_coupon", "email", "bala@example.com", "coupon", "FIRST50")));
        assertFalse(ok(post("apply_coupon", "email", "bala@example.com", "coupon", "NOSUCH")));
        assertTrue(ok(post("apply_coupon", "email", "chitra@example.com", "coupon", "first50")));
    }

    @Test
    public void orderStatusMovesWithTime() throws IOException {
        at(T0);
        String me = "9000000021";
        register("Devi", "devi@example.com", me);
        String trip = book(me, "2024-03-01", "10:00", "30", "cod", "tata 407");
        assertEquals("Unconfirmed", status(me, trip));
        assertFalse(ok(post("track_driver", "track_id", trip)));
        assertTrue(ok(post("notify_driver", "order_id", trip, "vehicle", "tata 407")));
        assertEquals("Confirmed", status(me, trip));
        assertFalse(ok(post("send_invoice", "email", "devi@example.com", "track_id", trip)));

        at(T0.plusMinutes(75)); // half-way through the trip: the driver is half-way to the drop
        assertEquals("Active", status(me, trip));
        String d = post("track_driver", "order_id", trip);
        assertEquals(12.9554, Double.parseDouble(field(d, "driver_lat")), 1e-6);
        assertEquals(field(d, "driver_vehicle_id"), field(d, "driver_assigned"));
        assertFalse(ok(post("rate_trip", "email", "devi@example.com", "trip_id", trip, "trating", "4.0", "drating", "5.0", "review", "")));

        at(T0.plusMinutes(95));
        assertEquals("Completed", status(me, trip));
        assertFalse(ok(post("cancel_order", "mobile", me, "email", "devi@example.com", "order_id", trip, "reason", "late")));
        assertTrue(ok(post("rate_trip", "email", "devi@example.com", "trip_id", trip, "trating", "4.0", "drating", "5.0", "review", "ok")));
        assertTrue(ok(post("send_invoice", "email", "devi@example.com", "track_id", trip)));
        String c = post("cashback", "mobile", me, "email", "devi@example.com");
        assertEquals(trip, field(c, "track_id"));
        assertEquals("50", field(c, "amount"));

        // online payment: the order waits in Processing, the gateway page leaves it unpaid
        String online = book(me, "01/03/2024", "11:30 am", "60", "online", "tata 407");
        post("notify_driver", "order_id", online, "vehicle", "tata 407");
        assertFalse(ok(post("online_payment", "mobile", me, "email", "devi@example.com", "order_id", online)));
        at(T0.plusHours(4));
        assertEquals("Processing", status(me, online));
        String pay = post("online_payment", "mobile", me, "email", "devi@example.com", "order_id", online);
        String link = field(pay, "insta_link");
        assertTrue(get(link.substring(link.indexOf("/pay?"))).contains("unpaid"));
        assertEquals("Processing", status(me, online));

        String later = book(me, "2024-03-02", "09:00", "30", "cod", "canter");
        assertTrue(ok(post("cancel_order", "mobile", me, "email", "devi@example.com", "order_id", later, "reason", "postponed")));
        assertEquals("Cancelled", status(me, later));
    }

    @Test
    public void geocodingFindsPlaces() throws IOException {
        String r = get("/maps/api/geocode/json?latlng=12.936,77.626&sensor=true");
        assertEquals("Koramangala", field(r, "long_name"));
        assertTrue(r.contains("\"long_name\":\"Bengaluru\""));
        assertTrue(get("/maps/api/geocode/json?latlng=15.455,75.01&sensor=true").contains("\"long_name\":\"Dharwad\""));
        assertTrue(get("/maps/api/geocode/json?latlng=28.61,77.20&sensor=true").contains("ZERO_RESULTS"));

        r = get("/maps/api/geocode/json?address=T.%20Nagar,%20Chennai&sensor=false");
        assertEquals("T. Nagar, Chennai, Tamil Nadu, India", field(r, "formatted_address"));
        assertEquals("13.0418", field(r, "lat"));
        r = get("/maps/api/geocode/json?address=road&sensor=false");
        assertTrue(r.contains("MG Road") && r.contains("Gokul Road") && !r.contains("Koramangala"));
    }
}
