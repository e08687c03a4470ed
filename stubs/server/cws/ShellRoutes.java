package cws;

/**
 * Routes of the CWS stand-in (to be filled in).
 */
class ShellRoutes {

    static void register(CwsServer server) {
    }
}
