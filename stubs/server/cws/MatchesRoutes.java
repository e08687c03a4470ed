package cws;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Matches, seen matches (history), members' profiles and hiding members. Every answer is worked
 * out from the store: a pair of members is rated on five attributes (shared skills, industry,
 * school, proximity, mutual LinkedIn connections), and the matches are the nearest members the
 * caller has not seen, hidden or been hidden by. Seen reports live in the seed's "matches.seen",
 * the place names an address can name in "matches.places", hides in each member's "hidden_users".
 */
class MatchesRoutes {

    private static final int PAGE = 10;
    private static final String[] NAMES = {"Skills", "Industry", "School", "Proximity", "Network"};
    private static final double[] WEIGHTS = {0.35, 0.2, 0.15, 0.15, 0.15};
    // members further than this get no proximity score
    private static final double NEAR = 10000;

    static void register(CwsServer server) {
        server.route("GET", "/matches", MatchesRoutes::matches);
        server.route("GET", "/matches/next", MatchesRoutes::matches);
        server.route("POST", "/matches/seen", MatchesRoutes::seen);
        server.route("GET", "/matches/seen", MatchesRoutes::history);
        server.route("GET", "/profile/{id}", MatchesRoutes::profile);
        server.route("POST", "/hiddenuser", call -> {
            JSONObject other = call.store.member(call.longParam("user_id", 0));
            if (null == other || other == call.member) {
                return Reply.error(404, "no_such_member");
            }
            JSONArray hidden = hiddenUsers(call.member);
            if (!contains(hidden, other.getLong("id"))) {
                hidden.put(other.getLong("id"));
            }
            return Reply.ok(null);
        });
    }

    /** The nearest members to the given point (lat/lng, or a place named in "address"). */
    private static Reply matches(Call call) throws Exception {
        double[] point = null;
        if (null != call.param("lat") && null != call.param("lng")) {
            point = new double[] {call.doubleParam("lat", 0), call.doubleParam("lng", 0)};
        } else if (null != call.param("address")) {
            JSONObject place = geocode(call.store, call.param("address"));
            point = null == place ? null : new double[] {place.getDouble("lat"), place.getDouble("lng")};
        }
        if (null == point) {
            return Reply.error(400, "unknown_location");
        }
        JSONArray seen = seen(call.member, call.store);
        List<JSONObject> near = new ArrayList<JSONObject>();
        for (JSONObject other : others(call.store, call.member)) {
            if (!contains(seen, other.getLong("id")) && null != Store.latLng(other)) {
                near.add(other);
            }
        }
        final double[] from = point;
        near.sort((a, b) -> Double.compare(Store.distance(a, from), Store.distance(b, from)));
        JSONArray results = new JSONArray();
        for (int i = 0; i < near.size() && i < PAGE; i++) {
            results.put(user(call.store, call.member, near.get(i), from));
        }
        return Reply.results(results);
    }

    /** Stores the viewed matches of the raw JSON body, one entry per viewer and match. */
    private static Reply seen(Call call) throws Exception {
        JSONArray body = new JSONArray(call.body.isEmpty() ? "[]" : call.body);
        seen(call.member, call.store);
        JSONArray all = call.store.object("matches").getJSONArray("seen");
        for (int i = 0; i < body.length(); i++) {
            JSONObject report = body.getJSONObject(i);
            if (null == call.store.member(report.getLong("match_id"))) {
                continue;
            }
            for (int j = all.length() - 1; j >= 0; j--) {
                JSONObject old = all.getJSONObject(j);
                if (old.getLong("viewer") == call.memberId() && old.getLong("match_id") == report.getLong("match_id")) {
                    all.remove(j);
                }
            }
            all.put(new JSONObject().put("viewer", call.memberId()).put("match_id", report.getLong("match_id"))
                    .put("lat", report.optDouble("lat", 0)).put("lng", report.optDouble("lng", 0))
                    .put("city", report.optString("city", "")).put("state", report.optString("state", ""))
                    .put("time", report.optString("time", Store.date(System.currentTimeMillis()))));
        }
        return Reply.ok(null);
    }

    /** The caller's seen matches, newest first, each with the member's profile. */
    private static Reply history(Call call) throws Exception {
        List<JSONObject> mine = new ArrayList<JSONObject>();
        JSONArray all = call.store.object("matches").optJSONArray("seen");
        for (int i = 0; null != all && i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            JSONObject other = call.store.member(entry.getLong("match_id"));
            if (entry.getLong("viewer") == call.memberId() && null != other && !hidden(call.member, other)) {
                mine.add(entry);
            }
        }
        mine.sort((a, b) -> Long.compare(Store.parseDate(b.optString("time")), Store.parseDate(a.optString("time"))));
        JSONArray results = new JSONArray();
        for (JSONObject entry : mine) {
            double[] at = {entry.getDouble("lat"), entry.getDouble("lng")};
            JSONObject other = call.store.member(entry.getLong("match_id"));
            results.put(new JSONObject().put("profile", user(call.store, call.member, other,
                    at[0] == 0 && at[1] == 0 ? Store.latLng(call.member) : at))
                    .put("city", entry.getString("city")).put("state", entry.getString("state"))
                    .put("lat", at[0]).put("lng", at[1]).put("time", entry.getString("time")));
        }
        return Reply.results(results);
    }

    /** A member's profile as the caller sees it; an object without id when last_modified is unchanged. */
    private static Reply profile(Call call) throws Exception {
        JSONObject other = call.store.member(call.pathLong("id"));
        if (null == other || hidden(call.member, other)) {
            return Reply.error(404, "no_such_member");
        }
        if (other.optString("last_modified").equals(call.param("last_modified"))) {
            return Reply.ok(new JSONObject().put("last_modified", other.optString("last_modified")));
        }
        return Reply.ok(user(call.store, call.member, other, Store.latLng(call.member)));
    }

    /** The other members the caller may be shown: not the caller, no hide either way. */
    static List<JSONObject> others(Store store, JSONObject caller) throws Exception {
        List<JSONObject> others = new ArrayList<JSONObject>();
        JSONArray members = store.array("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject other = members.getJSONObject(i);
            if (other.getLong("id") != caller.getLong("id") && !hidden(caller, other)) {
                others.add(other);
            }
        }
        return others;
    }

    /** True when either member has hidden the other. */
    static boolean hidden(JSONObject a, JSONObject b) throws Exception {
        return contains(hiddenUsers(a), b.getLong("id")) || contains(hiddenUsers(b), a.getLong("id"));
    }

    /**
     * The other member as the caller sees them (the app's User): the member's own fields plus
     * the pair's rating, attributes, shared items and distance in metres from the given point.
     */
    static JSONObject user(Store store, JSONObject caller, JSONObject other, double[] from) throws Exception {
        JSONObject user = Store.copy(other);
        for (String key : new String[] {"hidden_users", "li_id", "skills", "last_seen"}) {
            user.remove(key);
        }
        double[] values = values(store, caller, other, from);
        double[][] all = new double[NAMES.length][];
        List<JSONObject> others = others(store, caller);
        for (int k = 0; k < NAMES.length; k++) {
            all[k] = new double[others.size()];
        }
        for (int j = 0; j < others.size(); j++) {
            double[] v = values(store, caller, others.get(j), from);
            for (int k = 0; k < NAMES.length; k++) {
                all[k][j] = v[k];
            }
        }
        JSONArray attributes = new JSONArray();
        double rating = 0;
        for (int k = 0; k < NAMES.length; k++) {
            attributes.put(new JSONObject().put("name", NAMES[k]).put("weight", WEIGHTS[k])
                    .put("value", values[k]).put("raw_value", raw(store, caller, other, from, k))
                    .put("z_score", zScore(values[k], all[k])));
            rating += WEIGHTS[k] * values[k];
        }
        user.put("attributes", attributes);
        user.put("overall_rating", Math.round(rating * 100) / 100.0);
        user.put("distance", null == from || null == Store.latLng(other) ? 0 : Store.distance(other, from));
        user.put("common_traits", traits(store, caller, other));
        user.put("match_assesment", assessment(store, caller, other));
        user.put("has_messaged", hasMessaged(store, caller, other));
        user.put("connected_on_linkedin", contains(liConnections(store, caller), other.optString("li_id")));
        user.put("pending_li_connection", pendingLI(store, caller, other));
        user.put("last_seen_text", lastSeen(other));
        JSONArray events = commonEvents(store, caller, other);
        if (events.length() > 0) {
            user.put("common_events", new JSONObject().put("ids", events).put("headline",
                    events.length() == 1 ? "1 event in common" : events.length() + " events in common"));
        }
        return user;
    }

    /** The five attribute values of a pair, each 0..1; proximity is rated from the point at. */
    private static double[] values(Store store, JSONObject a, JSONObject b, double[] at) throws Exception {
        List<String> skills = shared(a.optJSONArray("skills"), b.optJSONArray("skills"));
        int union = size(a.optJSONArray("skills")) + size(b.optJSONArray("skills")) - skills.size();
        return new double[] {
            union == 0 ? 0 : skills.size() / (double) union,
            same(a.optString("industry"), b.optString("industry")) ? 1 : 0,
            same(school(a), school(b)) ? 1 : 0,
            null == at || null == Store.latLng(b) ? 0 : Math.max(0, 1 - Store.distance(b, at) / NEAR),
            Math.min(1, mutual(store, a, b).size() / 5.0)};
    }

    private static double raw(Store store, JSONObject a, JSONObject b, double[] at, int k) throws Exception {
        switch (k) {
            case 0:
                return shared(a.optJSONArray("skills"), b.optJSONArray("skills")).size();
            case 3:
                return null == at || null == Store.latLng(b) ? 0 : Math.round(Store.distance(b, at));
            case 4:
                return mutual(store, a, b).size();
            default:
                return values(store, a, b, at)[k];
        }
    }

    private static double zScore(double value, double[] all) {
        double mean = 0;
        double var = 0;
        for (double v : all) {
            mean += v / all.length;
        }
        for (double v : all) {
            var += (v - mean) * (v - mean) / all.length;
        }
        return var == 0 ? 0 : Math.round((value - mean) / Math.sqrt(var) * 100) / 100.0;
    }

    private static JSONArray traits(Store store, JSONObject a, JSONObject b) throws Exception {
        JSONArray traits = new JSONArray();
        List<String> skills = shared(a.optJSONArray("skills"), b.optJSONArray("skills"));
        if (!skills.isEmpty()) {
            traits.put(trait("Skills you share", "default", skills));
        }
        if (same(a.optString("industry"), b.optString("industry"))) {
            traits.put(trait("Same industry", "default", List.of(a.optString("industry"))));
        }
        if (same(school(a), school(b))) {
            traits.put(trait("Same school", "default", List.of(school(a))));
        }
        JSONArray mutual = new JSONArray();
        for (JSONObject connection : mutual(store, a, b)) {
            JSONObject member = memberWithLinkedIn(store, connection.getString("li_id"));
            mutual.put(new JSONObject().put("image", "").put("label", connection.optString("first_name") + " "
                    + connection.optString("last_name")).put("first_name", connection.optString("first_name"))
                    .put("last_name", connection.optString("last_name")).put("li_conn_id", connection.optString("li_id"))
                    .put("headline", connection.optString("headline"))
                    .put("profile_image", connection.optString("profile_image"))
                    .put("cwn_user_id", null == member ? 0 : member.getLong("id")).put("invited", false));
        }
        if (mutual.length() > 0) {
            traits.put(new JSONObject().put("headline", "Mutual connections").put("type", "mutual_connections")
                    .put("values", mutual));
        }
        return traits;
    }

    private static JSONObject trait(String headline, String type, List<String> labels) throws Exception {
        JSONArray values = new JSONArray();
        for (String label : labels) {
            values.put(new JSONObject().put("image", "").put("label", label));
        }
        return new JSONObject().put("headline", headline).put("type", type).put("values", values);
    }

    private static String assessment(Store store, JSONObject a, JSONObject b) throws Exception {
        List<String> parts = new ArrayList<String>();
        List<String> skills = shared(a.optJSONArray("skills"), b.optJSONArray("skills"));
        if (!skills.isEmpty()) {
            parts.add("share " + String.join(", ", skills));
        }
        if (same(a.optString("industry"), b.optString("industry"))) {
            parts.add("both work in " + a.optString("industry"));
        }
        if (same(school(a), school(b))) {
            parts.add("both studied at " + school(a));
        }
        int mutual = mutual(store, a, b).size();
        if (mutual > 0) {
            parts.add("have " + mutual + " mutual connection" + (mutual == 1 ? "" : "s"));
        }
        return parts.isEmpty() ? "You are both nearby." : "You " + String.join(" and ", parts) + ".";
    }

    private static String lastSeen(JSONObject member) throws Exception {
        long seen = Store.parseDate(member.optString("last_seen"));
        if (seen == 0) {
            return "";
        }
        long days = (System.currentTimeMillis() - seen) / 86400000L;
        return days <= 0 ? "Seen today" : days == 1 ? "Seen yesterday" : "Seen " + days + " days ago";
    }

    /** The place whose name the address names, or null. */
    private static JSONObject geocode(Store store, String address) throws Exception {
        JSONArray places = store.object("matches").optJSONArray("places");
        String text = address.toLowerCase(Locale.US);
        for (int i = 0; null != places && i < places.length(); i++) {
            if (text.contains(places.getJSONObject(i).getString("name").toLowerCase(Locale.US))) {
                return places.getJSONObject(i);
            }
        }
        return null;
    }

    /** The ids of the members the caller has reported seen. */
    private static JSONArray seen(JSONObject caller, Store store) throws Exception {
        JSONArray ids = new JSONArray();
        JSONObject matches = store.object("matches");
        if (null == matches.optJSONArray("seen")) {
            Store.put(matches, "seen", new JSONArray());
        }
        JSONArray all = matches.getJSONArray("seen");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getLong("viewer") == caller.getLong("id")) {
                ids.put(all.getJSONObject(i).getLong("match_id"));
            }
        }
        return ids;
    }

    // ---- what other areas' data says about a pair

    /** The LinkedIn ids of a member's connections (the seed's "connections.lists", by member id). */
    private static JSONArray liConnections(Store store, JSONObject member) throws Exception {
        JSONObject lists = store.object("connections").optJSONObject("lists");
        JSONArray ids = null == lists ? null : lists.optJSONArray(String.valueOf(member.getLong("id")));
        return null == ids ? new JSONArray() : ids;
    }

    /** The connections both have, each as a member or else as the LinkedIn profile in "connections.people". */
    private static List<JSONObject> mutual(Store store, JSONObject a, JSONObject b) throws Exception {
        List<JSONObject> mutual = new ArrayList<JSONObject>();
        JSONArray mine = liConnections(store, a);
        JSONArray theirs = liConnections(store, b);
        JSONObject people = store.object("connections").optJSONObject("people");
        for (int i = 0; i < mine.length(); i++) {
            String liId = mine.getString(i);
            JSONObject person = memberWithLinkedIn(store, liId);
            if (null == person && null != people) {
                person = people.optJSONObject(liId);
            }
            if (contains(theirs, liId) && null != person) {
                mutual.add(new JSONObject(person.toString()).put("li_id", liId));
            }
        }
        return mutual;
    }

    private static JSONObject memberWithLinkedIn(Store store, String liId) throws Exception {
        JSONArray members = store.array("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).optString("li_id").equals(liId)) {
                return members.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean hasMessaged(Store store, JSONObject a, JSONObject b) throws Exception {
        JSONArray messages = store.array("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            long from = m.optLong("sender_id");
            long to = m.optLong("recipient_id");
            if (from == a.getLong("id") && to == b.getLong("id") || from == b.getLong("id") && to == a.getLong("id")) {
                return true;
            }
        }
        return false;
    }

    /** Whether a has asked b to connect on LinkedIn (by member id, or by LinkedIn id). */
    private static boolean pendingLI(Store store, JSONObject a, JSONObject b) throws Exception {
        JSONArray invites = store.array("li_invites");
        for (int i = 0; i < invites.length(); i++) {
            JSONObject invite = invites.getJSONObject(i);
            if (invite.getLong("from") == a.getLong("id")
                    && (invite.optString("recipient_id").equals(b.optString("li_id"))
                    || invite.optString("recipient_id").equals(String.valueOf(b.getLong("id"))))) {
                return true;
            }
        }
        return false;
    }

    /** Ids of the events both members are going to. */
    private static JSONArray commonEvents(Store store, JSONObject a, JSONObject b) throws Exception {
        JSONArray ids = new JSONArray();
        JSONArray events = store.array("events");
        for (int i = 0; i < events.length(); i++) {
            JSONArray going = events.getJSONObject(i).optJSONArray("attendees");
            if (null != going && contains(going, a.getLong("id")) && contains(going, b.getLong("id"))) {
                ids.put(events.getJSONObject(i).getLong("id"));
            }
        }
        return ids;
    }

    // ---- small helpers

    private static JSONArray hiddenUsers(JSONObject member) throws Exception {
        if (null == member.optJSONArray("hidden_users")) {
            Store.put(member, "hidden_users", new JSONArray());
        }
        return member.getJSONArray("hidden_users");
    }

    private static String school(JSONObject member) throws Exception {
        JSONArray fields = member.optJSONArray("fields");
        for (int i = 0; null != fields && i < fields.length(); i++) {
            if ("Education".equals(fields.getJSONObject(i).optString("label"))) {
                return fields.getJSONObject(i).optString("value");
            }
        }
        return "";
    }

    private static boolean same(String a, String b) {
        return !a.isEmpty() && a.equalsIgnoreCase(b);
    }

    private static List<String> shared(JSONArray a, JSONArray b) throws Exception {
        List<String> shared = new ArrayList<String>();
        for (int i = 0; null != a && null != b && i < a.length(); i++) {
            if (contains(b, a.getString(i))) {
                shared.add(a.getString(i));
            }
        }
        return shared;
    }

    private static int size(JSONArray array) {
        return null == array ? 0 : array.length();
    }

    private static boolean contains(JSONArray array, Object value) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (String.valueOf(array.get(i)).equals(String.valueOf(value))) {
                return true;
            }
        }
        return false;
    }
}
