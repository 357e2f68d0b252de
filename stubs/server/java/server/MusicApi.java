/*
 * Part of the server stand-in (see Server): the requests of one area.
 */
package server;

class MusicApi {
    static void register(Server server) {
    }
}
