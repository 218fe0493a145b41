package ro.dalvetec.license.client;

/**
 * Base for the classes that use the connection socket.
 */
class SocketStreamBase {
  /**
   * Shared by the reader and writer of one connection, and used as the lock for opening and
   * closing their streams.
   */
  final SocketProvider socketSupplier;

  SocketStreamBase(SocketProvider socketSupplier) {
    this.socketSupplier = socketSupplier;
  }
}
