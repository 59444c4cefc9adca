// Stand-in for the app's websocket message bus (chat.anti.messagebus), served by Backend at /v2/:
// frames are {"type": MessageType code, "payload": {...}}. Auth checks the session token; a
// subscription gets the messages stored in its dialogues after the offset it gives, then each new
// one as it is stored.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

class MessageBus {
    static final int PING = 0, PONG = 1, AUTH = 2, AUTH_RESULT = 3, AUTH_FAIL_RESULT = 4, SUBSCRIBE = 5,
            CHANNEL_MESSAGES = 6, SUBSCRIPTION_RESULT = 7, DELIVERY = 8, ACK = 9, AUTH_AND_SUBSCRIBE = 10;

    private final Backend backend;
    private final Set<Connection> connections = new CopyOnWriteArraySet<>();

    MessageBus(Backend backend) {
        this.backend = backend;
    }

    Connection connection() {
        return new Connection();
    }

    /** A message was stored in this channel: each connection subscribed there gets it. */
    void stored(String channelId) {
        for (Connection connection : connections) {
            synchronized (backend) {
                if (connection.offsets.containsKey(channelId)) connection.sendFrom(channelId);
            }
        }
    }

    boolean subscribed(String channelId) {
        synchronized (backend) {
            return connections.stream().anyMatch(connection -> connection.offsets.containsKey(channelId));
        }
    }

    class Connection extends WebSocketListener {
        private final String id = UUID.randomUUID().toString();
        private WebSocket socket;
        /** Subscribed channels with the offset of the last message this connection was sent. */
        final Map<String, Long> offsets = new LinkedHashMap<>();

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            connections.add(this);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            connections.remove(this);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            connections.remove(this);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JsonObject frame = JsonParser.parseString(text).getAsJsonObject();
            JsonObject payload = frame.has("payload") ? frame.getAsJsonObject("payload") : new JsonObject();
            synchronized (backend) {
                switch (frame.get("type").getAsInt()) {
                    case PING:
                        send(PONG, null);
                        break;
                    case AUTH:
                        auth(payload);
                        break;
                    case AUTH_AND_SUBSCRIBE:
                        if (auth(payload)) subscribe(payload);
                        break;
                    case SUBSCRIBE:
                        subscribe(payload);
                        break;
                    case DELIVERY:
                        JsonArray ids = new JsonArray();
                        for (JsonElement item : payload.getAsJsonArray("messages")) {
                            ids.add(item.getAsJsonObject().get("messageId"));
                        }
                        JsonObject ack = new JsonObject();
                        ack.add("messageIds", ids);
                        send(ACK, ack);
                        break;
                    default:
                }
            }
        }

        /** Answers AuthResult for a known session token, else AuthFailResult. */
        private boolean auth(JsonObject payload) {
            String token = payload.get("sessionId").getAsString();
            JsonObject user = backend.sessionUser(token);
            JsonObject answer = new JsonObject();
            answer.addProperty("sessionId", token);
            if (user == null) {
                answer.addProperty("error", "Invalid session token");
                send(AUTH_FAIL_RESULT, answer);
                return false;
            }
            answer.addProperty("connectionId", id);
            answer.addProperty("userId", Backend.id(user));
            send(AUTH_RESULT, answer);
            return true;
        }

        /**
         * Drops the deactivated channels, adds the given ones at their offsets (an empty or unreadable
         * offset starts after the last stored message), answers SubscriptionResult with every channel
         * now subscribed, then sends what each holds after its offset.
         */
        private void subscribe(JsonObject payload) {
            if (payload.has("deactivatedChannels")) {
                for (JsonElement channel : payload.getAsJsonArray("deactivatedChannels")) {
                    offsets.remove(channel.getAsJsonObject().get("channelId").getAsString());
                }
            }
            for (JsonElement element : payload.getAsJsonArray("channels")) {
                JsonObject channel = element.getAsJsonObject();
                String channelId = channel.get("channelId").getAsString();
                long offset;
                try {
                    offset = Long.parseLong(channel.get("offset").getAsString());
                } catch (RuntimeException e) {
                    offset = backend.messages(channelId).size();
                }
                offsets.put(channelId, offset);
            }
            JsonArray list = new JsonArray();
            for (Map.Entry<String, Long> entry : offsets.entrySet()) {
                JsonObject channel = new JsonObject();
                channel.addProperty("channelId", entry.getKey());
                channel.addProperty("offset", String.valueOf(entry.getValue()));
                list.add(channel);
            }
            JsonObject result = new JsonObject();
            result.add("channels", list);
            send(SUBSCRIPTION_RESULT, result);
            for (String channelId : offsets.keySet()) {
                sendFrom(channelId);
            }
        }

        /** Sends the messages of the channel after this connection's offset there, if any. */
        void sendFrom(String channelId) {
            List<JsonObject> stored = backend.messages(channelId);
            long offset = offsets.get(channelId);
            if (offset >= stored.size()) return;
            JsonArray messages = new JsonArray();
            for (JsonObject message : stored.subList((int) offset, stored.size())) {
                messages.add(message);
            }
            offsets.put(channelId, (long) stored.size());
            JsonObject payload = new JsonObject();
            payload.addProperty("channelId", channelId);
            payload.addProperty("offset", String.valueOf(stored.size()));
            payload.add("messages", messages);
            send(CHANNEL_MESSAGES, payload);
        }

        private void send(int type, JsonObject payload) {
            JsonObject frame = new JsonObject();
            frame.addProperty("type", type);
            if (payload != null) frame.add("payload", payload);
            socket.send(frame.toString());
        }
    }
}
