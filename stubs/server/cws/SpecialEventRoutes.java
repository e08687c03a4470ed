package cws;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Special events: one placed near a member (within its radius of the member's stored location)
 * and running now goes into the extras of the member's answers until the member reports it
 * received (PUT /specialevent/{id}). Serves each event's page and icon too. A stored event holds
 * the keys the app reads, with content_url and icon_url as paths below the API base, and
 * "received_by", the ids of the members who reported it.
 */
public class SpecialEventRoutes {

    // a one-pixel orange PNG
    private static final byte[] ICON = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAAB"
            + "CAYAAAAfFcSJAAAADUlEQVR42mP4lKr0HwAGPwJ5AdAQUwAAAABJRU5ErkJggg==");

    static void register(CwsServer server) {
        server.extras(call -> {
            JSONArray extras = new JSONArray();
            long now = System.currentTimeMillis();
            double[] at = Store.latLng(call.member);
            JSONArray events = call.store.array("special_events");
            for (int i = 0; null != at && i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                double distance = Store.distance(at[0], at[1], event.getDouble("lat"),
                        event.getDouble("lng"));
                if (distance <= event.getLong("radius")
                        && Store.parseDate(event.getString("start_date")) <= now
                        && now <= Store.parseDate(event.getString("end_date"))
                        && !received(event, call.memberId())) {
                    extras.put(new JSONObject().put("message_type", "special_event")
                            .put("value", eventJson(server, event, distance)));
                }
            }
            return extras;
        });
        server.route("PUT", "/specialevent/{id}", call -> {
            JSONObject event = call.store.find("special_events", call.pathLong("id"));
            if (null == event) {
                return Reply.error(404, "no_such_event");
            }
            if ("true".equals(call.param("received")) && !received(event, call.memberId())) {
                event.getJSONArray("received_by").put(call.memberId());
            }
            return Reply.ok(null);
        });
        server.rawRoute("GET", "/specialevent/{id}/page", (call, exchange) -> {
            JSONObject event = call.store.find("special_events", call.pathLong("id"));
            CwsServer.send(exchange, null == event ? 404 : 200, "text/html", null == event ? ""
                    : "<html><body><h1>" + event.getString("label") + "</h1><p>"
                    + event.getString("notification_text")
                    + "</p><a href=\"canwe://CLOSE_WINDOW\">Close</a></body></html>");
        });
        server.rawRoute("GET", "/specialevent/{id}/icon", (call, exchange) -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, ICON.length);
            exchange.getResponseBody().write(ICON);
            exchange.getResponseBody().close();
        });
    }

    /** An event as the app reads it, in a response extra or a push, at this distance in metres. */
    public static JSONObject eventJson(CwsServer server, JSONObject event, double distance)
            throws Exception {
        JSONObject value = Store.copy(event);
        value.remove("received_by");
        value.put("distance", distance);
        value.put("content_url", server.baseUrl() + event.getString("content_url"));
        value.put("icon_url", server.baseUrl() + event.getString("icon_url"));
        return value;
    }

    private static boolean received(JSONObject event, long memberId) {
        JSONArray received = event.optJSONArray("received_by");
        for (int i = 0; null != received && i < received.length(); i++) {
            if (received.optLong(i) == memberId) {
                return true;
            }
        }
        return false;
    }
}
