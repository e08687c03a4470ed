package cws;

/**
 * The sign-in stand-in for LinkedIn, the session and the signed-in member's own record.
 */
class LoginRoutes {

    static void register(CwsServer server) {
        // the app's WebView opens this; LinkedIn's consent page is stood in for by authorize
        server.rawRoute("GET", "/social/register/linkedin", (call, exchange) -> {
            exchange.getResponseHeaders().set("Location", CwsServer.BASE_PATH + "/linkedin/authorize"
                    + (null == call.param("member") ? "" : "?member=" + call.param("member")));
            CwsServer.send(exchange, 302, "text/plain", "");
        });
        // signs in the seed's member (or the one asked for) and hands back to the app
        server.rawRoute("GET", "/linkedin/authorize", (call, exchange) -> {
            long id = call.longParam("member", call.store.defaultMemberId());
            if (null == call.store.member(id)) {
                CwsServer.send(exchange, 404, "text/plain", "no such member");
                return;
            }
            call.store.member(id).remove("linkedin_expired");
            String token = call.store.openSession(id);
            exchange.getResponseHeaders().add("Set-Cookie",
                    CwsServer.SESSION_COOKIE + "=" + token + "; Path=" + CwsServer.BASE_PATH);
            // LinkedIn's authorize would send back a code and state; this stub opens the session
            // itself.
            exchange.getResponseHeaders().set("Location", CwsServer.BASE_PATH + "/social/callback");
            CwsServer.send(exchange, 302, "text/plain", "");
        });
        server.rawRoute("GET", "/social/callback", (call, exchange) -> CwsServer.send(exchange, 200,
                "text/html", "<html><body>Signed in with LinkedIn</body></html>"));
        server.route("GET", "/user", call -> Reply.ok(Store.copy(call.member)));
    }
}
