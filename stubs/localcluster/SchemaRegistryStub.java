/*
 * Stand-in for a schema registry, for running and testing the check here (no schema registry is
 * served from the package registries this machine reaches). It answers
 * POST /subjects/{subject}/versions with a body {"schema": "<Avro schema text>"}, behind HTTP Basic
 * credentials; each distinct schema gets the next id from 1 and is answered as {"id": N}.
 */
package localcluster;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import org.apache.avro.Schema;
import org.apache.avro.SchemaParseException;
import org.json.JSONException;
import org.json.JSONObject;

public class SchemaRegistryStub {

  public static HttpServer start(int port, String username, String password) throws IOException {
    final String expectedAuth = "Basic " + Base64.getEncoder()
        .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
    final Map<String, Integer> ids = new HashMap<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/subjects/", exchange -> {
      int status;
      String answer = "";
      if (!"POST".equals(exchange.getRequestMethod())
          || !exchange.getRequestURI().getPath().matches("/subjects/[^/]+/versions/?")) {
        status = 404;
      } else if (!expectedAuth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        status = 401;
      } else {
        String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
        try {
          Schema schema = new Schema.Parser().parse(new JSONObject(body).getString("schema"));
          synchronized (ids) {
            Integer id = ids.computeIfAbsent(schema.toString(), text -> ids.size() + 1);
            answer = new JSONObject().put("id", id).toString();
          }
          status = 200;
        } catch (JSONException | SchemaParseException e) {
          status = 422;
        }
      }
      byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    return server;
  }
}
