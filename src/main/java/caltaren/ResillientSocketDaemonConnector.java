package caltaren;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

/**
 * One connection to the resilient socket daemon on this machine, on the port of the system
 * property caltaren.daemon.port (default 9876). Each packet goes as one frame: an int length,
 * then the bytes.
 */
public class ResillientSocketDaemonConnector {

	private String localGUID;
	private SocketChannel channel;

	public ResillientSocketDaemonConnector(String localGUID) throws IOException {
		this.localGUID = localGUID;
		// The property is read each time a connector is made, so tests can point new connectors at
		// another port.
		channel = SocketChannel.open(new InetSocketAddress("localhost", Integer.getInteger("caltaren.daemon.port", 9876)));
	}

	/**
	 * Registers appId under the local GUID, so that packets to that GUID come to this connection.
	 */
	public void register(String appId) throws IOException {
		ByteBuffer app = ByteBuffer.wrap(appId.getBytes(StandardCharsets.UTF_8));
		write(new ResillientDaemonPacket('r', new ResillientSocketAddress(localGUID), 0, app).toBuffer());
	}

	/**
	 * Blocks until the daemon sends a whole packet.
	 */
	public ResillientDaemonPacket read() throws IOException {
		ByteBuffer length = ByteBuffer.allocate(4);
		readFully(length);
		// The length counts only the packet bytes that follow, not its own 4. A 31-byte packet
		// therefore takes 35 bytes on the wire.
		ByteBuffer frame = ByteBuffer.allocate(length.flip().getInt());
		readFully(frame);
		frame.flip();
		return ResillientDaemonPacket.fromBuffer(frame);
	}

	private void readFully(ByteBuffer dst) throws IOException {
		while (dst.hasRemaining()) {
			// One read can fill dst only partly, so this loops. A -1 result means the daemon
			// closed the connection.
			if (channel.read(dst) < 0) {
				throw new EOFException("daemon closed the connection");
			}
		}
	}

	/**
	 * Sends the remaining bytes of src as one frame; frames of several threads do not interleave.
	 */
	public synchronized void write(ByteBuffer src) throws IOException {
		// The length is taken before writing, and the write then consumes src.
		ByteBuffer length = ByteBuffer.allocate(4).putInt(src.remaining());
		length.flip();
		ByteBuffer[] frame = { length, src };
		// A gathering write may stop partway. The length buffer comes first in the array, so it is
		// fully out by the time src runs empty.
		while (src.hasRemaining()) {
			channel.write(frame);
		}
	}

	public void close() throws IOException {
		channel.close();
	}
}
