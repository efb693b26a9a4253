package caltaren;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects the packets of one file as they come, each at its own packet number.
 */
public class FileTracker {

	private String uuid;
	private int fileSize;
	private int total_no_of_received_packets = 0;
	/** The packets by packet number; null where one has not come yet */
	public List<Packet> packets;

	public FileTracker(String uuid, int fileSize, int numOfPackets) {
		this.uuid = uuid;
		this.fileSize = fileSize;
		// nCopies fills every packet number with null, so set() works at any number; a number
		// outside 0 to numOfPackets-1 throws IndexOutOfBoundsException in get().
		packets = new ArrayList<Packet>(Collections.nCopies(numOfPackets, null));
	}

	/**
	 * Keeps the packet at its number; a number that came before is not counted again.
	 */
	public void createAPacketAndPush(int packetNo, byte[] data, boolean received, int dataSize, String legger) {
		// Only the first packet at a number is stored and counted, so the count never exceeds
		// packets.size() and the missing count never drops below zero.
		if (packets.get(packetNo) == null) {
			packets.set(packetNo, new Packet(data, dataSize));
			total_no_of_received_packets++;
		}
	}

	public String getUUid() {
		return uuid;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getTotalNumOfPackets() {
		return packets.size();
	}

	public int getTotal_no_of_received_packets() {
		return total_no_of_received_packets;
	}

	public int getNumOfYetMissingPackets() {
		return packets.size() - total_no_of_received_packets;
	}

	/**
	 * The numbers come out in ascending order.
	 */
	public List<Integer> getWhichAreTheYetMissingPackets() {
		List<Integer> missing = new ArrayList<Integer>();
		for (int i = 0; i < packets.size(); i++) {
			if (packets.get(i) == null) {
				missing.add(i);
			}
		}
		return missing;
	}

	/**
	 * The data of one packet.
	 */
	public static class Packet {

		private byte[] data;
		private int dataSize;

		Packet(byte[] data, int dataSize) {
			this.data = data;
			this.dataSize = dataSize;
		}

		public byte[] getData() {
			return data;
		}

		public int getDataSize() {
			return dataSize;
		}
	}
}
