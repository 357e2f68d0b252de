/*
 * Part of the server stand-in (see Server): the requests of one area.
 */
package server;

class MessagingApi {
    static void register(Server server) {
    }
}
