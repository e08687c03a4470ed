package cws;

/**
 * Routes of the CWS stand-in (to be filled in).
 */
class InviteRoutes {

    static void register(CwsServer server) {
    }
}
