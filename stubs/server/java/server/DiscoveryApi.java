/*
 * Part of the server stand-in (see Server): the requests of one area.
 */
package server;

class DiscoveryApi {
    static void register(Server server) {
    }
}
