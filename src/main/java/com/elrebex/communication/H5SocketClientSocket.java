/*
 * Wraps a connected Socket with a line reader and a buffered writer so callers exchange
 * newline-terminated text. receiveMessage blocks for one line, and sendMessage writes one line and
 * flushes it.
 */
package com.elrebex.communication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class H5SocketClientSocket {
	private Socket soc;
	private BufferedReader bReader;
	private BufferedWriter bWriter;
	public H5SocketClientSocket(Socket soc)
	{
		this.soc= soc;
		// If either stream cannot be obtained, an error is printed and the reader or writer stays
		// null, while isSocketValid still reports true because it checks only the socket.
		try{
			bReader = new BufferedReader(new InputStreamReader(soc.getInputStream()));
			bWriter = new BufferedWriter(new OutputStreamWriter(soc.getOutputStream()));
		}
		catch(Exception e)
		{
			System.out.println("Error : Client socket Initialize");
		}
	}
	public Socket getSocket()
	{
		return soc;
	}
	public boolean isSocketValid()
	{
		return soc!=null;
	}
	public String receiveMessage()
	{
		String message=null;
		
		if(isSocketValid())
		{
			try{
				// readLine returns null at end of stream, and any exception, including a null
				// reader, also yields null, which the manager's reader loop treats as the end of
				// the connection.
				message = bReader.readLine();
			}
			catch(Exception e){}
		}
		return message;
	}
	public boolean sendMessage(String message)
	{
		boolean result=false;
		
		if(isSocketValid())
		{
			try{
				// Autoflush makes println flush at once. The PrintWriter is not closed, because
				// closing it would also close the socket's output stream.
				PrintWriter out = new PrintWriter(bWriter, true);
				out.println(message);
				result=true;
			}
			catch(Exception e){}
		}
		return result;
	}
	public boolean close()
	{
		boolean result=false;
		
		try{
			// Closing the socket also closes both of its streams. A null socket throws here and is
			// reported as false.
			soc.close();
			result=true;
		}
		catch(Exception e){}
		
		return result;
	}
}
