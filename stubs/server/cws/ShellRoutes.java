package cws;

import org.json.JSONObject;

/**
 * The app shell's routes: ending the session, the member's push channels and error reports.
 */
class ShellRoutes {

    static void register(CwsServer server) {
        // the session lives in the cookie, which only the raw exchange shows
        server.rawRoute("POST", "/logout", (call, exchange) -> {
            if (null == call.member) {
                CwsServer.send(exchange, 401, "application/json", "{\"errors\":[\"not_signed_in\"]}");
                return;
            }
            call.store.endSession(CwsServer.sessionToken(exchange));
            CwsServer.send(exchange, 200, "application/json", "{\"data\":{},\"errors\":[],\"extras\":[]}");
        });
        server.route("POST", "/channels", call -> {
            call.member.put("channels", call.param("channels", ""));
            return Reply.ok(null);
        });
        // reports arrive even when the failure was a lost session
        server.openRoute("POST", "/ops/error", call -> {
            call.store.array("error_reports").put(new JSONObject()
                    .put("member_id", null == call.member ? 0 : call.memberId())
                    .put("failed_request_id", call.param("failed_request_id", ""))
                    .put("errors", call.param("errors", ""))
                    .put("created_date", Store.date(System.currentTimeMillis())));
            return Reply.ok(null);
        });
    }
}
