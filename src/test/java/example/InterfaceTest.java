/*
 * Tests Interface end to end against a daemon child process started by DaemonStandIn. The cases
 * expect whole files to reach the named receiving endpoint in send order with their reply
 * endpoints, a file sent just before close to still arrive, an unacceptable endpoint name to be
 * refused while an empty endpoint gives null after its wait, close to wake a blocked receive with
 * null, and, with no daemon listening, send to return false while close still returns.
 */
package example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;

import caltaren.DaemonStandIn;

public class InterfaceTest {

	@ClassRule
	public static DaemonStandIn daemon = new DaemonStandIn();

	@Test(timeout = 30000)
	public void filesArriveWholeOnTheReceivingEndpoint() throws Exception {
		Interface sender = Interface.getInstance("guidA01", "appA", 60000L, false);
		Interface receiver = Interface.getInstance("guidB01", "appB", 60000L, false);
		// A fixed seed gives the same large random file on every run, so any byte out of place
		// fails the array comparison.
		byte[] big = new byte[150000];
		new Random(1).nextBytes(big);
		byte[] small = "a small file".getBytes();
		// After the uuid, bytes and size come the destination GUID guidB01 and the sending,
		// receiving and reply endpoint names; both files go to recvEP1 with different reply
		// endpoints.
		assertTrue(sender.send("uuidbig00001", big, big.length, "", "file", "guidB01", 0, "sendEP1", "recvEP1", "replyE1"));
		assertTrue(sender.send("uuidsmall001", small, small.length, "", "file", "guidB01", 0, "sendEP1", "recvEP1", "replyE2"));
		// The big file is expected first and whole, although the small one was sent right after
		// it.
		ReceivedFile first = receiver.receive(10000, "recvEP1");
		assertEquals("uuidbig00001", first.getUuid());
		assertEquals("replyE1", first.getReplyEndpoint());
		assertArrayEquals(big, first.getData());
		ReceivedFile second = receiver.receive(10000, "recvEP1");
		assertEquals("uuidsmall001", second.getUuid());
		assertEquals("replyE2", second.getReplyEndpoint());
		assertArrayEquals(small, second.getData());
		sender.close();
		receiver.close();
	}

	@Test(timeout = 30000)
	public void aFileSentJustBeforeCloseStillGoesOut() throws Exception {
		Interface receiver = Interface.getInstance("guidH01", "appH", 60000L, false);
		for (int i = 0; i < 8; i++) {
			// Each round uses a fresh GUID and application id and closes the sender straight after
			// send, so a file send has already accepted must still reach the receiver.
			Interface sender = Interface.getInstance("guidI0" + i, "appI" + i, 60000L, false);
			assertTrue(sender.send("", new byte[1000], 1000, "", "file", "guidH01", 0, "sendEP1", "recvEP1", "replyE1"));
			sender.close();
			assertNotNull(receiver.receive(5000, "recvEP1"));
		}
		receiver.close();
	}

	@Test(timeout = 30000)
	public void aWrongEndpointIsRefusedAndAnEmptyOneTimesOut() throws Exception {
		Interface intrfc = Interface.getInstance("guidC01", "appC", 60000L, false);
		// send is expected to return false for the sending endpoint name "short", while the names
		// used in the other cases are accepted.
		assertFalse(intrfc.send("", new byte[10], 10, "", "file", "guidC01", 0, "short", "recvEP1", "replyE1"));
		// Nothing was sent to emptyEP, so receive gives null once its wait of 200 runs out.
		assertNull(intrfc.receive(200, "emptyEP"));
		intrfc.close();
	}

	@Test(timeout = 30000)
	public void closeWakesAWaitingReceive() throws Exception {
		Interface intrfc = Interface.getInstance("guidD01", "appD", 60000L, false);
		// receive with a wait of 0 runs on another thread and is expected to stay blocked until
		// close.
		FutureTask<ReceivedFile> waiting = new FutureTask<ReceivedFile>(() -> intrfc.receive(0, "waitEP1"));
		new Thread(waiting).start();
		// The endpoint appears in endpointQueues once receive is waiting on it, so this loop makes
		// sure close comes after the wait began.
		while (!intrfc.endpointQueues.containsKey("waitEP1")) {
			Thread.sleep(10);
		}
		// packets still arriving at close keep the reader busy
		byte[] big = new byte[64050 * 20];
		assertTrue(intrfc.send("", big, big.length, "", "file", "guidD01", 0, "sendEP1", "recvEP1", "replyE1"));
		intrfc.close();
		// The waiter is on waitEP1 while the data goes to recvEP1, so only close can end the wait,
		// and it must give null within 10 seconds.
		assertNull(waiting.get(10, TimeUnit.SECONDS));
	}

	@Test(timeout = 30000)
	public void withNoDaemonSendFailsAndCloseReturns() throws Exception {
		String port = System.getProperty("caltaren.daemon.port");
		// Nothing listens on a port freePort has just released, so getInstance reaches no daemon;
		// the finally restores the class rule's port for the other tests.
		System.setProperty("caltaren.daemon.port", String.valueOf(DaemonStandIn.freePort()));
		try {
			Interface intrfc = Interface.getInstance("guidE01", "appE", 60000L, false);
			// send is expected to return false rather than throw, and close must still return
			// before the test timeout.
			assertFalse(intrfc.send("", new byte[10], 10, "", "file", "guidE01", 0, "sendEP1", "recvEP1", "replyE1"));
			intrfc.close();
		} finally {
			System.setProperty("caltaren.daemon.port", port);
		}
	}
}
