/*
 * Shared code of the stand-ins in this folder (BackendServer, BuildboticsController, LaserServer):
 * listening on 127.0.0.1 only, taking connections, and reading a URL path segment. It stands in
 * for nothing itself; `java stubs/Name.java PORT` compiles it from here along with the stand-in
 * it starts.
 */

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

final class StandIn {

    private StandIn() { }

    /** A server socket on 127.0.0.1 at {@code port}. */
    static ServerSocket listen(String port) throws IOException {
        return new ServerSocket(Integer.parseInt(port), 50, InetAddress.getLoopbackAddress());
    }

    /** Takes connections for ever, each served on a daemon thread of its own. */
    static void acceptForever(ServerSocket server, Consumer<Socket> serve) throws IOException {
        while (true) {
            Socket s = server.accept();
            Thread t = new Thread(() -> serve.accept(s), "client");
            t.setDaemon(true);
            t.start();
        }
    }

    /** A path segment decoded; a '+' in a path stays a '+'. */
    static String decodeSegment(String s) {
        // URLDecoder follows form encoding, where '+' means a space, so escaping it first keeps it
        // literal.
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
