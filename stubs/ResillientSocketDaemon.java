/*
 * Stand-in for the resilient socket daemon, which is another program: this one stands for the
 * whole network on this machine. Start it with: java stubs/ResillientSocketDaemon.java [PORT]
 * (default 9876). It takes registrations ('r' packets: the local GUID, the application id as
 * payload), delivers the payload of each data packet as one frame to every connection registered
 * under the packet's GUID, answers a topology request ('t') with a 't' packet whose payload lists
 * the registered GUIDs, and forgets a connection when it closes. Packets are framed as the
 * connector frames them: an int length, then the type (char), TTL (long), GUID length (int), the
 * GUID in UTF-8 and the payload.
 */
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ResillientSocketDaemon {

	/** The connections registered under each GUID */
	private static Map<String, Set<SocketChannel>> guidToConnections = new ConcurrentHashMap<String, Set<SocketChannel>>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9876;
		ServerSocketChannel server = ServerSocketChannel.open();
		server.bind(new InetSocketAddress("localhost", port));
		System.out.println("resilient socket daemon stand-in listening on port " + port);
		while (true) {
			SocketChannel connection = server.accept();
			new Thread(() -> serve(connection)).start();
		}
	}

	private static void serve(SocketChannel connection) {
		String registeredGUID = null;
		try {
			while (true) {
				ByteBuffer length = ByteBuffer.allocate(4);
				readFully(connection, length);
				ByteBuffer packet = ByteBuffer.allocate(length.flip().getInt());
				readFully(connection, packet);
				packet.flip();
				char type = packet.getChar();
				packet.getLong();
				byte[] guid = new byte[packet.getInt()];
				packet.get(guid);
				String address = new String(guid, StandardCharsets.UTF_8);
				if (type == 'r') {
					registeredGUID = address;
					guidToConnections.computeIfAbsent(address, k -> ConcurrentHashMap.newKeySet()).add(connection);
					System.out.println("registered " + StandardCharsets.UTF_8.decode(packet) + " under " + address);
				} else if (type == 't') {
					byte[] guids = String.join(",", guidToConnections.keySet()).getBytes(StandardCharsets.UTF_8);
					ByteBuffer answer = ByteBuffer.allocate(2 + 8 + 4 + guid.length + guids.length);
					answer.putChar('t').putLong(0).putInt(guid.length).put(guid).put(guids).flip();
					send(connection, answer);
				} else {
					for (SocketChannel receiver : guidToConnections.getOrDefault(address, Set.of())) {
						send(receiver, packet.duplicate());
					}
				}
			}
		} catch (IOException e) {
			// the connection is closed
		}
		if (registeredGUID != null) {
			guidToConnections.computeIfPresent(registeredGUID, (k, set) -> {
				set.remove(connection);
				return set.isEmpty() ? null : set;
			});
		}
		try {
			connection.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void readFully(SocketChannel connection, ByteBuffer dst) throws IOException {
		while (dst.hasRemaining()) {
			if (connection.read(dst) < 0) {
				throw new EOFException();
			}
		}
	}

	/** Sends the remaining bytes of frame as one frame; frames to one connection do not interleave */
	private static void send(SocketChannel connection, ByteBuffer frame) {
		synchronized (connection) {
			ByteBuffer length = ByteBuffer.allocate(4).putInt(frame.remaining());
			length.flip();
			ByteBuffer[] buffers = { length, frame };
			try {
				while (frame.hasRemaining()) {
					connection.write(buffers);
				}
			} catch (IOException e) {
				// the receiver closed; its own thread forgets it
			}
		}
	}
}
