package com.elrebex.communication;

/**
 * Client-side constants, kept apart from the shared settings.
 */
public class H5SocketClientConfig {
	//client
		public static final String serverIP="192.168.0.2"; //server ip for client info
		
}
