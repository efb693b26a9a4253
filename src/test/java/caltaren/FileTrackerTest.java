/*
 * Checks that FileTracker files each packet under its number whatever order they arrive in, and
 * that a number pushed a second time neither replaces the first data nor raises the received
 * count.
 */
package caltaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class FileTrackerTest {

	@Test
	public void packetsOutOfOrderAreKeptInOrderAndARepeatCountsOnce() {
		FileTracker tracker = new FileTracker("uuid00000001", 5, 3);
		tracker.createAPacketAndPush(2, new byte[] { 5 }, true, 1, "");
		tracker.createAPacketAndPush(0, new byte[] { 1, 2 }, true, 2, "");
		// This repeat of packet 0 is ignored because its slot is no longer null, so the count
		// stays 2 and the data stays {1, 2}.
		tracker.createAPacketAndPush(0, new byte[] { 9, 9 }, true, 2, "");
		assertEquals(2, tracker.getTotal_no_of_received_packets());
		// Of the three slots, only number 1 is still null here.
		assertEquals(Arrays.asList(1), tracker.getWhichAreTheYetMissingPackets());
		tracker.createAPacketAndPush(1, new byte[] { 3, 4 }, true, 2, "");
		assertEquals(0, tracker.getNumOfYetMissingPackets());
		assertArrayEquals(new byte[] { 1, 2 }, tracker.packets.get(0).getData());
		assertArrayEquals(new byte[] { 3, 4 }, tracker.packets.get(1).getData());
		assertArrayEquals(new byte[] { 5 }, tracker.packets.get(2).getData());
	}
}
