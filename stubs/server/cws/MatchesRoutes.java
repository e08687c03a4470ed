package cws;

/**
 * Routes of the CWS stand-in (to be filled in).
 */
class MatchesRoutes {

    static void register(CwsServer server) {
    }
}
