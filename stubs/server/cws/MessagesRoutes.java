package cws;

/**
 * Routes of the CWS stand-in (to be filled in).
 */
class MessagesRoutes {

    static void register(CwsServer server) {
    }
}
