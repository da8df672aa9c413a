/*
 * Starts a test server by binding the listening socket on the common port and then starting the
 * accept thread. That non-daemon thread keeps the process alive after main returns.
 */
package com.elrebex.communication;

public class H5SocketServerMain {
	//test server
	public static void main(String [] args)
	{
		H5SocketServerManager serverMgr = new H5SocketServerManager();
		serverMgr.initServer();
		serverMgr.startWaitClient();
	}
}
