package com.elrebex.communication;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * One static ServerSocket per process, shared by every manager.
 */
public class H5SocketServerSocket {
	private static ServerSocket serverSocket;
	public static boolean initServerSocket(int port)
	{
		boolean result=false;
		
		// Later calls return false while the existing socket keeps listening.
		if(serverSocket == null)
		{
			try{
				serverSocket = new ServerSocket(port);
				result=true;
			}
			catch(Exception e){}
		}
		
		return result;
	}
	public static ServerSocket getServerSocket()
	{
		return serverSocket;
	}
	/**
	 * Blocks until a client connects; returns null if not initialized or if accept fails, e.g.
	 * after close.
	 */
	public static Socket acceptClientSocket()
	{
		Socket socket = null;
		
		if(serverSocket!=null)
		{
			try{
				socket = serverSocket.accept();
			}
			catch(Exception e){}
		}
		
		return socket;
	}
	public static boolean isSocketValid()
	{
		return serverSocket!=null;
	}
	/**
	 * Never throws: without a socket the exception is caught and false returned.
	 */
	public static boolean close()
	{
		boolean result=false;
		
		try{
			serverSocket.close();
			result=true;
		}
		catch(Exception e){}
		
		return result;
	}
}
