/*
 * Keeps one ConnectorInfo per application id inside a single shared ResillientAPIService, and each
 * ConnectorInfo pairs a daemon connector with a reader thread and a writer thread.
 * regAppToConnector must run before read, write or close, which throw IOException for an unknown
 * appId. The reader thread copies packets from the connector into receiveQ, except type 't'
 * packets, which it hands to the topology. write encodes data and queues it in sendQ, and the
 * writer thread drains that queue to the connector. close stops both threads, closes the connector
 * and removes the entry.
 */
package caltaren;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class ResillientAPIService {
	
	Logger logger = Logger.getLogger(this.getClass());
	
	/**
	 * Keyed by appId; a ConcurrentHashMap lets read, write and close look entries up without the
	 * locks that guard registration and instance creation.
	 */
	private Map<String, ConnectorInfo> appToConnector;	
	private static ResillientAPIService instance;

	/**
	 * Protected, so code outside the package and outside subclasses obtains the shared instance
	 * through getInstance.
	 */
	protected ResillientAPIService() {
		appToConnector  = new ConcurrentHashMap<String, ConnectorInfo>();
	}

	/**
	 * Lazy creation is synchronized, so two threads calling this at the same time get the same
	 * instance.
	 */
	public static synchronized ResillientAPIService getInstance() { 
		if (instance == null) {
			instance = new ResillientAPIService();
			System.out.println("ResillientAPIService instance created!");
		}
		return instance;
	}
	
	/**
	 * Synchronized so the existence check and the put act as one step; a duplicate appId only
	 * prints a message and keeps the existing connector, ignoring the new GUID and flag.
	 */
	public synchronized void regAppToConnector(String appId, String localGUID, boolean topologyFetch) throws IOException {
		if (isExist(appId)) {
			System.out.println("application already exists!!!");
		} else {
			ConnectorInfo connectorInfo = new ConnectorInfo(appId, localGUID, topologyFetch);
			appToConnector.put(appId, connectorInfo);
		}
	}
	
	public boolean isExist(String appId) {
		return appToConnector.containsKey(appId);
	}
	
	/**
	 * Blocks until a packet is queued; a call already waiting when close runs receives a
	 * TerminatePacketForResDaemonPacket.
	 */
	public ResillientDaemonPacket read(String appId) throws IOException {
		if (!isExist(appId)) {
			throw new IOException("application not exist");
		}
		ConnectorInfo info = appToConnector.get(appId);
		return info.read();
	}
	
	/**
	 * True means the bytes were queued in sendQ for the writer thread, not that they reached the
	 * daemon.
	 */
	public boolean write(ByteBuffer src, ResillientSocketAddress  remoteAddress,
												String appId, ResillientQosRequirement QoS) throws IOException {
		if (!isExist(appId)) {
			throw new IOException("application not exist");
		}
		ConnectorInfo info = appToConnector.get(appId);
		return info.write(src, remoteAddress, appId, QoS);
	}
	/**
	 * The entry is removed only after info.close returns, which waits for the writer thread to
	 * end.
	 */
	public void close(String appId) throws IOException {
		if (!isExist(appId)) {
			throw new IOException("application not exist");
		}
		ConnectorInfo info = appToConnector.get(appId);
		info.close();
		appToConnector.remove(appId);
	}
	
	/**
	 * Marker packet that close places in receiveQ so a blocked read returns; callers can detect it
	 * with instanceof.
	 */
	class TerminatePacketForResDaemonPacket extends ResillientDaemonPacket {

	}
	
	private class ConnectorInfo {
		
		
		private String appId;
		private ResillientSocketDaemonConnector connector;
		/**
		 * Both queues are unbounded, so put never waits for space.
		 */
		private BlockingQueue<ResillientDaemonPacket> receiveQ = new LinkedBlockingQueue<ResillientDaemonPacket>();
		private BlockingQueue<ByteBuffer> sendQ = new LinkedBlockingQueue<ByteBuffer>();
		private Thread readerThd;
		private Thread writerThd;
		/**
		 * Accessed only through the synchronized isRunning and setRunning, so both threads see the
		 * value close sets.
		 */
		private boolean running = true;
		private String localGUID;
		private Topology topology;
		private boolean topologyFetch;
		

		public ConnectorInfo(String appId, String localGuid, boolean topologyFetch) throws IOException {
			this.appId = appId;
			this.localGUID = localGuid;
			this.topologyFetch = topologyFetch;
			
			try {
				// If any step here throws IOException, it reaches the caller of
				// regAppToConnector, and nothing is stored.
				connector = new ResillientSocketDaemonConnector(localGUID);
				connector.register(appId);
				if (topologyFetch) {
					topology = Topology.createInstance(20000, appId, 999L, localGUID, connector);
					topology.start();
				}
				
				
				readerThd = new Thread(new Runnable(){

					@Override
					public void run() {
						System.out.println("new reader connector thread running");
						
						try {
							while(isRunning()) {
								
								ResillientDaemonPacket pkt = null;
								
								try {
									// This blocks until the daemon delivers a packet; any
									// IOException ends the loop.
									pkt = connector.read();
								} catch (IOException e) {
									if (e instanceof AsynchronousCloseException) {
										// means close was called while we were blocked on read
										break;
									}
									// the daemon connection is lost, so every later read fails too
									e.printStackTrace();
									break;
								}
								if(pkt != null) {
									/* receive the topology packet sent over the socket daemon */
									if(pkt.getPacketType() == 't'){
										
										// flip sets position to 0 and limit to the old position;
										// the loop then turns each byte into one char with no
										// charset decoding.
										pkt.getPayload().flip();
										StringBuilder bd = new StringBuilder();
										while(pkt.getPayload().remaining() > 0) {
											bd.append((char)pkt.getPayload().get());
										}
										
										topology.inputTopology(bd.toString());
										
									}else {
										// Packets of any other type are queued for read.
										try {
											receiveQ.put(pkt);
										} catch (InterruptedException | NullPointerException e) {
											e.printStackTrace();
										}
									}
								}
							    // If the thread's interrupt flag is set, sleep(0) throws
							    // InterruptedException, which ends the loop; this is how
							    // readerThd.interrupt from close takes effect.
							    Thread.sleep(0);
							}
						}catch(InterruptedException e) {
							e.printStackTrace();
						}
						
						System.out.println("reader connector thread ending");
						
					}
					
				});
				
				writerThd = new Thread(new Runnable() {

					@Override
					public void run() {
						System.out.println("new writer connector thread running");
						try {
							while(isRunning()) {
								// write it out on the connector
								try {
									// take waits for the next buffer; a failed write is printed,
									// and the loop goes on to the next buffer.
									connector.write(sendQ.take());
								} catch (InterruptedException | NullPointerException | IOException e) {
									e.printStackTrace();
								}
								Thread.sleep(0);
							}
						}catch(InterruptedException e) {
							e.printStackTrace();
						}
						System.out.println("writer connector thread ending");
						
					}
					
				});
				
				readerThd.start();
				writerThd.start();
				
				
			}
				catch (IOException e) {
				
				throw e;
			
			}
		}
		
		/**
		 * Waits with no timeout and returns null if interrupted.
		 */
		public ResillientDaemonPacket read() throws IOException {
			
			ResillientDaemonPacket pkt = null;
			
			try {
				 pkt = receiveQ.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			return pkt;
		}
		
public boolean write(ByteBuffer src, ResillientSocketAddress  remoteAddr,
				String appId, ResillientQosRequirement QoS) {
			
			ResillientDaemonPacket pkt = null;
			ByteBuffer toBuffered = null;
			ByteBuffer toBufferedAgain = null;
			// A null QoS throws NullPointerException here, before anything is queued.
			pkt =	ResillientDaemonPacket.dataPacket(src, remoteAddr, 
					QoS.getTtl()); 
			toBuffered = pkt.toBuffer();

			// Create a packet from the buffer we got...
			ResillientDaemonPacket pktAgain = ResillientDaemonPacket.dataPacket(toBuffered,
											remoteAddr, QoS.getTtl());
			// The queued buffer is pktAgain's encoding, whose payload is the full encoding of pkt.
			toBufferedAgain = pktAgain.toBuffer();
			
			try {
				// The send is queued rather than written directly; it returns false when the put
				// was interrupted and the data was dropped.
				sendQ.put(toBufferedAgain);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return false;
			}
			
			return true;
		}
		
		/**	concurrency handlers **/
		
		protected synchronized boolean isRunning() {
			return running;
		}
		
		protected synchronized void setRunning(boolean r) {
			running = r;
		}
		
		
		/**
		 * Spins until sendQ is empty, then runs the shutdown steps once. running is cleared before
		 * the empty wake-up buffer is queued, so the writer ends its loop after writing it.
		 */
		public void close() {
			
			// topology only exists when it was requested at registration
			if (topology != null) {
				topology.terminate();
			}
			boolean keepRunning = true;
			while(keepRunning) {
				if(sendQ.isEmpty()) {
					try {
						setRunning(false);
						// An empty buffer wakes the writer, which ends once its last write is out.
						sendQ.put(ByteBuffer.allocate(0));
						// Joining first lets buffers queued before close reach the connector
						// before it is closed.
						writerThd.join();
						readerThd.interrupt();
						sendQ.clear();
						receiveQ.clear();
						// Queued after the clear so a blocked read gets this packet rather than
						// stale data.
						receiveQ.put(new TerminatePacketForResDaemonPacket());
						keepRunning = false;
						// keepRunning is already false, so an IOException from close does not
						// repeat the loop.
						connector.close();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
			}
		}
	}
	
	
}
