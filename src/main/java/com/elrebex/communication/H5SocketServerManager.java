/*
 * Runs the server side: initServer binds the shared static listening socket, and startWaitClient
 * then starts one thread that accepts connections in a loop. Each accepted socket becomes a
 * ServerClient added to serverClients. The manager then starts reader threads, broadcasts a
 * greeting line and notifies the connection callback. Each reader thread passes incoming lines to
 * processMessage, and when its stream ends it removes its client from the list and closes the
 * socket. initServer must run first, or acceptClientSocket returns null at once and the accept
 * loop ends.
 */
package com.elrebex.communication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Calendar;
import java.util.Vector;

public class H5SocketServerManager {
	/**
	 * These counters are static, so client and group ids start at 1 and keep rising across every
	 * manager in the process.
	 */
	private static int numServerClient = 0;
	private static int numServerClientGroup = 0;

	/**
	 * Prevents a second accept thread from starting, and ends the accept loop when cleared.
	 */
	private boolean waitClient = false;
	/**
	 * Vector methods lock the vector itself, so the loops below synchronize on the same object to
	 * keep size() and get(i) consistent while reader threads remove disconnected clients.
	 */
	private Vector<ServerClient> serverClients = new Vector<ServerClient>();
	private Vector<ServerClientGroup> clientGroups = new Vector<ServerClientGroup>();
	
	private OnClientConnectedCallback mOnClientConnectedCallback;
	public H5SocketServerManager() {

	}

	public void initServer() {
		// Uses the port from H5SocketCommon. A second call fails because the static listening
		// socket is already set, and the result is only printed.
		boolean result = H5SocketServerSocket.initServerSocket(H5SocketCommon.port);
		if (result) {
			System.out.println("Server Started");
		} else {
			System.out.println("Server start error");
		}
	}
	public void setOnClientConnectedCallback(OnClientConnectedCallback cb) {
		mOnClientConnectedCallback = cb;
	}
	public void startWaitClient() {

		// A call made while the loop is already running does nothing.
		if (!waitClient) {
			waitClient = true;
			Thread waitClientThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (waitClient) {
						if (H5SocketCommon.debugMessage) {
							System.out.println("waiting...");
						}

						// wait for new client..
						Socket clientSoc = H5SocketServerSocket.acceptClientSocket();
						if (clientSoc == null) {
							waitClient = false;
							break;
						}

						ServerClient soc = new ServerClient(clientSoc);

						serverClients.add(soc);

						// Walks every listed client. A client whose reader is already running
						// keeps it, because its flag turns the call into a no-op, so usually only
						// the newcomer gets a new thread.
						receiveMessageFromClient();
						// A null target means broadcast, so every connected client receives the
						// greeting line, not only the new one.
						sendMessageToClient(null, "Server message");
						if(mOnClientConnectedCallback != null) {
							// The callback runs on the accept thread, so a slow callback delays
							// accepting the next client.
							mOnClientConnectedCallback.onClientConnected(soc);
						}

						if (H5SocketCommon.debugMessage) {
							System.out.println("New Connection --------------------");
							// The three fields are joined as plain numbers with no separators or
							// padding, and HOUR is the 12-hour field, so 3:05:09 prints as 359.
							System.out.println("Time : " + Calendar.getInstance().get(Calendar.HOUR)
									+ Calendar.getInstance().get(Calendar.MINUTE)
									+ Calendar.getInstance().get(Calendar.SECOND));
							System.out.println("IP : " + clientSoc.getInetAddress().getHostAddress());
							System.out.println("Port : " + clientSoc.getPort());
							System.out.println("ClientID : " + soc.id);
							System.out.println("-----------------------------------");
						}
					}
				}
			});
			waitClientThread.start();
		}
	}
	public void stopWaitClient() {
		waitClient = false;
	}

	// process received messages.. by using thread for each client
	public boolean processMessage(String message) {
		// Called from each client's reader thread with one line at a time. The caller does not use
		// the return value.
		System.out.println("Server received : " + message);
		return true;
	}

	public void receiveMessageFromClient() {
		synchronized (serverClients) {
			for (int i = 0; i < serverClients.size(); i++) {
				ServerClient sc = serverClients.get(i);

				sc.startReceiveMessageFromClient();
			}
		}
	}
	/**
	 * Holds the vector lock for the whole loop, so a disconnecting client's removal waits until
	 * the broadcast finishes. Returns false only if an exception escapes a send.
	 */
	public boolean sendMessageToAll(String message) {
		boolean result = false;
		try {
			synchronized (serverClients) {
				for (int i = 0; i < serverClients.size(); i++) {
					serverClients.get(i).sendMessageToClient(message);
				}
			}
			result = true;
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * A null client makes this behave like sendMessageToAll. Otherwise it writes only to the given
	 * client.
	 */
	public boolean sendMessageToClient(ServerClient sc, String message) {
		boolean result = false;

		try {
			if (sc == null) {
				synchronized (serverClients) {
					for (int i = 0; i < serverClients.size(); i++) {
						serverClients.get(i).sendMessageToClient(message);
					}
				}
				result = true;
			} else {
				sc.sendMessageToClient(message);
				result = true;
			}
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Per-connection state: the socket, its line reader and writer, a sequence id, and the flag
	 * that stops a second reader thread from being started.
	 */
	public class ServerClient {
		Socket soc;

		private int id;

		public BufferedReader bReader;
		public BufferedWriter bWriter;

		private boolean receiveMessage = false;

		ServerClient(Socket soc) {
			if (soc != null) {
				this.soc = soc;

				// An id is taken only for a non-null socket, so the first connection gets id 1. If
				// stream setup throws, the reader and writer stay null and this client can neither
				// read nor send.
				H5SocketServerManager.numServerClient++;
				id = H5SocketServerManager.numServerClient;

				try {
					bReader = new BufferedReader(new InputStreamReader(soc.getInputStream()));
					bWriter = new BufferedWriter(new OutputStreamWriter(soc.getOutputStream()));
				} catch (Exception e) {
				}
			}
		}

		public boolean startReceiveMessageFromClient() {
			boolean result = false;

			// A null reader means stream setup failed, so no thread is started and false is
			// returned.
			if (bReader != null && !receiveMessage) {
				if (H5SocketCommon.debugMessage) {
					System.out.println("receive message started");
				}
				receiveMessage = true;
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							while (receiveMessage) {
								String message = bReader.readLine();

								if (message == null) {
									// client disconnected
									serverClients.remove(ServerClient.this);
									closeSocket();
									break;
								} else {
									processMessage(message);
								}

								// The 5 ms pause between lines caps each client at about 1000 / 5
								// = 200 lines per second.
								Thread.sleep(5);
							}
						} catch (Exception e) {
							// An I/O error or an interrupt ends the reader and closes the socket,
							// but unlike end of stream it does not remove the client from
							// serverClients.
							System.out.println(id + " th client's receiver has been stopped by exception.");
							closeSocket();
						}
					}
				});
				thread.start();
				result = true;

			}

			return result;
		}

		public void stopReceiveMessageFromClient() {
			// Only clears the flag. The thread notices the change after its current readLine
			// returns, and the socket stays open.
			receiveMessage = false;
		}

		private void closeSocket() {
			try {
				soc.close();
			} catch (Exception e) {
			}
		}

		public boolean sendMessageToClient(String message) {
			boolean result = true;
			if (bWriter == null) {
				result = false;
			} else {
				// Autoflush makes println send the line at once. PrintWriter reports write errors
				// only through checkError, so true means only that a writer exists.
				PrintWriter out = new PrintWriter(bWriter, true);
				out.println(message);
			}

			return result;
		}
	}

	/**
	 * Keeps an ordered list of distinct clients, and takes a group id from the static counter when
	 * it is built with its first member.
	 */
	class ServerClientGroup {
		private Vector<ServerClient> members = new Vector<ServerClient>();

		private int id;

		ServerClientGroup(ServerClient mem) {
			// The list is still empty here, so the check always passes and mem, even null, becomes
			// the first member.
			if (!members.contains(mem)) {
				members.add(mem);
			}

			H5SocketServerManager.numServerClientGroup++;
			id = H5SocketServerManager.numServerClientGroup;
		}

		public int getNumMembers() {
			return members.size();
		}

		public boolean addMember(ServerClient mem) {
			// ServerClient does not override equals, so contains and remove match members by
			// object identity.
			if (members.contains(mem))
				return false;
			else
				members.add(mem);

			return true;
		}

		public boolean removeMember(ServerClient mem) {
			if (!members.contains(mem))
				return false;
			else {
				members.remove(mem);
			}

			return true;
		}

		public ServerClient getMember(int index) {
			// With 3 members, index 3 or more returns null, and indices 0 to 2 return members in
			// the order they were added.
			if (index > getNumMembers() - 1)
				return null;
			return members.get(index);
		}
	}
	/**
	 * Lets a caller act on each accepted ServerClient, for example by sending it a message through
	 * sendMessageToClient.
	 */
	public interface OnClientConnectedCallback {
		public abstract void onClientConnected(ServerClient client);
	}
}
