/*
 * A single Robolectric test that HNKFileDownloaderTask.doJob returns null when a raw-socket server
 * promises 1000 bytes, sends 4 and then stalls. The server thread answers one connection and
 * sleeps 10 seconds. It is a daemon so it can't keep the JVM alive, and closing the ServerSocket
 * at the end of try frees the port.
 */
package net.quarino.kream.util.task;

import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The theme pages' image download, from a server that stops sending halfway. */
@RunWith(RobolectricTestRunner.class)
public class HNKFileDownloaderTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aServerThatStopsSendingEndsTheDownloadWithNoFile() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Thread stalling = new Thread(() -> {
				try (Socket s = server.accept()) {
					s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 1000\r\n\r\nhalf".getBytes());
					Thread.sleep(10000);
				} catch (Exception e) {
				}
			});
			stalling.setDaemon(true);
			stalling.start();
			HNKFileDownloaderTask task = new HNKFileDownloaderTask("http://127.0.0.1:" + server.getLocalPort() + "/thumb.jpg", new File(tmp.getRoot(), "thumb")) {
				// The override is empty because doJob is called directly, so only its return value
				// is checked.
				@Override
				public void onPostExecuteIfNotCancelled(File result) {
				}
			};
			assertNull(task.doJob());
		}
	}
}
