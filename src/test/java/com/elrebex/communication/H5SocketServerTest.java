/*
 * Runs one shared server for the whole class, started before the tests and stopped after them. Its
 * processMessage override copies every line a client sends into received before the normal
 * handling. Tests attach loopback clients with connect, which routes server lines into a queue for
 * each client. They then poll those queues with a five-second limit, so a slow network thread
 * fails an assertion instead of hanging the run.
 */
package com.elrebex.communication;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The socket test server as its users meet it: clients on loopback, greeting, lines in both ways. */
public class H5SocketServerTest {
	static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	static H5SocketServerManager server;

	@BeforeClass
	public static void startServer() {
		H5SocketCommon.debugMessage = false;
		server = new H5SocketServerManager() {
			@Override
			public boolean processMessage(String message) {
				received.add(message);
				return super.processMessage(message);
			}
		};
		server.initServer();
		server.startWaitClient();
	}

	@AfterClass
	public static void stopServer() {
		server.stopWaitClient();
		// The server socket is held statically in H5SocketServerSocket, so it is closed there and
		// not through the manager.
		H5SocketServerSocket.close();
	}

	static BlockingQueue<String> connect(H5SocketClient client) {
		final BlockingQueue<String> inbox = new LinkedBlockingQueue<String>();
		assertNotNull(client.getClientManager());
		client.getClientManager().setOnServerMessageReceived(new H5SocketClientManager.OnServerMessageReceivedCallback() {
			public void onServerMessageReceived(String message) {
				// LinkedBlockingQueue rejects null elements, so nulls are kept out of the inbox
				// here; the other test counts them instead.
				if (message != null) inbox.add(message);
			}
		});
		client.getClientManager().startReceiveMessage();
		return inbox;
	}

	@SuppressWarnings("unchecked")
	static int connectedClients() throws Exception {
		// Reads the manager's private serverClients list by reflection to count connected clients.
		// Renaming that field breaks this helper at run time, not at compile time.
		Field f = H5SocketServerManager.class.getDeclaredField("serverClients");
		f.setAccessible(true);
		return ((List<Object>) f.get(server)).size();
	}

	@Test
	public void clientsAreGreetedAndTheirLinesReachTheServer() throws Exception {
		H5SocketClient first = new H5SocketClient("127.0.0.1", H5SocketCommon.port);
		BlockingQueue<String> firstInbox = connect(first);
		assertEquals("Server message", firstInbox.poll(5, TimeUnit.SECONDS));
		H5SocketClient second = new H5SocketClient("127.0.0.1", H5SocketCommon.port);
		BlockingQueue<String> secondInbox = connect(second);
		assertEquals("Server message", secondInbox.poll(5, TimeUnit.SECONDS));
		// the greeting is a broadcast: the first client hears the second one's arrival too
		assertEquals("Server message", firstInbox.poll(5, TimeUnit.SECONDS));

		// Drops whatever earlier steps recorded, so the poll below sees only the line this client
		// sends.
		received.clear();
		assertTrue(second.getClientManager().sendMessage("hello from two"));
		assertEquals("hello from two", received.poll(5, TimeUnit.SECONDS));

		// a client that closes its socket is dropped, and broadcasts still reach the others
		int before = connectedClients();
		first.getClientManager().stopReceiveMessage();
		first.getClientSocket().getSocket().close();
		// Checks every 20 ms, for up to five seconds, until the server notices the closed socket
		// and drops the client.
		long end = System.currentTimeMillis() + 5000;
		while (connectedClients() == before && System.currentTimeMillis() < end) Thread.sleep(20);
		assertEquals(before - 1, connectedClients());
		assertTrue(server.sendMessageToAll("to everyone"));
		assertEquals("to everyone", secondInbox.poll(5, TimeUnit.SECONDS));
		second.getClientManager().stopReceiveMessage();
		second.getClientSocket().getSocket().close();
	}

	@Test
	public void aClientStopsReadingWhenTheServerCloses() throws Exception {
		// Port 0 asks the system for a free port, so this test's own server cannot clash with the
		// shared one.
		ServerSocket other = new ServerSocket(0);
		H5SocketClient client = new H5SocketClient("127.0.0.1", other.getLocalPort());
		final AtomicInteger nulls = new AtomicInteger();
		client.getClientManager().setOnServerMessageReceived(new H5SocketClientManager.OnServerMessageReceivedCallback() {
			public void onServerMessageReceived(String message) {
				if (message == null) nulls.incrementAndGet();
			}
		});
		client.getClientManager().startReceiveMessage();
		// Accepting the connection and closing it at once ends the client's stream; the test
		// expects that to reach the callback as a null message.
		other.accept().close();
		other.close();
		long end = System.currentTimeMillis() + 5000;
		while (nulls.get() == 0 && System.currentTimeMillis() < end) Thread.sleep(20);
		// The extra 300 ms lets any further null arrive, so the assertion also catches a reader
		// that keeps reporting after the close.
		Thread.sleep(300);
		assertEquals(1, nulls.get());
	}

	@Test
	public void theServerSocketIsBoundOnlyOnce() {
		// A second bind on the port the shared server holds must fail, and the first socket must
		// stay valid afterwards.
		assertFalse(H5SocketServerSocket.initServerSocket(H5SocketCommon.port));
		assertTrue(H5SocketServerSocket.isSocketValid());
	}
}
