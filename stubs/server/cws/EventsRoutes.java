package cws;

/**
 * Routes of the CWS stand-in (to be filled in).
 */
class EventsRoutes {

    static void register(CwsServer server) {
    }
}
