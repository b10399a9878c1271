// Stand-in for the beacon server, which is not part of this project. It prints each beacon's body
// and answers 204 to "Authorization: Bearer <token>" and 401 to anything else.
// Run: java stubs/BeaconServer.java PORT TOKEN   (it listens on 127.0.0.1 only)

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class BeaconServer {

    public static void main(String[] args) throws Exception {
        String accepted = "Bearer " + args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = accepted.equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 204 : 401;
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body + " -> " + status);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("beacon server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
