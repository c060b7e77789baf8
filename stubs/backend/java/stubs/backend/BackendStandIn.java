package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's web backend, which cannot be had: one HTTPS server on 127.0.0.1:443 for
 * the three host names the app names, with its logic in memory and nothing canned.
 * staging.ecg-backend.example serves the mobile/* calls of APIUtil (users, e-mail verification,
 * Bearer tokens, one open session per device) and the verification links it "mails" (printed,
 * and kept for verificationLink); staging.example serves parameter sync (network path 2, kept
 * per device name) and multipart file and log uploads (network path 1, kept for uploads());
 * updates.example serves a firmware image of its own making. The JVM reaches it through
 * -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=stubs/backend/truststore.jks;
 * the server's key is stubs/backend/server.p12, read from the project folder.
 */
public final class BackendStandIn {
    public static final String API_HOST = "staging.ecg-backend.example";
    public static final String SYNC_HOST = "staging.example";
    public static final String UPDATES_HOST = "updates.example";
    public static final String PARAMETERS_PATH = "/index.php/admin/app_admin/receive_app";
    public static final String UPLOAD_PATH = "/EcgRest";
    public static final String FIRMWARE_PATH = "/ECG_FW_260831.bin";
    static final String KEYSTORE = "stubs/backend/server.p12";
    static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    /** The profile fields that register and updateUser take, as UserProfileActivity sends them. */
    static final String[] PROFILE_FIELDS = {"email", "password", "contact", "pinfo", "age", "weight", "sex", "smoker"};
    /** The parameter row as SpyderUtils.parseDevice reads it and uploadParameters sends it. */
    static final String[] PARAMETER_FIELDS = {"devicename", "_spyder", "is_marker", "timezone", "update_datetime",
            "update_offset", "update_status", "upload_log_status", "ipaddress", "port"};
    static final Pattern FILE_PART = Pattern.compile(";\\s*name=\"file\"");
    static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]+)\"");

    static HttpsServer server;
    static ExecutorService executor;
    static final SecureRandom random = new SecureRandom();
    static final Map<String, User> usersByEmail = new HashMap<>();
    static final Map<String, User> usersById = new HashMap<>();
    static final Map<String, User> usersByToken = new HashMap<>();
    static final Map<String, JSONObject> openSessions = new HashMap<>();
    static final Map<String, Map<String, String>> parameters = new HashMap<>();
    static final Map<String, byte[]> uploads = new LinkedHashMap<>();
    /** The file served at updates.example in place of firmwareImage(), as an admin would put one there; null for none. */
    static volatile byte[] firmware;
    static int parameterDownloads = 0;
    static int lastUserId = 0;
    static int lastSessionId = 1000;

    /** One account: its profile fields as sent, its verification key and its state. */
    static class User {
        final String id = String.valueOf(++lastUserId);
        final String key = secret();
        final Map<String, String> profile = new HashMap<>();
        boolean verified;
        boolean clinic;
    }

    /** Starts the server; a second call while it runs does nothing. */
    public static synchronized void start() {
        if (server != null)
            return;
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEYSTORE_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", BackendStandIn::handle);
            executor = Executors.newCachedThreadPool();
            server.setExecutor(executor);
            server.start();
        } catch (IOException e) {
            server = null;
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            server = null;
            throw new IllegalStateException(e);
        }
    }

    /** Stops the server and forgets everything it held. */
    public static synchronized void stop() {
        if (server == null)
            return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        usersByEmail.clear();
        usersById.clear();
        usersByToken.clear();
        openSessions.clear();
        parameters.clear();
        uploads.clear();
        firmware = null;
        parameterDownloads = 0;
    }

    /** The link of the last verification e-mail sent to this address, or null. */
    public static synchronized String verificationLink(String email) {
        User user = usersByEmail.get(email.toLowerCase());
        return user == null ? null : "https://" + API_HOST + "/verify?key=" + user.key;
    }

    /** Marks a registered user as a clinic user (clinic_user 1 in getUser), as the backend's admin would. */
    public static synchronized void setClinicUser(String email, boolean clinic) {
        usersByEmail.get(email.toLowerCase()).clinic = clinic;
    }

    /**
     * The parameter row kept for a device name, live; a device first seen gets the app's default
     * row (DatabaseCreator) under its name.
     */
    public static synchronized Map<String, String> deviceParameters(String deviceName) {
        return parameters.computeIfAbsent(deviceName, name -> new HashMap<>(Map.of("devicename", name,
                "_spyder", "webbio", "is_marker", "0", "timezone", "UTC", "update_datetime", "2015-1-1 01:01:01",
                "update_offset", "2", "update_status", "0", "upload_log_status", "1",
                "ipaddress", SYNC_HOST, "port", "443")));
    }

    /** How many times a device's parameters were asked for (data_type=down). */
    public static synchronized int parameterDownloads() {
        return parameterDownloads;
    }

    /** The files received by upload, by file name, in the order they arrived. */
    public static synchronized Map<String, byte[]> uploads() {
        return new LinkedHashMap<>(uploads);
    }

    /** The firmware image served at updates.example: 1001 bytes from a fixed seed, not a multiple of 8. */
    public static byte[] firmwareImage() {
        byte[] image = new byte[1001];
        new Random(260831).nextBytes(image);
        return image;
    }

    /** Puts another file at updates.example in place of firmwareImage() (an admin's mistake, say); null restores it. */
    public static void setFirmware(byte[] image) {
        firmware = image;
    }

    static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0].toLowerCase();
        String path = exchange.getRequestURI().getPath();
        int status = 500;
        try {
            if (host.equals(API_HOST) && path.equals("/verify")) {
                status = verify(query(exchange.getRequestURI().getRawQuery()).get("key"));
                send(exchange, status, "text/plain; charset=utf-8", (status == 200 ? "Thank you: your e-mail address is verified."
                        : "This verification link is unknown.").getBytes(StandardCharsets.UTF_8));
            } else if (host.equals(API_HOST)) {
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                status = sendJson(exchange, mobile(path, query(body), auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null));
            } else if (host.equals(SYNC_HOST) && path.equals(PARAMETERS_PATH)) {
                status = sendJson(exchange, parameterSync(query(exchange.getRequestURI().getRawQuery())));
            } else if (host.equals(SYNC_HOST) && path.equals(UPLOAD_PATH)) {
                status = upload(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
                send(exchange, status, "text/plain", (status == 203 ? "Stored" : "No file part").getBytes(StandardCharsets.UTF_8));
            } else if (host.equals(UPDATES_HOST) && path.equals(FIRMWARE_PATH)) {
                send(exchange, status = 200, "application/octet-stream", firmware != null ? firmware : firmwareImage());
            } else {
                status = sendJson(exchange, reply(404, "Not found: " + host + path, null));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println("[backend stand-in] " + exchange.getRequestMethod() + " " + host + path + (query == null ? "" : "?" + query) + " -> " + status);
        }
    }

    /** The mobile/* calls of APIUtil: form fields in, {code, message, result} out. */
    static synchronized JSONObject mobile(String path, Map<String, String> form, String token) throws JSONException {
        User user = token == null ? null : usersByToken.get(token);
        String refusal = token == null ? "Not logged in: please log in first." : "Your login is no longer valid: please log in again.";
        switch (path) {
            case "/mobile/register":
                return register(form);
            case "/mobile/login": {
                User found = usersByEmail.get(String.valueOf(form.get("username")).toLowerCase());
                if (found == null || !found.profile.get("password").equals(form.get("password")))
                    return reply(401, "Wrong e-mail address or password.", null);
                if (!found.verified)
                    return reply(209, "Please verify your e-mail address first.", found.id);
                String newToken = secret();
                usersByToken.put(newToken, found);
                return reply(200, "Logged in.", newToken);
            }
            case "/mobile/requestVerificationEmail": {
                User found = usersById.get(form.get("user_id"));
                if (found == null)
                    return reply(404, "Unknown user.", null);
                if (found.verified)
                    return reply(409, "This e-mail address is already verified.", null);
                mail(found);
                return reply(200, "A verification e-mail was sent to " + found.profile.get("email") + ".", null);
            }
            case "/mobile/checkUserVerification": {
                User found = usersById.get(form.get("user_id"));
                if (found == null)
                    return reply(404, "Unknown user.", null);
                return found.verified ? reply(200, "Your e-mail address is verified.", found.id)
                        : reply(209, "Your e-mail address is not verified yet.", found.id);
            }
            case "/mobile/getDeviceSession": {
                // The device's session is shown to whoever holds the device; a token, when sent, must be valid
                if (token != null && user == null)
                    return reply(401, refusal, null);
                if (blank(form.get("device_id")))
                    return reply(400, "Missing field: device_id", null);
                JSONObject session = openSessions.get(form.get("device_id"));
                return reply(200, session == null ? "No open session." : "Open session.", session);
            }
            case "/mobile/getUser":
                return user == null ? reply(401, refusal, null) : reply(200, "User details.", userJson(user));
            case "/mobile/updateUser":
                return user == null ? reply(401, refusal, null) : updateUser(user, form);
            case "/mobile/startSession":
                return user == null ? reply(401, refusal, null) : startSession(user, form);
            case "/mobile/stopSession": {
                if (user == null)
                    return reply(401, refusal, null);
                JSONObject session = openSessions.get(form.get("device_id"));
                if (session == null || !session.getString("ID").equals(form.get("session_id")))
                    return reply(404, "No open session " + form.get("session_id") + " on device " + form.get("device_id") + ".", null);
                openSessions.remove(form.get("device_id"));
                return reply(200, "Session stopped.", session);
            }
            default:
                return reply(404, "Unknown call: " + path, null);
        }
    }

    /** A new user is unverified and gets a verification e-mail; a taken address is refused. */
    static JSONObject register(Map<String, String> form) throws JSONException {
        if (blank(form.get("email")) || blank(form.get("password")))
            return reply(400, "An e-mail address and a password are required.", null);
        if (usersByEmail.containsKey(form.get("email").toLowerCase()))
            return reply(409, "The e-mail address " + form.get("email") + " is already registered.", null);
        User user = new User();
        for (String field : PROFILE_FIELDS)
            if (form.containsKey(field))
                user.profile.put(field, form.get(field));
        usersByEmail.put(form.get("email").toLowerCase(), user);
        usersById.put(user.id, user);
        mail(user);
        return reply(209, "Please verify your e-mail address.", user.id);
    }

    /** Changes the fields sent; another user's e-mail address is refused. */
    static JSONObject updateUser(User user, Map<String, String> form) throws JSONException {
        String email = form.get("email");
        if (email != null && usersByEmail.containsKey(email.toLowerCase()) && usersByEmail.get(email.toLowerCase()) != user)
            return reply(409, "The e-mail address " + email + " is already registered.", null);
        if (email != null) {
            usersByEmail.remove(user.profile.get("email").toLowerCase());
            usersByEmail.put(email.toLowerCase(), user);
        }
        for (String field : PROFILE_FIELDS)
            if (form.containsKey(field))
                user.profile.put(field, form.get(field));
        return reply(200, "Profile updated.", userJson(user));
    }

    /** Opens a session on a device that has none open. */
    static JSONObject startSession(User user, Map<String, String> form) throws JSONException {
        for (String field : new String[] {"patient_info", "age", "gender", "duration", "device_id"})
            if (blank(form.get(field)))
                return reply(400, "Missing field: " + field, null);
        String device = form.get("device_id");
        if (openSessions.containsKey(device))
            return reply(409, "Device " + device + " already has an open session (" + openSessions.get(device).getString("ID") + ").", null);
        JSONObject session = new JSONObject();
        session.put("ID", String.valueOf(++lastSessionId));
        session.put("Patient_Info", form.get("patient_info"));
        session.put("Age", form.get("age"));
        session.put("Gender", form.get("gender"));
        session.put("Duration", form.get("duration"));
        session.put("Device_ID", device);
        session.put("User_ID", user.id);
        openSessions.put(device, session);
        return reply(200, "Session started.", session);
    }

    /** The user as getUser answers it, with the keys UserProfileActivity and CommonUtil read. */
    static JSONObject userJson(User user) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("ID", user.id);
        json.put("UserName", user.profile.get("email"));
        json.put("Contact", user.profile.get("contact"));
        for (String field : new String[] {"pinfo", "age", "weight", "sex", "smoker"})
            json.put(field, user.profile.get(field));
        json.put("clinic_user", user.clinic ? 1 : 0);
        return json;
    }

    /** Following a verification link verifies its user: 200, or 404 for an unknown key. */
    static synchronized int verify(String key) {
        for (User user : usersById.values()) {
            if (user.key.equals(key)) {
                user.verified = true;
                return 200;
            }
        }
        return 404;
    }

    /** The e-mail: its link goes to the standard output. */
    static void mail(User user) {
        System.out.println("[backend stand-in] Verification e-mail to " + user.profile.get("email") + ": "
                + verificationLink(user.profile.get("email")));
    }

    /**
     * data_type=down answers the device's row as parseDevice reads it; data_type=up keeps the
     * fields sent as the device's row.
     */
    static synchronized JSONObject parameterSync(Map<String, String> query) throws JSONException {
        String name = query.get("devicename");
        if (blank(name))
            return reply(400, "Missing field: devicename", null);
        if ("down".equals(query.get("data_type"))) {
            parameterDownloads++;
            return new JSONObject(deviceParameters(name)).put("code", 200);
        }
        if (!"up".equals(query.get("data_type")))
            return reply(400, "data_type must be down or up.", null);
        Map<String, String> row = deviceParameters(name);
        for (String field : PARAMETER_FIELDS)
            if (query.containsKey(field))
                row.put(field, query.get(field));
        return reply(200, "Parameters stored.", null);
    }

    /** Keeps the multipart "file" part under its file name: 203 when stored, 400 without one. */
    static synchronized int upload(String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        if (!boundary.find())
            return 400;
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int partStart = at + delimiter.length + 2;
            int next = indexOf(data, delimiter, partStart);
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (next < 0 || headersEnd < 0)
                break;
            String headers = new String(data, partStart, Math.max(0, headersEnd - partStart), StandardCharsets.ISO_8859_1);
            Matcher name = FILE_NAME.matcher(headers);
            if (headersEnd < next && FILE_PART.matcher(headers).find() && name.find()) {
                uploads.put(name.group(1), Arrays.copyOfRange(data, headersEnd + 4, next));
                System.out.println("[backend stand-in] stored " + name.group(1) + " (" + (next - headersEnd - 4) + " bytes)");
                return 203;
            }
            at = next;
        }
        return 400;
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++)
                if (data[i + j] != what[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    static JSONObject reply(int code, String message, Object result) throws JSONException {
        return new JSONObject().put("code", code).put("message", message).put("result", result == null ? JSONObject.NULL : result);
    }

    /** Sends the reply with its code as the HTTP status (209 is a success too). */
    static int sendJson(HttpExchange exchange, JSONObject json) throws IOException, JSONException {
        send(exchange, json.getInt("code"), "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        return json.getInt("code");
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    static Map<String, String> query(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text != null)
            for (String pair : text.split("&"))
                if (!pair.isEmpty())
                    fields.put(URLDecoder.decode(pair.split("=", 2)[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.contains("=") ? pair.split("=", 2)[1] : "", StandardCharsets.UTF_8));
        return fields;
    }

    static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    static String secret() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
