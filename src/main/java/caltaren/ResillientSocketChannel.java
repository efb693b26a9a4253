package caltaren;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An application's channel over the one connection that ResillientAPIService keeps for it.
 */
public class ResillientSocketChannel {

	private String appId;
	private ResillientQosRequirement QoS;

	private ResillientSocketChannel(String appId, ResillientQosRequirement QoS) {
		this.appId = appId;
		this.QoS = QoS;
	}

	/**
	 * Registers the application with the daemon and opens its channel.
	 */
	public static ResillientSocketChannel open(String localGUID, String appId, ResillientQosRequirement QoS,
			boolean topologyFetch) {
		// A failed registration is only printed, and the channel is returned anyway.
		try {
			ResillientAPIService.getInstance().regAppToConnector(appId, localGUID, topologyFetch);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new ResillientSocketChannel(appId, QoS);
	}

	/**
	 * Blocks for the next packet and copies its payload into dst, which is flipped.
	 * 
	 * @return the number of bytes, or -1 once the application is closed
	 */
	public int read(ByteBuffer dst) throws IOException {
		ResillientDaemonPacket pkt = ResillientAPIService.getInstance().read(appId);
		// A null packet and the terminate packet both mean the application is closed.
		if (pkt == null || pkt instanceof ResillientAPIService.TerminatePacketForResDaemonPacket) {
			return -1;
		}
		ByteBuffer payload = pkt.getPayload();
		// fromBuffer() leaves the payload in write mode, and the flip turns it to read mode.
		payload.flip();
		int count = payload.remaining();
		// dst needs room for count bytes, or put throws BufferOverflowException. For example, 12
		// bytes put into a cleared 100-byte buffer and flipped leave position 0 and limit 12.
		dst.put(payload);
		dst.flip();
		return count;
	}

	/**
	 * Sends the remaining bytes of src to the device remoteGUID.
	 */
	public boolean write(ByteBuffer src, String remoteGUID) throws IOException {
		return ResillientAPIService.getInstance().write(src, new ResillientSocketAddress(remoteGUID), appId, QoS);
	}

	public void close() {
		try {
			ResillientAPIService.getInstance().close(appId);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
