package ro.dalvetec.stubs.licenseserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the floating licence server, which cannot be had. It speaks the server's HTTP
 * protocol on the loopback address and refuses every request: a licence request gets
 * <code>LIC_REJECTED&lt;TAB&gt;reason</code>, a lock <code>LIC_LOCK_FAILED reason</code>, an unlock
 * <code>LIC_UNLOCK_FAILED reason</code> and a release <code>LIC_RELEASED</code>. It never grants a
 * licence.
 */
public final class RefusingLicenseServer implements AutoCloseable {

  /**
   * The reason given with every refusal.
   */
  public static final String REASON = "This stand-in server grants no licenses";

  /**
   * The HTTP server.
   */
  private final HttpServer server;

  /**
   * Starts the server on the loopback address.
   *
   * @param port The port, 0 for a free one.
   * @throws IOException If the port cannot be bound.
   */
  public RefusingLicenseServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::answer);
    server.start();
  }

  /**
   * @return The licence servlet address, to be given to the licence client.
   */
  public String getUrl() {
    InetSocketAddress address = server.getAddress();
    return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/license-servlet";
  }

  /**
   * Answers a request with a refusal.
   *
   * @param exchange The request.
   * @throws IOException If the answer cannot be sent.
   */
  private void answer(HttpExchange exchange) throws IOException {
    String query = exchange.getRequestURI().getRawQuery();
    String action = query == null ? "" : query.replaceFirst("^(?:.*&)?action=([^&]*).*$", "$1");
    String answer;
    if ("LIC_LOCK".equals(action)) {
      answer = "LIC_LOCK_FAILED " + REASON;
    } else if ("LIC_UNLOCK".equals(action)) {
      answer = "LIC_UNLOCK_FAILED " + REASON;
    } else if ("LIC_RELEASE".equals(action)) {
      answer = "LIC_RELEASED";
    } else {
      answer = "LIC_REJECTED\t" + REASON;
    }
    System.out.println("[license-server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
        + " action=" + action + " -> " + answer.replace('\t', ' '));
    byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /**
   * Stops the server.
   */
  @Override
  public void close() {
    server.stop(0);
  }

  /**
   * Runs the server until the process is stopped.
   *
   * @param args The port, or none for the system property <code>license.server.port</code>, else a
   * free port.
   * @throws IOException If the port cannot be bound.
   */
  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("license.server.port", "0"));
    System.out.println("Refusing license server at " + new RefusingLicenseServer(port).getUrl());
  }
}
