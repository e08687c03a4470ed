package cws;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The member's LinkedIn side (connections, invites, shares, the profile refetch), the member's
 * own updates (PUT /user) and the groups of the member's network, paged.
 * Seed: "connections" holds "people" (LinkedIn profiles by LinkedIn id, for people not on the app
 * and for a member's refetch) and "lists" (each member's connections by member id); "networks"
 * lists the groups: a headline, a label, an image and the text ("match") that a connection's
 * headline holds to belong to it (every connection when there is none).
 */
class InviteRoutes {

    static final int PAGE = 25;

    static void register(CwsServer server) {
        server.route("GET", "/connections", call -> Reply.results(new JSONArray(connectionRows(call))));

        // one invite to a LinkedIn connection
        server.route("POST", "/social/message/linkedin", call -> {
            String recipient = call.param("recipient_id", "");
            String message = call.param("message", "").trim();
            if (message.isEmpty()) {
                return Reply.error(400, "message_required");
            }
            if (!connectionIds(call).contains(recipient)) {
                return Reply.error(400, "not_a_connection");
            }
            return Reply.ok(new JSONObject().put("id", invite(call, recipient, message)));
        });

        // invites every connection not on the app that was not invited yet
        server.route("POST", "/social/message/linkedin/all", call -> {
            String message = call.param("message", "").trim();
            if (message.isEmpty()) {
                return Reply.error(400, "message_required");
            }
            int count = 0;
            for (JSONObject row : connectionRows(call)) {
                if (!row.has("cwn_user_id") && !row.getBoolean("invited")) {
                    invite(call, row.getString("li_conn_id"), message);
                    count++;
                }
            }
            return Reply.ok(new JSONObject().put("invited", count));
        });

        server.route("POST", "/social/post", call -> {
            String message = call.param("message", "").trim();
            if (!"linkedin".equals(call.param("network")) || message.isEmpty()) {
                return Reply.error(400, "bad_post");
            }
            long id = call.store.nextId();
            call.store.array("shares").put(new JSONObject().put("id", id).put("member", call.memberId())
                    .put("network", "linkedin").put("message", message)
                    .put("date", Store.date(System.currentTimeMillis())));
            return Reply.ok(new JSONObject().put("id", id));
        });

        // the alias, the profile's blurb and visibilities, or the last known location
        server.route("PUT", "/user", call -> {
            JSONObject member = call.member;
            if (null != call.param("hide_name")) {
                member.put("hide_name", Boolean.parseBoolean(call.param("hide_name")));
            }
            if (null != call.param("hide_photo")) {
                member.put("hide_photo", Boolean.parseBoolean(call.param("hide_photo")));
            }
            if (null != call.param("blurb")) {
                member.put("blurb", call.param("blurb"));
            }
            if (null != call.param("fields")) {
                JSONArray given = new JSONArray(call.param("fields"));
                for (int i = 0; i < given.length(); i++) {
                    JSONObject field = field(member, given.getJSONObject(i).optString("label"));
                    if (null != field) {
                        field.put("visibility", given.getJSONObject(i).getInt("visibility") == 1 ? 1 : 0);
                    }
                }
            }
            if (null != call.param("recommendations_visibility")) {
                recommendations(member).put("visibility",
                        call.intParam("recommendations_visibility", 1) == 1 ? 1 : 0);
            }
            if (null != call.param("lat") && null != call.param("lng")) {
                member.put("location", call.doubleParam("lng", 0) + "," + call.doubleParam("lat", 0));
                member.put("town", call.param("town", ""));
                member.put("state", call.param("state", ""));
            }
            member.put("last_modified", Store.date(System.currentTimeMillis()));
            return Reply.ok(Store.copy(member));
        });

        // imports the member's LinkedIn profile again, keeping the blurb and what is shown
        server.route("POST", "/user/refetch", call -> {
            JSONObject member = call.member;
            JSONObject profile = people(call).optJSONObject(member.optString("li_id"));
            if (null == profile) {
                // LinkedIn holds what the member's record already has
                return Reply.ok(Store.copy(member));
            }
            for (String key : new String[] {"first_name", "last_name", "title", "headline", "industry",
                    "profile_image"}) {
                if (profile.has(key)) {
                    member.put(key, profile.get(key));
                }
            }
            JSONArray fields = new JSONArray();
            JSONArray imported = profile.optJSONArray("fields");
            for (int i = 0; null != imported && i < imported.length(); i++) {
                JSONObject old = field(member, imported.getJSONObject(i).getString("label"));
                fields.put(Store.copy(imported.getJSONObject(i))
                        .put("visibility", null == old ? 1 : old.getInt("visibility")));
            }
            member.put("fields", fields);
            if (profile.has("recommendations")) {
                recommendations(member).put("values", new JSONArray(profile.getJSONArray("recommendations").toString()));
            }
            member.put("last_modified", Store.date(System.currentTimeMillis()));
            return Reply.ok(Store.copy(member));
        });

        // the member's groups that hold at least one connection, one section per headline
        server.route("GET", "/networks", call -> {
            JSONArray results = new JSONArray();
            JSONObject section = null;
            JSONArray networks = call.store.array("networks");
            for (int i = 0; i < networks.length(); i++) {
                JSONObject network = networks.getJSONObject(i);
                if (groupRows(call, network).isEmpty()) {
                    continue;
                }
                if (null == section || !section.getString("headline").equals(network.getString("headline"))) {
                    section = new JSONObject().put("headline", network.getString("headline"))
                            .put("values", new JSONArray());
                    results.put(section);
                }
                section.getJSONArray("values").put(new JSONObject().put("label", network.getString("label"))
                        .put("image", network.optString("image"))
                        .put("url", server.baseUrl() + "/networks/" + network.getLong("id")));
            }
            return Reply.results(results);
        });

        // a page of a group's people: offset counts people, every page but the last holds limit
        server.route("GET", "/networks/{id}", call -> {
            JSONObject network = call.store.find("networks", call.pathLong("id"));
            if (null == network) {
                return Reply.error(404, "no_such_network");
            }
            String query = call.param("query", "").toLowerCase(Locale.US);
            List<JSONObject> rows = new ArrayList<JSONObject>();
            for (JSONObject row : groupRows(call, network)) {
                String text = (row.getString("first_name") + " " + row.getString("last_name") + " "
                        + row.getString("headline")).toLowerCase(Locale.US);
                if (text.contains(query)) {
                    rows.add(row);
                }
            }
            int offset = call.intParam("offset", 0);
            int end = Math.min(rows.size(), offset + call.intParam("limit", PAGE));
            JSONArray results = new JSONArray();
            JSONObject section = null;
            for (int i = offset; i < end; i++) {
                JSONObject row = rows.get(i);
                String headline = row.has("cwn_user_id") ? "On CanWe Network" : "Invite to CanWe Network";
                if (null == section || !section.getString("headline").equals(headline)) {
                    section = new JSONObject().put("headline", headline).put("values", new JSONArray());
                    results.put(section);
                }
                row.put("can_invite", !row.has("cwn_user_id"));
                section.getJSONArray("values").put(row);
            }
            return Reply.results(results, "end_of_list", end >= rows.size());
        });
    }

    private static JSONObject people(Call call) {
        return call.store.object("connections").optJSONObject("people");
    }

    /** The LinkedIn ids of the signed-in member's connections, in the seed's order. */
    private static List<String> connectionIds(Call call) throws Exception {
        List<String> ids = new ArrayList<String>();
        JSONObject lists = call.store.object("connections").optJSONObject("lists");
        JSONArray list = null == lists ? null : lists.optJSONArray(String.valueOf(call.memberId()));
        for (int i = 0; null != list && i < list.length(); i++) {
            ids.add(list.getString(i));
        }
        return ids;
    }

    /**
     * The member's connections, members first: names, headline and image from the member's
     * record for members (with cwn_user_id), else from the LinkedIn profile (with invited).
     */
    static List<JSONObject> connectionRows(Call call) throws Exception {
        List<JSONObject> members = new ArrayList<JSONObject>();
        List<JSONObject> others = new ArrayList<JSONObject>();
        JSONArray all = call.store.array("members");
        for (String liId : connectionIds(call)) {
            JSONObject person = null;
            for (int i = 0; i < all.length() && null == person; i++) {
                if (liId.equals(all.getJSONObject(i).optString("li_id"))) {
                    person = all.getJSONObject(i);
                }
            }
            boolean member = null != person;
            if (!member) {
                person = people(call).optJSONObject(liId);
            }
            if (null == person) {
                continue;
            }
            JSONObject row = new JSONObject().put("li_conn_id", liId)
                    .put("first_name", person.optString("first_name"))
                    .put("last_name", person.optString("last_name"))
                    .put("headline", person.optString("headline"))
                    .put("profile_image", person.optString("profile_image"));
            if (member) {
                members.add(row.put("cwn_user_id", person.getLong("id")).put("invited", false));
            } else {
                others.add(row.put("invited", invited(call, liId)));
            }
        }
        members.addAll(others);
        return members;
    }

    private static List<JSONObject> groupRows(Call call, JSONObject network) throws Exception {
        String match = network.optString("match").toLowerCase(Locale.US);
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject row : connectionRows(call)) {
            if (row.getString("headline").toLowerCase(Locale.US).contains(match)) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static boolean invited(Call call, String liId) throws Exception {
        JSONArray invites = call.store.array("li_invites");
        for (int i = 0; i < invites.length(); i++) {
            JSONObject invite = invites.getJSONObject(i);
            if (invite.getLong("from") == call.memberId() && liId.equals(invite.getString("recipient_id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a LinkedIn invite {id, from, recipient_id (a LinkedIn id, or a member id from a
     * profile's connect), subject, message, date}, whichever route sends it.
     */
    static long invite(Call call, String liId, String message) throws Exception {
        long id = call.store.nextId();
        call.store.array("li_invites").put(new JSONObject().put("id", id).put("from", call.memberId())
                .put("recipient_id", liId).put("subject", call.param("subject", ""))
                .put("message", message).put("date", Store.date(System.currentTimeMillis())));
        return id;
    }

    private static JSONObject field(JSONObject member, String label) throws Exception {
        JSONArray fields = member.optJSONArray("fields");
        for (int i = 0; null != fields && i < fields.length(); i++) {
            if (fields.getJSONObject(i).optString("label").equals(label)) {
                return fields.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject recommendations(JSONObject member) throws Exception {
        if (!member.has("recommendations")) {
            member.put("recommendations", new JSONObject().put("values", new JSONArray()).put("visibility", 1));
        }
        return member.getJSONObject("recommendations");
    }
}
