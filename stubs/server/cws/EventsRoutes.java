package cws;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Everyone nearby, events, the caller's events, one event, attendance and attendees. Each event
 * in the seed's "events" keeps its attendees' member ids in "attendees"; an answer adds the
 * caller's distance to it, the number of attendees and whether the caller is going. Attending
 * or leaving changes the event's last_modified.
 */
class EventsRoutes {

    // members further than this from the point are not nearby
    private static final double NEARBY = 50000;

    static void register(CwsServer server) {
        server.route("GET", "/users", EventsRoutes::users);
        server.route("GET", "/events", call -> Reply.results(events(call, false)));
        server.route("GET", "/user/events", call -> Reply.results(events(call, true)));
        server.route("GET", "/event/{id}", call -> {
            JSONObject event = call.store.find("events", call.pathLong("id"));
            if (null == event) {
                return Reply.error(404, "no_such_event");
            }
            if (event.optString("last_modified").equals(call.param("last_modified"))) {
                return Reply.ok(new JSONObject());
            }
            return Reply.ok(event(call, event));
        });
        server.route("POST", "/event/{id}/attendees", call -> attend(call, true));
        server.route("DELETE", "/event/{id}/attendees", call -> attend(call, false));
        server.route("GET", "/event/{id}/attendees", call -> {
            JSONObject event = call.store.find("events", call.pathLong("id"));
            if (null == event) {
                return Reply.error(404, "no_such_event");
            }
            List<JSONObject> going = new ArrayList<JSONObject>();
            for (JSONObject other : MatchesRoutes.others(call.store, call.member)) {
                if (contains(attendees(event), other.getLong("id"))) {
                    going.add(other);
                }
            }
            return page(call, going, Store.latLng(call.member));
        });
    }

    /** The other members within NEARBY of the point (lat/lng, or a place the address names), nearest first. */
    private static Reply users(Call call) throws Exception {
        double[] point = null;
        if (null != call.param("lat") && null != call.param("lng")) {
            point = new double[] {call.doubleParam("lat", 0), call.doubleParam("lng", 0)};
        } else if (null != call.param("address")) {
            point = place(call.store, call.param("address"));
        }
        if (null == point) {
            return Reply.error(400, "unknown_location");
        }
        final double[] from = point;
        List<JSONObject> near = new ArrayList<JSONObject>();
        for (JSONObject other : MatchesRoutes.others(call.store, call.member)) {
            if (null != Store.latLng(other) && Store.distance(other, from) <= NEARBY) {
                near.add(other);
            }
        }
        near.sort((a, b) -> Double.compare(Store.distance(a, from), Store.distance(b, from)));
        return page(call, near, from);
    }

    /** The page of these members that offset and limit ask for, as the caller sees them. */
    private static Reply page(Call call, List<JSONObject> members, double[] from) throws Exception {
        int offset = call.intParam("offset", 0);
        int end = Math.min(members.size(), offset + call.intParam("limit", 25));
        JSONArray results = new JSONArray();
        for (int i = offset; i < end; i++) {
            results.put(MatchesRoutes.user(call.store, call.member, members.get(i), from));
        }
        return Reply.results(results, "end_of_list", end >= members.size());
    }

    /** Every event (or only those the caller is going to), by start date. */
    private static JSONArray events(Call call, boolean mine) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray events = call.store.array("events");
        for (int i = 0; i < events.length(); i++) {
            if (!mine || contains(attendees(events.getJSONObject(i)), call.memberId())) {
                list.add(events.getJSONObject(i));
            }
        }
        list.sort((a, b) -> Long.compare(Store.parseDate(a.optString("start_date")),
                Store.parseDate(b.optString("start_date"))));
        JSONArray results = new JSONArray();
        for (JSONObject event : list) {
            results.put(event(call, event));
        }
        return results;
    }

    /** The event as the caller sees it. */
    private static JSONObject event(Call call, JSONObject event) throws Exception {
        JSONObject answer = Store.copy(event);
        answer.remove("attendees");
        double[] at = Store.latLng(call.member);
        answer.put("distance", null == at ? 0 : Store.distance(at[0], at[1], event.getDouble("lat"), event.getDouble("lng")));
        answer.put("num_attendees", attendees(event).length());
        answer.put("going", contains(attendees(event), call.memberId()));
        return answer;
    }

    /** Adds the caller to the event's attendees, or takes them off. */
    private static Reply attend(Call call, boolean going) throws Exception {
        JSONObject event = call.store.find("events", call.pathLong("id"));
        if (null == event) {
            return Reply.error(404, "no_such_event");
        }
        JSONArray attendees = attendees(event);
        boolean was = contains(attendees, call.memberId());
        if (going && !was) {
            attendees.put(call.memberId());
        }
        for (int i = attendees.length() - 1; !going && i >= 0; i--) {
            if (attendees.getLong(i) == call.memberId()) {
                attendees.remove(i);
            }
        }
        if (going != was) {
            long modified = Math.max(System.currentTimeMillis(), Store.parseDate(event.optString("last_modified")) + 1000);
            event.put("last_modified", Store.date(modified));
        }
        return Reply.ok(null);
    }

    /** The point of the place (in the seed's "matches.places") that the address names, or null. */
    private static double[] place(Store store, String address) throws Exception {
        JSONArray places = store.object("matches").optJSONArray("places");
        for (int i = 0; null != places && i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            if (address.toLowerCase(Locale.US).contains(place.getString("name").toLowerCase(Locale.US))) {
                return new double[] {place.getDouble("lat"), place.getDouble("lng")};
            }
        }
        return null;
    }

    private static JSONArray attendees(JSONObject event) throws Exception {
        if (null == event.optJSONArray("attendees")) {
            event.put("attendees", new JSONArray());
        }
        return event.getJSONArray("attendees");
    }

    private static boolean contains(JSONArray ids, long id) throws Exception {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getLong(i) == id) {
                return true;
            }
        }
        return false;
    }
}
