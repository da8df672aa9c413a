package com.elrebex.communication;

/**
 * Holds nothing; server state lives in H5SocketServerManager and H5SocketServerSocket.
 */
public class H5SocketServerStatus {
}
