package stubs.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The backend stand-in reached by name over HTTPS from inside Robolectric, as the app reaches it. */
@RunWith(RobolectricTestRunner.class)
public class BackendStandInTest {

    @Before
    public void startBackend() {
        BackendStandIn.start();
    }

    @Test
    public void userIsVerifiedOnlyByTheLinkThenLogsInAndIsKnownByToken() throws Exception {
        String id = call("register", "email=ann@mail.example&password=pw1&contact=555", null).getString("result");
        assertEquals(409, call("register", "email=Ann@mail.example&password=other", null).getInt("code"));
        assertEquals(209, call("login", "username=ann@mail.example&password=pw1", null).getInt("code"));
        assertEquals(209, call("checkUserVerification", "user_id=" + id, null).getInt("code"));

        assertEquals(200, open(BackendStandIn.verificationLink("ann@mail.example"), null).getResponseCode());
        assertEquals(200, call("checkUserVerification", "user_id=" + id, null).getInt("code"));
        assertEquals(401, call("login", "username=ann@mail.example&password=wrong", null).getInt("code"));
        String token = call("login", "username=ann@mail.example&password=pw1", null).getString("result");

        JSONObject user = call("getUser", "", token).getJSONObject("result");
        assertEquals("ann@mail.example", user.getString("UserName"));
        assertEquals("555", user.getString("Contact"));
        JSONObject refused = call("getUser", "", token + "x");
        assertEquals(401, refused.getInt("code"));
        assertTrue(refused.getString("message").length() > 0);
    }

    @Test
    public void deviceHasOneOpenSessionUntilStopped() throws Exception {
        call("register", "email=bob@mail.example&password=pw", null);
        open(BackendStandIn.verificationLink("bob@mail.example"), null).getResponseCode();
        String token = call("login", "username=bob@mail.example&password=pw", null).getString("result");
        String fields = "patient_info=Bob+B&age=50&gender=M&duration=24&device_id=SPY-7";

        assertEquals(400, call("startSession", "patient_info=Bob&device_id=SPY-7", token).getInt("code"));
        String sessionId = call("startSession", fields, token).getJSONObject("result").getString("ID");
        assertEquals(409, call("startSession", fields, token).getInt("code"));
        JSONObject session = call("getDeviceSession", "device_id=SPY-7", null).getJSONObject("result");
        assertEquals(sessionId, session.getString("ID"));
        assertEquals("Bob B", session.getString("Patient_Info"));

        assertEquals(200, call("stopSession", "device_id=SPY-7&session_id=" + sessionId, token).getInt("code"));
        assertTrue(call("getDeviceSession", "device_id=SPY-7", token).isNull("result"));
        assertEquals(404, call("stopSession", "device_id=SPY-7&session_id=" + sessionId, token).getInt("code"));
    }

    private static JSONObject call(String name, String form, String token) throws Exception {
        HttpURLConnection connection = open("https://staging.ecg-backend.example/mobile/" + name, token);
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static HttpURLConnection open(String url, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (token != null)
            connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }
}
