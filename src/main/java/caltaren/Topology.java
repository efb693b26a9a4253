package caltaren;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Asks the daemon for the topology at a fixed interval and keeps the latest answer.
 */
public class Topology {

	private int interval;
	private String appId;
	private long ttl;
	private String localGUID;
	private ResillientSocketDaemonConnector connector;
	/**
	 * The timer thread is a daemon thread, so it never keeps the JVM alive.
	 */
	private Timer timer = new Timer(true);
	/** The latest topology the daemon sent */
	private String topology;

	private Topology(int interval, String appId, long ttl, String localGUID, ResillientSocketDaemonConnector connector) {
		this.interval = interval;
		this.appId = appId;
		this.ttl = ttl;
		this.localGUID = localGUID;
		this.connector = connector;
	}

	public static Topology createInstance(int interval, String appId, long ttl, String localGUID,
			ResillientSocketDaemonConnector connector) {
		return new Topology(interval, appId, ttl, localGUID, connector);
	}

	/**
	 * Sends a topology request now and then every interval ms.
	 */
	public void start() {
		// With delay 0 the first request goes out at once. interval must be above 0, or
		// Timer.schedule throws IllegalArgumentException.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				try {
					connector.write(new ResillientDaemonPacket('t', new ResillientSocketAddress(localGUID), ttl,
							ByteBuffer.allocate(0)).toBuffer());
				} catch (IOException e) {
					// A failed request is only printed, and the timer keeps sending.
					e.printStackTrace();
				}
			}

		}, 0, interval);
	}

	/**
	 * Keeps the topology the daemon sent, and prints it.
	 */
	public synchronized void inputTopology(String topology) {
		this.topology = topology;
		// ResillientAPIServiceTest looks for this printed form: "topology for <appId>: ".
		System.out.println("topology for " + appId + ": " + this.topology);
	}

	public void terminate() {
		// A cancelled Timer cannot schedule again, so calling start() after this throws
		// IllegalStateException.
		timer.cancel();
	}
}
