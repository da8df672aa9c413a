/*
 * Holds the fixed TCP port the server listens on and a mutable switch that turns debug console
 * output on or off.
 */
package com.elrebex.communication;

public class H5SocketCommon {
	public final static int port = 8553;
	public static boolean debugMessage=true;
}
