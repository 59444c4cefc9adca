// Stand-in for the app's server, which can't be had: a small Parse-compatible REST server (users,
// sessions, objects, config, files, cloud functions, and the v2 function posts of chat.anti.apiv2)
// and the image and video hosts of the app's media urls (a stored file by name under /thumb/ and
// /media/), with the websocket message bus of chat.anti.messagebus (MessageBus) and its collect
// endpoint, keeping its state in memory and computing every answer from that state and the request.
// Tests and the start command (main) run it on 127.0.0.1.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class Backend extends Dispatcher {
    /** A cloud function: computes its result from the calling user (null when none) and the params. */
    public interface Function {
        JsonElement call(JsonObject user, JsonObject params) throws ParseError;
    }

    /** Answered as {"code": code, "error": message}, which the Parse client turns into a ParseException. */
    public static class ParseError extends Exception {
        final int code;

        public ParseError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final MockWebServer server = new MockWebServer();
    final Map<String, Map<String, JsonObject>> classes = new HashMap<>();
    final Map<String, String> passwords = new HashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Function> functions = new HashMap<>();
    /** Checks run on a new or changed object of the class before it is stored (the sent fields as params). */
    private final Map<String, Function> beforeSave = new HashMap<>();
    /** Work done with a new object of the class once it is stored (the stored object as params). */
    private final Map<String, Function> afterSave = new HashMap<>();
    private JsonObject config = new JsonObject();
    /** The messages stored in each dialogue (or other bus channel), oldest first. */
    final Map<String, List<JsonObject>> channels = new HashMap<>();
    final MessageBus bus = new MessageBus(this);

    /** Starts the stand-in on the port given (default 1337) until the process is stopped. */
    public static void main(String[] args) throws Exception {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 1337);
        System.out.println("Backend stand-in at " + backend.url() + " (the app's setting: system property parse_server_url=" + backend.url() + ")");
        Thread.currentThread().join();
    }

    public static Backend start(int port) throws IOException {
        Backend backend = new Backend();
        Path configFile = Path.of("stubs", "backend", "config.json");
        if (Files.exists(configFile)) {
            backend.config = JsonParser.parseString(Files.readString(configFile)).getAsJsonObject();
        }
        Functions.register(backend);
        backend.server.setDispatcher(backend);
        backend.server.start(InetAddress.getByName("127.0.0.1"), port);
        return backend;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** The Parse server address, e.g. http://127.0.0.1:PORT/parse/ */
    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/parse/";
    }

    public void function(String name, Function function) {
        functions.put(name, function);
    }

    public void beforeSave(String className, Function check) {
        beforeSave.put(className, check);
    }

    public void afterSave(String className, Function then) {
        afterSave.put(className, then);
    }

    public JsonObject config() {
        return config;
    }

    /** The messages stored in this dialogue (or channel), oldest first. */
    public synchronized List<JsonObject> messages(String channelId) {
        return channels.computeIfAbsent(channelId, k -> new ArrayList<>());
    }

    /**
     * Stores a message in a dialogue (or channel) in the shape the bus carries it, and pushes it to
     * the bus connections subscribed there. Its offset is its position in the dialogue, from 1.
     */
    public synchronized void storeMessage(String channelId, JsonObject message) {
        messages(channelId).add(message);
        bus.stored(channelId);
    }

    /** Whether a message-bus connection is subscribed to this channel. */
    public boolean subscribed(String channelId) {
        return bus.subscribed(channelId);
    }

    Map<String, JsonObject> table(String className) {
        return classes.computeIfAbsent(className, k -> new LinkedHashMap<>());
    }

    /** The stored objects of the class, oldest first. */
    public synchronized List<JsonObject> objects(String className) {
        return new ArrayList<>(table(className).values());
    }

    /** The stored user with this username, or null. */
    public JsonObject userNamed(String username) {
        for (JsonObject user : table("_User").values()) {
            if (user.has("username") && user.get("username").getAsString().equals(username)) return user;
        }
        return null;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        if (path.equals("/v2/")) {
            return new MockResponse().withWebSocketUpgrade(bus.connection());
        }
        if (path.equals("/collect")) {
            return json(200, new JsonObject());
        }
        try {
            return answer(request);
        } catch (ParseError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("error", e.getMessage());
            return json(e.code == 101 ? 404 : 400, error);
        }
    }

    private synchronized MockResponse answer(RecordedRequest request) throws ParseError {
        String path = request.getRequestUrl().encodedPath().replaceFirst("^/parse/", "");
        String method = request.getMethod();
        String[] parts = path.split("/");
        JsonObject user = sessionUser(request.getHeader("X-Parse-Session-Token"));
        if (parts[0].equals("files") || path.startsWith("/thumb/") || path.startsWith("/media/")) {
            return file(method, parts, request);
        }
        JsonObject body = body(request);
        switch (parts[0]) {
            case "users":
                if (parts.length > 1 && parts[1].equals("me")) {
                    if (user == null) throw new ParseError(209, "Invalid session token");
                    return json(200, withToken(user, request.getHeader("X-Parse-Session-Token")));
                }
                return signUp(body);
            case "login":
                return logIn(body);
            case "logout":
                sessions.remove(request.getHeader("X-Parse-Session-Token"));
                return json(200, new JsonObject());
            case "upgradeToRevocableSession":
                if (user == null) throw new ParseError(209, "Invalid session token");
                JsonObject session = new JsonObject();
                session.addProperty("sessionToken", newSession(id(user)));
                return json(200, session);
            case "config":
                JsonObject answer = new JsonObject();
                answer.add("params", config);
                return json(200, answer);
            case "functions":
                Function function = functions.get(parts[1]);
                if (function == null) throw new ParseError(141, "Invalid function: \"" + parts[1] + "\"");
                JsonObject result = new JsonObject();
                JsonElement value = function.call(user, body);
                // As Parse Server's request.user, the caller's own user answered carries the caller's
                // session token: the app takes such an answer as its current user (Accesories, UserSettings).
                if (user != null && value != null && value.isJsonObject() && "_User".equals(Functions.string(value.getAsJsonObject(), "className"))
                        && id(user).equals(Functions.string(value.getAsJsonObject(), "objectId"))) {
                    value = withToken(value.getAsJsonObject(), request.getHeader("X-Parse-Session-Token"));
                }
                result.add("result", value == null ? JsonNull.INSTANCE : value);
                return json(200, result);
            case "classes":
                return object(method, parts[1], parts.length > 2 ? parts[2] : null, body, user);
            default:
                throw new ParseError(119, "Unknown path " + path);
        }
    }

    private MockResponse signUp(JsonObject body) throws ParseError {
        String username = body.has("username") ? body.get("username").getAsString() : "";
        if (username.isEmpty()) throw new ParseError(200, "bad or missing username");
        if (userNamed(username) != null) throw new ParseError(202, "Account already exists for this username.");
        String password = body.has("password") ? body.remove("password").getAsString() : "";
        if (password.isEmpty()) throw new ParseError(201, "password is required.");
        // A new account is blocked by nobody yet (BlockHelper reads the list at every start).
        if (!body.has("blockedBy")) body.add("blockedBy", new JsonArray());
        // Each account has its private message-bus channel (AntiMessageBus subscribes to it).
        if (!body.has("pvtChannelId")) body.addProperty("pvtChannelId", "pvt-" + UUID.randomUUID());
        JsonObject user = create("_User", body);
        passwords.put(id(user), password);
        JsonObject answer = new JsonObject();
        answer.addProperty("objectId", id(user));
        answer.add("createdAt", user.get("createdAt"));
        answer.addProperty("sessionToken", newSession(id(user)));
        return json(201, answer);
    }

    private MockResponse logIn(JsonObject body) throws ParseError {
        JsonObject user = userNamed(body.has("username") ? body.get("username").getAsString() : "");
        String password = body.has("password") ? body.get("password").getAsString() : null;
        if (user == null || !passwords.get(id(user)).equals(password)) {
            throw new ParseError(101, "Invalid username/password.");
        }
        return json(200, withToken(user, newSession(id(user))));
    }

    private MockResponse object(String method, String className, String objectId, JsonObject body, JsonObject user) throws ParseError {
        Map<String, JsonObject> table = table(className);
        if (objectId == null && method.equals("POST")) {
            Set<String> sent = new HashSet<>(body.keySet());
            if (beforeSave.containsKey(className)) beforeSave.get(className).call(user, body);
            JsonObject created = create(className, body);
            if (afterSave.containsKey(className)) afterSave.get(className).call(user, created);
            JsonObject answer = new JsonObject();
            answer.addProperty("objectId", id(created));
            answer.add("createdAt", created.get("createdAt"));
            // As Parse Server does, the fields that the save hook added come back to the client.
            for (String key : body.keySet()) if (!sent.contains(key)) answer.add(key, created.get(key));
            return json(201, answer);
        }
        if (objectId == null) {
            JsonObject answer = new JsonObject();
            JsonArray results = new JsonArray();
            table.values().forEach(results::add);
            answer.add("results", results);
            return json(200, answer);
        }
        JsonObject stored = table.get(objectId);
        if (stored == null) throw new ParseError(101, "Object not found.");
        switch (method) {
            case "GET":
                return json(200, stored);
            case "DELETE":
                table.remove(objectId);
                return json(200, new JsonObject());
            default:
                // A user's new password is kept apart, as at sign-up, never as a field.
                if (className.equals("_User") && body.has("password")) passwords.put(objectId, body.remove("password").getAsString());
                if (beforeSave.containsKey(className)) beforeSave.get(className).call(user, body);
                apply(stored, body);
                JsonObject answer = new JsonObject();
                answer.add("updatedAt", stored.get("updatedAt"));
                return json(200, answer);
        }
    }

    /** Stores a new object of the class from the fields the client sent. */
    public JsonObject create(String className, JsonObject fields) {
        JsonObject object = new JsonObject();
        object.addProperty("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 10));
        object.addProperty("createdAt", now());
        apply(object, fields);
        table(className).put(id(object), object);
        return object;
    }

    /** Applies the sent fields, with Parse's Increment, Delete, Add and AddUnique operations. */
    static void apply(JsonObject object, JsonObject fields) {
        for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
            String key = field.getKey();
            JsonElement value = field.getValue();
            if (key.equals("objectId") || key.equals("_method")) continue;
            if (value.isJsonObject() && value.getAsJsonObject().has("__op")) {
                JsonObject op = value.getAsJsonObject();
                switch (op.get("__op").getAsString()) {
                    case "Increment":
                        double now = object.has(key) ? object.get(key).getAsDouble() : 0;
                        object.addProperty(key, (long) (now + op.get("amount").getAsDouble()));
                        break;
                    case "Delete":
                        object.remove(key);
                        break;
                    default:
                        JsonArray list = object.has(key) ? object.getAsJsonArray(key) : new JsonArray();
                        boolean unique = op.get("__op").getAsString().equals("AddUnique");
                        for (JsonElement item : op.getAsJsonArray("objects")) {
                            if (op.get("__op").getAsString().equals("Remove")) list.remove(item);
                            else if (!unique || !list.contains(item)) list.add(item);
                        }
                        object.add(key, list);
                }
            } else {
                object.add(key, value);
            }
        }
        object.addProperty("updatedAt", now());
    }

    private MockResponse file(String method, String[] parts, RecordedRequest request) {
        if (method.equals("POST")) {
            String name = "tfss-" + UUID.randomUUID() + "-" + parts[1];
            JsonObject answer = new JsonObject();
            answer.addProperty("name", name);
            answer.addProperty("url", store(name, request.getBody().readByteArray()));
            return json(201, answer);
        }
        byte[] data = files.get(parts[parts.length - 1]);
        if (data == null) return new MockResponse().setResponseCode(404);
        return new MockResponse().setBody(new Buffer().write(data));
    }

    /** Keeps the file under this name; answers the url it is served at. */
    String store(String name, byte[] data) {
        files.put(name, data);
        return url() + "files/app/" + name;
    }

    private String newSession(String userId) {
        String token = "r:" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, userId);
        return token;
    }

    /** The user whose session token this is, or null. */
    public JsonObject sessionUser(String token) {
        String userId = token == null ? null : sessions.get(token);
        return userId == null ? null : table("_User").get(userId);
    }

    private static JsonObject withToken(JsonObject user, String token) {
        JsonObject answer = user.deepCopy();
        answer.addProperty("sessionToken", token);
        return answer;
    }

    /** The time as Parse writes it, e.g. 2024-05-01T12:34:56.789Z (milliseconds, UTC). */
    static String iso(Instant instant) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(instant);
    }

    static String now() {
        return iso(Instant.now());
    }

    static String id(JsonObject object) {
        return object.get("objectId").getAsString();
    }

    private static JsonObject body(RecordedRequest request) {
        String text = request.getBody().readString(StandardCharsets.UTF_8);
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }
}
