// Stand-in for the game's activation server, which can't be had: a small HTTP server on
// localhost that refuses every request, as a licence server stand-in must.
// Run: java stubs/ActivationServer.java [port]   (default 8642, the jar's Activation-Server)
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class ActivationServer {
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", exchange -> {
      byte[] body = "false".getBytes();
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    System.out.println("activation stand-in on port " + port + ": refuses every request");
  }
}
