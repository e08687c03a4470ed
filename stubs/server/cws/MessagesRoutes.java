package cws;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Messages between members: threads and conversations computed from the stored messages, posted
 * messages and read marks, LinkedIn connect invites, feedback and the devices that take pushes.
 * A stored message is {id, sender_id, recipient_id, text, created_date, read, hidden}.
 */
public class MessagesRoutes {

    static void register(CwsServer server) {
        server.route("GET", "/threads", MessagesRoutes::threads);
        server.route("GET", "/user/{id}/messages", call -> {
            JSONArray results = new JSONArray();
            for (JSONObject message : between(call.store, call.memberId(), call.pathLong("id"))) {
                results.put(messageJson(call.store, message));
            }
            return Reply.results(results);
        });
        // marks what the other member sent me as read
        server.route("PUT", "/user/{id}/messages", call -> {
            for (JSONObject message : between(call.store, call.memberId(), call.pathLong("id"))) {
                if (message.getLong("sender_id") == call.pathLong("id")) {
                    message.put("read", true);
                }
            }
            return Reply.ok(null);
        });
        server.route("POST", "/messages", call -> {
            long recipient = call.longParam("recipient_id", 0);
            String text = call.param("text", "").trim();
            if (null == call.store.member(recipient) || text.isEmpty()) {
                return Reply.error(400, "bad_message");
            }
            JSONObject message = post(call.store, call.memberId(), recipient, text);
            return Reply.ok(new JSONObject().put("id", message.getLong("id")));
        });
        server.route("POST", "/social/invite/linkedin", call -> {
            if (null == call.store.member(call.longParam("recipient_id", 0))) {
                return Reply.error(400, "no_such_member");
            }
            InviteRoutes.invite(call, call.param("recipient_id", ""), call.param("message", ""));
            return Reply.ok(null);
        });
        server.route("POST", "/feedback", call -> {
            JSONObject feedback = new JSONObject().put("member_id", call.memberId());
            for (String key : new String[] {"subject", "body", "build_number", "version_number",
                    "device_identifier"}) {
                feedback.put(key, call.param(key, ""));
            }
            call.store.array("feedback").put(feedback);
            return Reply.ok(null);
        });
        server.route("POST", "/devices", call -> {
            String device = call.param("device_identifier", "");
            removeDevice(call.store, device);
            call.store.array("devices").put(new JSONObject().put("member_id", call.memberId())
                    .put("device_identifier", device).put("token", call.param("token", "")));
            return Reply.ok(null);
        });
        server.route("DELETE", "/devices/{id}", call -> {
            removeDevice(call.store, call.pathParams.get("id"));
            return Reply.ok(null);
        });
    }

    /** Stores a message from one member to another, unread, sent now. */
    public static JSONObject post(Store store, long senderId, long recipientId, String text)
            throws Exception {
        JSONObject message = new JSONObject().put("id", store.nextId()).put("sender_id", senderId)
                .put("recipient_id", recipientId).put("text", text)
                .put("created_date", Store.date(System.currentTimeMillis()))
                .put("read", false).put("hidden", false);
        store.array("messages").put(message);
        return message;
    }

    /**
     * A message as the app reads it in a conversation and in a message push: sender and
     * recipient as member objects, each as the other sees them, and the pair's lookup key
     * "smaller,larger".
     */
    public static JSONObject messageJson(Store store, JSONObject message) throws Exception {
        long sender = message.getLong("sender_id");
        long recipient = message.getLong("recipient_id");
        return new JSONObject().put("id", message.getLong("id"))
                .put("sender", person(store, store.member(recipient), store.member(sender)))
                .put("recipient", person(store, store.member(sender), store.member(recipient)))
                .put("text", message.getString("text"))
                .put("created_date", message.getString("created_date"))
                .put("lookup_key", Math.min(sender, recipient) + "," + Math.max(sender, recipient))
                .put("read", message.getBoolean("read")).put("hidden", message.getBoolean("hidden"));
    }

    /** Threads, newest first: one per other member, optionally those matching a query. */
    private static Reply threads(Call call) throws Exception {
        long me = call.memberId();
        Map<Long, List<JSONObject>> byOther = new LinkedHashMap<Long, List<JSONObject>>();
        for (JSONObject message : between(call.store, me, -1)) {
            long other = message.getLong("sender_id") == me ? message.getLong("recipient_id")
                    : message.getLong("sender_id");
            byOther.computeIfAbsent(other, k -> new ArrayList<JSONObject>()).add(message);
        }
        String query = call.param("query", "").toLowerCase(Locale.US);
        List<JSONObject> threads = new ArrayList<JSONObject>();
        for (Map.Entry<Long, List<JSONObject>> entry : byOther.entrySet()) {
            JSONObject other = call.store.member(entry.getKey());
            List<JSONObject> messages = entry.getValue();
            boolean matches = (other.optString("first_name") + " " + other.optString("last_name"))
                    .toLowerCase(Locale.US).contains(query);
            int unread = 0;
            int received = 0;
            for (JSONObject message : messages) {
                matches |= message.getString("text").toLowerCase(Locale.US).contains(query);
                if (message.getLong("sender_id") != me) {
                    received++;
                    unread += message.getBoolean("read") ? 0 : 1;
                }
            }
            if (matches) {
                JSONObject last = messages.get(messages.size() - 1);
                threads.add(new JSONObject().put("other_user", person(call.store, call.member, other))
                        .put("text", last.getString("text"))
                        .put("last_sent_time", last.getString("created_date"))
                        .put("num_unread_messages", unread).put("num_received_messages", received));
            }
        }
        threads.sort((a, b) -> b.optString("last_sent_time").compareTo(a.optString("last_sent_time")));
        int offset = call.intParam("offset", 0);
        int limit = call.intParam("limit", 25);
        JSONArray results = new JSONArray();
        for (int i = offset; i < threads.size() && i < offset + limit; i++) {
            results.put(threads.get(i));
        }
        return Reply.results(results, "end_of_list", offset + limit >= threads.size());
    }

    /** Messages between me and another member (any member when other is -1), oldest first. */
    private static List<JSONObject> between(Store store, long me, long other) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        JSONArray messages = store.array("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            long sender = message.getLong("sender_id");
            long recipient = message.getLong("recipient_id");
            if ((sender == me && (other == -1 || recipient == other))
                    || (recipient == me && (other == -1 || sender == other))) {
                found.add(message);
            }
        }
        found.sort((a, b) -> a.optString("created_date").compareTo(b.optString("created_date")));
        return found;
    }

    /**
     * A member as the other member of a message sees them: the card's fields, with the rating and
     * distance worked out as a profile's are, and the event the member speaks for, if any.
     */
    private static JSONObject person(Store store, JSONObject viewer, JSONObject member) throws Exception {
        JSONObject user = MatchesRoutes.user(store, viewer, member, Store.latLng(viewer));
        JSONObject person = new JSONObject();
        for (String key : new String[] {"id", "first_name", "last_name", "title", "profile_image", "distance",
                "overall_rating", "event_id"}) {
            person.put(key, user.opt(key));
        }
        return person;
    }

    private static void removeDevice(Store store, String device) {
        JSONArray devices = store.array("devices");
        for (int i = devices.length() - 1; i >= 0; i--) {
            if (device.equals(devices.optJSONObject(i).optString("device_identifier"))) {
                devices.remove(i);
            }
        }
    }
}
