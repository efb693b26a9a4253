package example;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import caltaren.FileTracker;
import caltaren.ResillientQosRequirement;
import caltaren.ResillientSocketChannel;

/**
 * Java Library for caltaren
 */
public class Interface {
	/** log4j setup for logger */
	public static Logger logger = Logger.getLogger(Interface.class);
	/** Version */
	public static final String Version = "@version-2.4";
	/** Map containing interfaces */
	private static Map<String, Interface> allIntrfcForThisDevice = new ConcurrentHashMap<String, Interface>();
	/** ResillientSocketChannel object */
	private ResillientSocketChannel rsc;
	/** ResillientQosRequirement object */
	private ResillientQosRequirement QoS;
	/** Local GUID */
	private String localGUID;
	/** App ID */
	private String appId = "";
	/** Indicates whether the program is running */
	private boolean isRunning = false;
	/** initial capacity of the vector */
	int initialCapacity = 10;
	/** capacity Increment for vector */
	int capacityIncrement = 1;
	/** Stores all the files currently under process by this program */
	protected Vector<FileTracker> files;
	/** Queues of received files, keyed by endpoint */
	Map<String, BlockingQueue<ReceivedFile>> endpointQueues;
	/** Time-To-Live */
	private long ttl;
	/** Whether topology fetching is enabled */
	private boolean topologyFetch;
	/** Reader Thread */
	private Thread readerThd;

	/**
	 * public static method to get the object/instance of this class.
	 * 
	 * @param localGUID
	 *            guaranteed globally unique id as a String
	 * @param appID
	 *            should be unique for all the applications
	 * @param ttl
	 *            time-to-live
	 * @return the instance for this app ID
	 */
	public static synchronized Interface getInstance(String localGUID, String appID, long ttl, boolean topologyFetch) {

		// Only one instance per appID. A repeat call returns the existing one and ignores the new
		// GUID, ttl and topologyFetch.
		if (allIntrfcForThisDevice.containsKey(appID)) {
			return allIntrfcForThisDevice.get(appID);
		} else {
			Interface intrfc = new Interface(localGUID, appID, ttl, topologyFetch);
			allIntrfcForThisDevice.put(appID, intrfc);
			return intrfc;
		}
	}

	/**
	 * private constructor to prevent instantiation
	 */
	private Interface() {
	}

	/**
	 * Opens the channel and starts the reader thread.
	 * 
	 * @param localguid
	 */
	private Interface(String localguid, String appID, long ttl, boolean topologyFetch) {
		this.appId = appID;
		this.localGUID = localguid;
		this.ttl = ttl;
		QoS = new ResillientQosRequirement(this.ttl);
		// Set before the thread starts so that its loop is entered.
		isRunning = true;
		this.topologyFetch = topologyFetch;
		// The channel is opened before the reader thread starts, since the thread reads from rsc
		// at once.
		rsc = ResillientSocketChannel.open(localGUID, appId, QoS, topologyFetch);
		files = new Vector<FileTracker>(initialCapacity, capacityIncrement);
		endpointQueues = new ConcurrentHashMap<String, BlockingQueue<ReceivedFile>>();

		readerThd = new Thread(new Runnable() {
			ByteBuffer recvBuf = ByteBuffer.allocate(64109); // 64KB buffer to
			// recieve the java
			// packet
			byte[] DataPacket;
			int recv_pkt = -1;

			public void run() {

				try {
					while (isRunning) {

						recvBuf.clear();
						recv_pkt = rsc.read(recvBuf);

						// -1 ends the loop and runs the finally block that terminates every queue.
						if (recv_pkt == -1) {
							break;
						}

						// 50 + 9 is the 59-byte legger length, so anything shorter cannot hold a
						// legger.
						if (recv_pkt < 50 + 9) {
							continue;
						}

						/*
						 * Creating legger variable
						 */
						StringBuilder legger = new StringBuilder();
						// The legger is taken as the 59 bytes just before the buffer's limit, read
						// backwards and then reversed. Layout: 7+7+7 endpoints, 12 uuid, 13
						// filesize, 5 datasize, 8 packet number.
						for (int i = 1; i < 60; i++) {
							legger.append((char) recvBuf.get(recvBuf.limit() - i));
						}
						legger = legger.reverse();

						// Position goes back to 0 so the copy below starts at the first data byte.
						// The legger bytes at the end are left out.
						recvBuf.rewind();

						/*
						 * Parsing legger
						 */
						String endpoints = legger.substring(0, 21);
						String sendingEndpoint = endpoints.substring(0, 7);
						String receivingEndpoint = endpoints.substring(7, 14);
						String replyEndpoint = endpoints.substring(14, 21);
						String actualLegger = legger.substring(21, 59);
						String uuid = actualLegger.substring(0, 12);
						int filesize;
						int datasize;
						int packetno;
						try {
							filesize = Integer.parseInt(actualLegger.substring(12, 25));
							datasize = Integer.parseInt(actualLegger.substring(25, 30));
							packetno = Integer.parseInt(actualLegger.substring(30, 38));
						} catch (NumberFormatException e) {
							logger.log(Level.ALL, "Discarding packet with malformed legger: " + legger);
							continue;
						}
						if (filesize < 0 || datasize < 0 || packetno < 0) {
							logger.log(Level.ALL, "Discarding packet with invalid legger: " + legger);
							continue;
						}
						int num_of_packets = -1;

						// 64050 is the sender's data per packet (64109 - 59). For example,
						// filesize 100000 gives ceil(100000 / 64050) = 2 packets.
						if (filesize > 64050) {
							num_of_packets = (int) Math.ceil(filesize / 64050.0);
						} else {
							num_of_packets = 1;
						}

						// Getting DataPacket
						DataPacket = new byte[recv_pkt - 50 - 9];
						int count = 0;
						for (int i = recvBuf.position(); i < recv_pkt - 50 - 9; i++) {
							DataPacket[count] = recvBuf.get();
							count++;
						}
						recvBuf.rewind();

						// Drops packets whose datasize exceeds the bytes actually received or
						// whose number is outside 0 to num_of_packets - 1.
						if (datasize > DataPacket.length || packetno >= num_of_packets) {
							logger.log(Level.ALL, "Discarding packet with inconsistent legger: " + legger);
							continue;
						}

						/*
						 * Log information.
						 */
						logger.log(Level.ALL, "| uuid:" + uuid + " | filesize:" + filesize + " | datasize:" + datasize
								+ " | packetno:" + packetno + " | num_or_packets:" + num_of_packets + " |");

						int indexOfThisFile = -1;
						boolean AlreadyInFile = false;

						/* adding the received packet to the map */
						synchronized (this) {

							// Packets from the same file are grouped by their 12-char uuid.
							for (int i = 0; i < files.size(); i++) {
								// search for uuid
								if (files.get(i).getUUid().equals(uuid)) {
									// if found then put the received packet in
									// it.
									System.out.println(" retrieving old file");
									indexOfThisFile = i;
									AlreadyInFile = true;
									files.get(i).createAPacketAndPush(packetno, DataPacket, true, datasize, actualLegger);
									break;
								} else {
									// do nothing
								}
							}

						}

						if (!AlreadyInFile) {
							synchronized (this) {
								System.out.println(" adding new file");
								FileTracker newFile = new FileTracker(uuid, filesize, num_of_packets);
								newFile.createAPacketAndPush(packetno, DataPacket, true, datasize, actualLegger);
								files.addElement(newFile);
								indexOfThisFile = files.size() - 1;
							}
						}

						System.out.println("Number of packets yet missing: "
								+ files.get(indexOfThisFile).getNumOfYetMissingPackets() + " at indexes- "
								+ files.get(indexOfThisFile).getWhichAreTheYetMissingPackets());

						/* If all the packets of the file have arrived */
						if (indexOfThisFile != -1) {
							// A file is delivered once the received packet count equals the
							// expected total.
							if (files.get(indexOfThisFile).getTotal_no_of_received_packets() == files.get(indexOfThisFile)
									.getTotalNumOfPackets()) {
								synchronized (this) {
									// The size must be read before getFileByUUID, because that
									// call removes the tracker from files and a later lookup would
									// find nothing.
									int Filesize = getFileSizeByUUID(uuid);
									byte[] Alldata = getFileByUUID(uuid);

									try {
										ReceivedFile rcvdfile = new ReceivedFile(uuid, Filesize, Alldata, replyEndpoint);
										// Files are queued under the receiving endpoint. The reply
										// endpoint travels inside the ReceivedFile.
										if (endpointQueues.containsKey(receivingEndpoint)) {
											// do nothing
										} else {
											endpointQueues.putIfAbsent(receivingEndpoint,
													new LinkedBlockingQueue<ReceivedFile>());
										}

										endpointQueues.get(receivingEndpoint).put(rcvdfile);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}

									logger.log(Level.ALL, "File with uuid " + uuid
											+ " has been put in queue for application to consume.");
								}
							}
						}
						// sleep throws InterruptedException if the interrupt flag is set, so
						// close() can end this loop between packets.
						Thread.sleep(0); // to make it interruptible
					}
				} catch (IOException | NullPointerException | InterruptedException e) {
					e.printStackTrace();
				} finally {
					// Every existing queue gets a terminator so that blocked receive() calls
					// return null. Only one terminator is added per queue, so a second receive on
					// the same endpoint after shutdown waits again.
					List<String> allEndpoints = new ArrayList<>(endpointQueues.keySet());
					for (int i = 0; i < allEndpoints.size(); i++) {
						try {
							endpointQueues.get(allEndpoints.get(i)).add(new TerminatePacketForReceivedFile());
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
				}
			}

		});
		readerThd.start();
	}

	/* Sending Methods */
	/**
	 * This is the send function which takes the byte array and its associated
	 * length from the application program and sends it to the specified remote
	 * destination.
	 * 
	 * @param uuid
	 * @param byteArray
	 * @param fileSize
	 * @param fileExtension
	 * @param type
	 * @param remoteGUID
	 * @param sendingDelay
	 * @param sendingEndpoint
	 * @param receivingEndpoint
	 * @param replyEndpoint
	 */
	public synchronized boolean send(String uuid, byte[] byteArray, int fileSize, String fileExtension, String type,
			String remoteGUID, int sendingDelay, String sendingEndpoint, String receivingEndpoint, String replyEndpoint) {
	////This function sends the byte array to the CaltaRen library
		logger.log(Level.ALL, "Caltaren client library send() starts for file uuid" + uuid);

		/* Check length of endpoints */
		if (sendingEndpoint.length() != 7 || receivingEndpoint.length() != 7 || replyEndpoint.length() != 7) {
			// Endpoints are fixed at 7 chars because the reader splits the legger by position.
			return false;
		} else {

			/* creating new queue for the reply endpoint, if exists do nothing */
			if (endpointQueues.containsKey(replyEndpoint)) // if already in Map
			{
				//// do nothing
			} else // not in map
			{
				//// add in map
				endpointQueues.putIfAbsent(replyEndpoint, new LinkedBlockingQueue<ReceivedFile>());
			}

			/**
			 * about the uuid -> if the uuid is not present, then function will
			 * create an uuid, if present, then it will be used as the uuid of
			 * the sending file.
			 */
			if (uuid.length() != 12) {
				// Any uuid that is not exactly 12 chars, including "", is replaced with the first
				// 12 chars of a random UUID.
				uuid = UUID.randomUUID().toString().substring(0, 12);
			}

			int packet_size = 64109;

			// Only the length (59) of this placeholder is used; the real legger replaces it on
			// each packet.
			String legger = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";

			// With the 59-char legger this is 64050 data bytes per packet, the same figure the
			// reader uses to count packets.
			int data_size = packet_size - legger.length();

			try {

				if (fileSize <= data_size) {
					data_size = fileSize;
				}

				ByteBuffer packet = ByteBuffer.allocate(packet_size);

				// For fileSize 0, data_size is also 0, and 0/0 is NaN, which casts to 0. The
				// do-while still sends one empty packet.
				int total_num_of_packets = (int) Math.ceil((double) fileSize / data_size);

				logger.log(Level.ALL, "total number of packets: " + total_num_of_packets);

				int total_sent = 0;

				int currently_serving_packet_no = 0;

				int start = 0;
				int end = data_size;

				do {
					/*
					 * Taking brand new packet to avoid the previous data
					 */
					packet.clear();

					/*
					 * Creating data-packet from the byte[]
					 */
					int lastPacketDataSizeCount = 0;
					// byteArray must hold at least fileSize bytes.
					for (int i = start; i < end; i++) {
						packet.put(byteArray[i]);
						total_sent++;
						lastPacketDataSizeCount++;
					}

					/*
					 * If this is the last packet, then there may be dummy
					 * trailing byte still associated with it.
					 */
					if (total_num_of_packets - currently_serving_packet_no == 1) {
						// The last packet carries only the remainder. For example, 100000 bytes go
						// as 64050, then 35950.
						data_size = lastPacketDataSizeCount;
					}

					/*
					 * Creating legger and converting into byte-array
					 */
					legger = generateLegger(uuid, fileSize, data_size, currently_serving_packet_no, sendingEndpoint,
							receivingEndpoint, replyEndpoint, legger.length());

					logger.log(Level.ALL, "For packet# " + currently_serving_packet_no + " the legger is: " + legger);

					// Each legger char must encode to exactly one byte, since only legger.length()
					// bytes are copied. The reader turns each byte back into a char.
					byte[] legger_array = legger.getBytes();

					/*
					 * Putting the legger into the final packet [packet was
					 * brand new, so should not have any previous data]
					 */
					for (int i = 0; i < legger.length(); i++) {
						packet.put(legger_array[i]);
					}

					/*
					 * Last thing to do before sending the packet: execute
					 * flip().
					 */
					packet.flip();
					
					/* Just to test the correctness */
					byte [] test = getByteArrayFromByteBuffer(packet);
					packet.rewind();
					logger.log(Level.ALL, "sha send(): " + legger + "\t SHA:" + Sha.sha256(test));


					rsc.write(packet, remoteGUID);
					currently_serving_packet_no++;

					/*
					 * Now we need to reset the 'position', so that it is ready
					 * for next time use.
					 */
					packet.rewind();

					logger.log(Level.ALL, "packet# " + currently_serving_packet_no + " pushed.");

					start = total_sent;
					end = total_sent + data_size;

					// Clamps the final slice to the file end.
					if (end > fileSize) {
						end = fileSize;
					}

					/**
					 * Sleeping for specified ms time before sending the next
					 * packet
					 */
					Sleep(sendingDelay);

				} while (total_sent < fileSize);

				logger.log(Level.ALL, "all packets of uuid " + uuid + " sent from client");

				return true;

			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Helper method: copies the remaining bytes of the bytebuffer into a new
	 * byte[]
	 * 
	 * @param byteBuffer
	 * @return
	 */
	private static byte[] getByteArrayFromByteBuffer(ByteBuffer byteBuffer) {
		byte[] bytesArray = new byte[byteBuffer.remaining()];
		byteBuffer.get(bytesArray, 0, bytesArray.length);
		return bytesArray;
	}
	
	
	/**
	 * Helper method for sending-method: to make the sleep.
	 * 
	 * @param sleep
	 *            time in ms
	 */
	private void Sleep(int sleep){
		// An interrupt during the delay is swallowed and the flag is cleared, so sending
		// continues.
		try {
			Thread.sleep(sleep);
		} catch (InterruptedException e) {
			System.out.println("sleep fails!");
		}
	}

	/* Receiving Methods */
	/**
	 * Helper method for the reader thread: to get the file size of a file
	 * from the files Vector, by providing uuid
	 * 
	 * @param uuid
	 * @return
	 */
	private int getFileSizeByUUID(String uuid) {

		int indexOfThisFile = -1;
		for (int i = 0; i < files.size(); i++) {
			// search for uuid
			if (files.get(i).getUUid().equals(uuid)) {
				indexOfThisFile = i;
				break;
			} else {
				// do nothing
			}
		}

		// The uuid must be present in files, otherwise the index stays -1 and get(-1) throws.
		return files.get(indexOfThisFile).getFileSize();
	}

	/**
	 * Helper method for the reader thread: to get the file data from the files
	 * Vector by providing uuid, and remove the file from it
	 * 
	 * @param uuid
	 * @return
	 */
	private synchronized byte[] getFileByUUID(String uuid) {
		int indexOfThisFile = -1;
		for (int i = 0; i < files.size(); i++) {
			// search for uuid
			if (files.get(i).getUUid().equals(uuid)) {
				indexOfThisFile = i;
				break;
			} else {
				// do nothing
			}
		}

		byte[] allData = new byte[files.get(indexOfThisFile).getFileSize()];
		int countt = 0;
		for (int i = 0; i < files.get(indexOfThisFile).getTotal_no_of_received_packets(); i++) {
			
			// Copies each packet's declared data size, and stops at the file size so extra bytes
			// cannot overflow allData.
			for (int j = 0; j < files.get(indexOfThisFile).packets.get(i).getDataSize() && countt < allData.length; j++) {
				allData[countt] = files.get(indexOfThisFile).packets.get(i).getData()[j];
				countt++;
			}
			
		}

		// remove the file from files
		files.remove(indexOfThisFile);

		return allData;
	}
	
	
	/**
	 * Helper method: to get the total number of files in queue
	 * 
	 * @return
	 */
	private int getFileQueueSize() {
		return files.size();
	}

	/**
	 * 
	 * This method returns the legger string.
	 * 
	 * @param uuid
	 * @param fileSize
	 * @param dataSize
	 * @param packetNo
	 * @param sendingEndpoint
	 * @param receivingEndpoint
	 * @param replyEndpoint
	 * @param leggerSize
	 * @return
	 */
	/******************** generate legger **********************/
	private static String generateLegger(String uuid, int fileSize, int dataSize, int packetNo,
			String sendingEndpoint, String receivingEndpoint, String replyEndpoint, int leggerSize) {
		/** modify the filesize to just 13 character to fixed sized legger **/
		String FILESIZE = Integer.toString(fileSize);
		// Only pads with leading zeros. Values must fit in 13, 5 and 8 digits to keep the legger
		// at 59 chars.
		if (13 - FILESIZE.length() > 0) {
			int diff = 13 - FILESIZE.length();
			String temp = "";
			for (int i = 0; i < diff; i++) {
				temp += "0";
			}
			temp = temp + FILESIZE;
			FILESIZE = temp;
		}

		/** modify the datasize to just 5 character to fixed sized legger **/
		String DATASIZE = Integer.toString(dataSize);
		if (5 - DATASIZE.length() > 0) {
			int diff = 5 - DATASIZE.length();
			String temp = "";
			for (int i = 0; i < diff; i++) {
				temp += "0";
			}
			temp = temp + DATASIZE;
			DATASIZE = temp;
		}

		/** modify the packet no to just 8 character to fixed sized legger **/
		String PACKETNO = Integer.toString(packetNo);
		if (8 - PACKETNO.length() > 0) {
			int diff = 8 - PACKETNO.length();
			String temp = "";
			for (int i = 0; i < diff; i++) {
				temp += "0";
			}
			temp = temp + PACKETNO;
			PACKETNO = temp;
		}

		System.out.println(":::  uuid: " + uuid + " fileSize: " + fileSize + " dataSize: " + dataSize + " packetNo: " + packetNo);

		
		// Order must match the reader's substring offsets.
		return sendingEndpoint + receivingEndpoint + replyEndpoint + uuid + FILESIZE + DATASIZE + PACKETNO;

	}

	
	/************************* deleteEndPoint *******************************/
	/**
	 * This method deletes any endpoint from the endpoint queue map.
	 * 
	 * @param endpoint
	 */
	public synchronized void deleteEndpoint(String endpoint) {
		// A later send or receive on this endpoint creates a fresh empty queue.
		if (endpointQueues.containsKey(endpoint)) // if already in Map
		{
			// remove from the endpoint-queue map.
			endpointQueues.remove(endpoint);
		}
	}
	
	/********************************* receive methods ********************************/
	/**
	 * 
	 * ReceivedFile Object instanciating. blocking.
	 * 
	 * @return ReceivedFile
	 */
	public ReceivedFile receive(int timeout, String recvEndpoint) throws NullPointerException, InterruptedException {
		if (endpointQueues.containsKey(recvEndpoint)) // if already in Map
		{
			//do nothing
		} else // not in map
		{
			// add in map
			endpointQueues.putIfAbsent(recvEndpoint, new LinkedBlockingQueue<ReceivedFile>());
		}

		// A timeout of 0 or less blocks until a file or the terminator arrives.
		if (timeout <= 0) {
			/* To handle the Proxy-mode */
			ReceivedFile rcvdfile = endpointQueues.get(recvEndpoint).take();
			// A terminator is turned into null so the caller sees the end of the stream.
			if (rcvdfile instanceof TerminatePacketForReceivedFile) {
				return null;
			} else {
				return rcvdfile;
			}
		}
		
		// Waits up to timeout ms. poll returns null on expiry, which is passed back as null.
		if (timeout > 0) {
			/* To handle Proxy-Mode */
			ReceivedFile rcvdfile = endpointQueues.get(recvEndpoint).poll(timeout, TimeUnit.MILLISECONDS);
			if (rcvdfile instanceof TerminatePacketForReceivedFile) {
				return null;
			} else {
				return rcvdfile;
			}
		}
		
		return null;

	}

	/***************************** close ********************************************/
	/**
	 * close the FactoryClient.
	 */
	public void close() {
		// The channel is closed before the interrupt so that a blocked read can return. Removing
		// the appID lets getInstance build a new instance.
		rsc.close();
		readerThd.interrupt();
		allIntrfcForThisDevice.remove(appId); //remove from map
		System.out.println("caltaren api end!");
		Sleep(1000);
	}

	
	
	/******************************** main function for testing *********************************/
	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println("usage: Interface LOCAL_GUID FILE");
			return;
		}
		try {
			byte[] data = Files.readAllBytes(Paths.get(args[1]));
			Interface intrfc = getInstance(args[0], "example", 60000L, false);
			// Sends to its own GUID with an empty uuid, so a random one is used, and listens on
			// the same receiving endpoint.
			boolean sent = intrfc.send("", data, data.length, "", "file", args[0], 0, "sendEP1", "recvEP1", "replyEP");
			ReceivedFile rcvdfile = sent ? intrfc.receive(30000, "recvEP1") : null;
			if (rcvdfile == null) {
				System.out.println("nothing came back");
			} else {
				System.out.println("uuid: " + rcvdfile.getUuid() + " size: " + rcvdfile.getFileSize()
						+ " same bytes: " + Arrays.equals(data, rcvdfile.getData()));
			}
			intrfc.close();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}

}
