package cws;

/**
 * Routes of the CWS stand-in (to be filled in).
 */
class SpecialEventRoutes {

    static void register(CwsServer server) {
    }
}
