/*
 * Sits on a client socket wrapper. sendMessage writes through it, and startReceiveMessage starts
 * one background thread that reads lines and hands each to the registered callback. The thread
 * ends when the stream ends or when stopReceiveMessage clears the flag.
 */
package com.elrebex.communication;

public class H5SocketClientManager {
	private H5SocketClientSocket soc;
	private boolean receiveMessage = false;
	private OnServerMessageReceivedCallback mServerMessageReceivedCallback;

	public H5SocketClientManager(H5SocketClientSocket soc)
	{
		this.soc = soc;
	}
	public boolean startReceiveMessage()
	{
		boolean result = false;
		// The flag stops a second call from starting a second reader, and that call returns false.
		if(soc != null && !receiveMessage)
		{
			receiveMessage= true;
			Thread thread = new Thread(new Runnable(){
				@Override
				public void run() {
					while(receiveMessage)
					{
						String message = soc.receiveMessage();
						// processMessage runs before the null check, so the callback also receives
						// null once when the connection ends.
						processMessage(message);
						if(message == null)
						{
							// Clearing the flag lets a later startReceiveMessage call start a new
							// reader thread.
							receiveMessage = false;
							break;
						}
					}
				}
			});
			thread.start();
			result = true;
		}

		return result;
	}
	public void stopReceiveMessage()
	{
		// Only clears the flag. A reader blocked in receiveMessage still delivers its next line
		// before the loop sees the change and exits.
		receiveMessage = false;
	}
	public void setOnServerMessageReceived(OnServerMessageReceivedCallback cb) {
		mServerMessageReceivedCallback = cb;
	}
	public boolean processMessage(String message)
	{
		if(mServerMessageReceivedCallback != null) {
			mServerMessageReceivedCallback.onServerMessageReceived(message);
		}
		return true;
	}
	public boolean sendMessage(String message)
	{
		if(soc==null)
			return false;
		// The wrapper's own result is not passed on, so true means only that a wrapper exists.
		soc.sendMessage(message);
		return true;
	}
	
	public interface OnServerMessageReceivedCallback {
		public abstract void onServerMessageReceived(String message);
	}
}
