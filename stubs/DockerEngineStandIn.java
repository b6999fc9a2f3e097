/*
 * Stand-in for a Docker engine: no Docker engine runs on these machines. It answers, on loopback, the
 * Docker Engine API calls that Testcontainers makes to reach an engine and list the running containers,
 * and lists as running the containers given on its command line. It runs no container.
 *
 * Usage: java DockerEngineStandIn.java PORT IMAGE=CONTAINER_PORT:HOST_PORT...
 * then DOCKER_HOST=tcp://127.0.0.1:PORT (and TESTCONTAINERS_RYUK_DISABLED=true, as it can't run Ryuk).
 */

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A Docker Engine API stand-in listing the containers given on its command line.
 */
public class DockerEngineStandIn {

    /**
     * Start the stand-in engine.
     * @param args the port, then one {@code IMAGE=CONTAINER_PORT:HOST_PORT} argument per running container
     * @throws IOException if the port can't be bound
     */
    public static void main(String[] args) throws IOException {
        List<String> containers = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            int equals = args[i].lastIndexOf('=');
            String[] ports = args[i].substring(equals + 1).split(":");
            containers.add("{\"Id\":\"%064x\",\"Names\":[\"/standin-%d\"],\"Image\":\"%s\",\"State\":\"running\",\"Status\":\"Up\",\"Labels\":{},\"Ports\":[{\"IP\":\"0.0.0.0\",\"PrivatePort\":%s,\"PublicPort\":%s,\"Type\":\"tcp\"}]}"
                    .formatted(i, i, args[i].substring(0, equals), ports[0], ports[1]));
        }
        String list = "[" + String.join(",", containers) + "]";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/v[0-9.]+", "");
            switch (path) {
                case "/_ping" -> respond(exchange, 200, "text/plain", "OK");
                case "/version" -> respond(exchange, 200, "application/json",
                        "{\"Version\":\"28.2.2\",\"ApiVersion\":\"1.44\",\"MinAPIVersion\":\"1.24\",\"Os\":\"linux\",\"Arch\":\"amd64\"}");
                case "/info" -> respond(exchange, 200, "application/json",
                        "{\"ServerVersion\":\"28.2.2\",\"OperatingSystem\":\"DockerEngineStandIn\",\"OSType\":\"linux\",\"MemTotal\":1073741824,\"NCPU\":1,\"Labels\":[]}");
                case "/containers/json" -> respond(exchange, 200, "application/json", list);
                default -> respond(exchange, 404, "application/json", "{\"message\":\"not supported by the stand-in: " + path + "\"}");
            }
        });
        server.start();
        System.out.println("DockerEngineStandIn listening on tcp://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Api-Version", "1.44");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

}
