package caltaren;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.rules.ExternalResource;

/**
 * As a class rule: starts stubs/ResillientSocketDaemon.java as a child process on a free port,
 * points caltaren.daemon.port at it, and stops it after the class.
 */
public class DaemonStandIn extends ExternalResource {

	private Process daemon;

	/**
	 * The port is freed when the socket closes. Another process may take it before the child binds
	 * to it.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Override
	protected void before() throws IOException, InterruptedException {
		int port = freePort();
		daemon = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/ResillientSocketDaemon.java", String.valueOf(port)).redirectErrorStream(true)
				.redirectOutput(new File("target/daemon-" + port + ".log")).start();
		// The property is set before probing, so connectors made after before() use this port.
		System.setProperty("caltaren.daemon.port", String.valueOf(port));
		// Up to 300 tries 100 ms apart, about 30 s, wait for the child to listen.
		for (int i = 0; i < 300; i++) {
			try (Socket probe = new Socket("localhost", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		daemon.destroy();
		throw new IOException("the daemon stand-in did not start");
	}

	@Override
	protected void after() {
		daemon.destroy();
	}
}
