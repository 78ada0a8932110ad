/*
 * Ersatz fuer den Legacy-Migrate-Endpunkt (stubs/): der echte Legacy-Service ist hier nicht zu haben.
 * Kleiner, aber echt arbeitender HTTP-Server auf 127.0.0.1; Benutzer aus einer JSON-Datei.
 *   POST /migrate {"username","password"}        -> 200 + LegacyUser-JSON, wenn E-Mail und Passwort passen, sonst 401
 *   POST /migrate Authorization: Bearer <JWT>    -> 200 + LegacyUser-JSON zum Claim "email" des Tokens, sonst 401
 * Start (Jackson aus Keycloaks lib/ im Klassenpfad):
 *   java -cp <jackson-jars> stubs/LegacyService.java <port> stubs/legacy-users.json
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Base64;

public class LegacyService {

    private static final ObjectMapper mapper = new ObjectMapper();
    private static JsonNode users;

    public static void main(String[] args) throws IOException {
        users = mapper.readTree(new File(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/migrate", LegacyService::migrate);
        server.start();
        System.out.println("Legacy service replacement on 127.0.0.1:" + args[0] + "/migrate");
    }

    private static void migrate(HttpExchange exchange) throws IOException {
        ObjectNode user = null;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Bearer ")) {
                String payload = auth.substring("Bearer ".length()).split("\\.")[1];
                user = byEmail(mapper.readTree(Base64.getUrlDecoder().decode(payload)).path("email").asText());
            } else {
                JsonNode body = mapper.readTree(exchange.getRequestBody());
                user = byEmail(body.path("username").asText());
                if (user != null && !user.path("password").asText().equals(body.path("password").asText())) {
                    user = null;
                }
            }
        } catch (RuntimeException | IOException e) {
            System.out.println("Rejected request: " + e);
        }
        byte[] answer = user == null ? new byte[0] : mapper.writeValueAsBytes(user.deepCopy().without("password"));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(user == null ? 401 : 200, user == null ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private static ObjectNode byEmail(String email) {
        for (JsonNode user : users) {
            if (user.path("email").asText().equalsIgnoreCase(email)) {
                return (ObjectNode) user;
            }
        }
        return null;
    }
}
