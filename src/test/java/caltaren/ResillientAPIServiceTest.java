/*
 * Exercises ResillientAPIService through ResillientSocketChannel against a daemon child process
 * that DaemonStandIn starts once for the class and points caltaren.daemon.port at. The tests
 * expect an unknown application id to be refused, a second registration of an id to leave the
 * first GUID's connection in use, a topology fetch to print every registered GUID, and a lost
 * daemon to end the service's reader thread.
 */
package caltaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;

import org.junit.ClassRule;
import org.junit.Test;

public class ResillientAPIServiceTest {

	@ClassRule
	public static DaemonStandIn daemon = new DaemonStandIn();
	private static ResillientQosRequirement QoS = new ResillientQosRequirement(60000L);

	@Test
	public void anApplicationNeverRegisteredIsRefused() {
		ResillientAPIService service = ResillientAPIService.getInstance();
		// Each of read, write and close is expected to throw IOException for an id that no open
		// call registered.
		assertThrows(IOException.class, () -> service.read("appNever"));
		assertThrows(IOException.class, () -> service.write(ByteBuffer.allocate(1), new ResillientSocketAddress("guidN01"), "appNever", QoS));
		assertThrows(IOException.class, () -> service.close("appNever"));
	}

	@Test(timeout = 20000)
	public void registeringTwiceKeepsTheFirstConnector() throws Exception {
		ResillientSocketChannel channel = ResillientSocketChannel.open("guidF01", "appTwice", QoS, false);
		// The same id is opened again under another GUID; a packet to guidF01 still comes back to
		// this application, which the test takes as the first connector being kept.
		ResillientSocketChannel.open("guidF02", "appTwice", QoS, false);
		channel.write(ByteBuffer.wrap("to the first".getBytes()), "guidF01");
		ByteBuffer dst = ByteBuffer.allocate(100);
		// read returns the payload size, 12 for "to the first", and flips dst, so its limit marks
		// the end of the text.
		assertEquals(12, channel.read(dst));
		assertEquals("to the first", new String(dst.array(), 0, dst.limit()));
		channel.close();
	}

	@Test(timeout = 20000)
	public void topologyFetchGetsTheRegisteredGUIDs() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// The topology only reaches the test through the line Topology.inputTopology prints, so
		// System.out is captured; the finally restores it even when an assertion fails.
		System.setOut(new PrintStream(captured, true));
		try {
			ResillientSocketChannel other = ResillientSocketChannel.open("guidG01", "appOther", QoS, false);
			ResillientSocketChannel fetching = ResillientSocketChannel.open("guidG02", "appTopology", QoS, true);
			String prefix = "topology for appTopology: ";
			while (!captured.toString().contains(prefix)) {
				Thread.sleep(50);
			}
			String printed = captured.toString();
			String line = printed.substring(printed.indexOf(prefix)).split("\\R")[0];
			// The daemon answers with all registered GUIDs joined by commas, so both applications'
			// GUIDs appear in that one line.
			assertTrue(line, line.contains("guidG01") && line.contains("guidG02"));
			fetching.close();
			other.close();
		} finally {
			System.setOut(out);
		}
	}

	@Test(timeout = 20000)
	public void losingTheDaemonEndsTheReaderThread() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		String port = System.getProperty("caltaren.daemon.port");
		// A second daemon on its own port; its before() overwrites caltaren.daemon.port, so the
		// class rule's port is saved first and put back in the finally.
		DaemonStandIn lost = new DaemonStandIn();
		try {
			lost.before();
			System.setOut(new PrintStream(captured, true));
			ResillientSocketChannel channel = ResillientSocketChannel.open("guidH01", "appLost", QoS, false);
			// Stopping that daemon makes the service's connection reach end of stream; the test
			// then waits for the log line saying the reader thread ended.
			lost.after();
			while (!captured.toString().contains("reader connector thread ending")) {
				Thread.sleep(50);
			}
			channel.close();
		} finally {
			System.setOut(out);
			System.setProperty("caltaren.daemon.port", port);
		}
	}
}
