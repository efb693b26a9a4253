package caltaren;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A packet as the daemon takes it: its type, TTL and address, then the payload.
 * As bytes: the type (char), the TTL (long), the address length (int) and its UTF-8 bytes,
 * then the payload to the end.
 */
public class ResillientDaemonPacket {

	private char packetType;
	private ResillientSocketAddress address;
	private long ttl;
	private ByteBuffer payload;

	public ResillientDaemonPacket() {
	}

	ResillientDaemonPacket(char packetType, ResillientSocketAddress address, long ttl, ByteBuffer payload) {
		this.packetType = packetType;
		this.address = address;
		this.ttl = ttl;
		this.payload = payload;
	}

	/**
	 * A data packet carrying the remaining bytes of src to addr.
	 */
	public static ResillientDaemonPacket dataPacket(ByteBuffer src, ResillientSocketAddress addr, long ttl) {
		// src is kept, not copied, so changes made to it before toBuffer() are sent.
		return new ResillientDaemonPacket('d', addr, ttl, src);
	}

	/**
	 * The packet as bytes, flipped and ready to be read; the payload's position is left as it is.
	 */
	public ByteBuffer toBuffer() {
		byte[] guid = address.getGUID().getBytes(StandardCharsets.UTF_8);
		// 2, 8 and 4 are the byte sizes of the char, long and int fields. For example, GUID
		// "guidB01" (7 bytes) and a 10-byte payload give 31 bytes.
		ByteBuffer buf = ByteBuffer.allocate(2 + 8 + 4 + guid.length + payload.remaining());
		// The duplicate is read here, so the payload's own position and limit stay unchanged.
		buf.putChar(packetType).putLong(ttl).putInt(guid.length).put(guid).put(payload.duplicate());
		buf.flip();
		return buf;
	}

	/**
	 * The packet that src holds; its payload is left in write mode.
	 */
	public static ResillientDaemonPacket fromBuffer(ByteBuffer src) {
		char type = src.getChar();
		long ttl = src.getLong();
		byte[] guid = new byte[src.getInt()];
		src.get(guid);
		// put(src) consumes src to its end, and it leaves the copy's position at its limit.
		ByteBuffer payload = ByteBuffer.allocate(src.remaining()).put(src);
		return new ResillientDaemonPacket(type, new ResillientSocketAddress(new String(guid, StandardCharsets.UTF_8)), ttl, payload);
	}

	public char getPacketType() {
		return packetType;
	}

	public ByteBuffer getPayload() {
		return payload;
	}
}
