/*
 * Stand-in for SafeDK's events server, which can't be had here: POST /v1/events
 * records each body, prints it and answers 200. Start: java stubs/events/EventsServer.java PORT
 */
package events;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventsServer {

    public final List<String> bodies = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public EventsServer(InetSocketAddress address) throws IOException {
        server = HttpServer.create(address, 0);
        server.createContext("/v1/events", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                bodies.add(body);
                System.out.println(body);
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new EventsServer(new InetSocketAddress(Integer.parseInt(args[0])));
    }
}
