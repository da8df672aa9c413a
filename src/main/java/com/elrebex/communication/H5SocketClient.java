/*
 * Wraps one TCP connection in a line-based socket helper and a manager that sends messages and
 * runs a receive thread. Each successful construction takes a sequence number from a class-wide
 * counter.
 */
package com.elrebex.communication;

import java.net.Socket;

public class H5SocketClient {
	private H5SocketClientSocket soc;
	private H5SocketClientManager clientMgr;

	private int ID;
	private static int numClients=0;

	/**
	 * A null socket skips all setup, so soc and clientMgr stay null and ID stays 0.
	 */
	public H5SocketClient(Socket soc){
		if(soc!=null){
			this.soc = new H5SocketClientSocket(soc);
			clientMgr = new H5SocketClientManager(this.soc);

			// The counter is static, so IDs run 1, 2, 3 across every client built in this process.
			H5SocketClient.numClients++;
			ID = H5SocketClient.numClients;
		}
	}
	/**
	 * If connecting throws, the exception is caught, soc and clientMgr stay null and ID stays 0,
	 * so callers should check getClientManager() for null.
	 */
	public H5SocketClient(String ip, int port){		
		try{
			Socket socket = new Socket(ip,port);
			soc = new H5SocketClientSocket(socket);
			clientMgr = new H5SocketClientManager(soc);

			H5SocketClient.numClients++;
			ID = H5SocketClient.numClients;
		}
		catch(Exception e){}
	}
	public H5SocketClientManager getClientManager()
	{
		return clientMgr;
	}
	public H5SocketClientSocket getClientSocket()
	{
		return soc;
	}
	public int getID()
	{
		return ID;
	}
	/**
	 * Reads the shared static counter, so it reports how many clients have been built so far, not
	 * anything about this one.
	 */
	public int getNumClients()
	{
		return numClients;
	}
}
