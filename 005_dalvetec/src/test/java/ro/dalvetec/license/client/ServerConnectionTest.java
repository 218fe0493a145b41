/*
 * Exercises the licence client's socket transport against a peer on the loopback address. In
 * roundTrip, a single worker thread accepts one connection and wraps the socket streams in
 * EncryptedInputStream and EncryptedOutputStream. Meanwhile the test thread drives a
 * ServerConnection through connect, open, send and readLine. The lines the peer read come back
 * through a Future, so the test thread can check both directions. closeAfterFailedConnect frees a
 * port, fails to connect to it, then calls closeQuietly.
 */
package ro.dalvetec.license.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The socket transport to a licence server.
 */
class ServerConnectionTest {

  /**
   * Lines go both ways through the encrypted streams: a peer that decrypts with the same key reads
   * the request and its answer is read back.
   */
  @Test
  void roundTrip() throws Exception {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    // Port 0 lets the system choose a free port, and a backlog of 1 is enough for the single
    // client.
    try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Future<String> received = executor.submit(() -> {
        try (Socket socket = peer.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(
              new EncryptedInputStream(socket.getInputStream()), StandardCharsets.UTF_8));
          PrintWriter out = new PrintWriter(new OutputStreamWriter(
              new EncryptedOutputStream(socket.getOutputStream()), StandardCharsets.UTF_8), true);
          String request = in.readLine();
          // The é is sent to check that a multi-byte UTF-8 character survives encryption on the
          // way back.
          out.println("Pong \u00e9");
          // Both lines the peer read are joined with "|", so the check below sees "Ping|CLOSE"
          // only if both arrived in order.
          return request + "|" + in.readLine();
        }
      });
      ServerConnection connection = new ServerConnection(
          InetAddress.getLoopbackAddress().getHostAddress(), peer.getLocalPort(), 5000);
      connection.connect();
      connection.open();
      connection.send("Ping");
      assertEquals("Pong \u00e9", connection.readLine());
      connection.send("CLOSE");
      // The 5 second limit keeps a stuck peer from hanging the test.
      assertEquals("Ping|CLOSE", received.get(5, TimeUnit.SECONDS));
      connection.close();
    } finally {
      // shutdownNow interrupts the worker if it is still blocked when the test ends.
      executor.shutdownNow();
    }
  }

  /**
   * A connection to a server that is down is closed quietly.
   */
  @Test
  void closeAfterFailedConnect() throws Exception {
    int port;
    try (ServerSocket down = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // Closing the socket at the end of the try frees the port, so nothing listens on it when
      // connect runs below.
      port = down.getLocalPort();
    }
    ServerConnection connection = new ServerConnection(
        InetAddress.getLoopbackAddress().getHostAddress(), port, 5000);
    assertThrows(IOException.class, connection::connect);
    // There is no assertion here; the test passes only if closeQuietly throws nothing after the
    // failed connect.
    connection.closeQuietly();
  }
}
