package example;

/**
 * A whole file that came in on an endpoint, as receive() hands it to the application.
 */
public class ReceivedFile {

	private String uuid;
	private int fileSize;
	private byte[] data;
	private String replyEndpoint;

	/**
	 * All fields may be null with fileSize 0, because TerminatePacketForReceivedFile is built that
	 * way.
	 */
	public ReceivedFile(String uuid, int fileSize, byte[] data, String replyEndpoint) {
		this.uuid = uuid;
		this.fileSize = fileSize;
		this.data = data;
		this.replyEndpoint = replyEndpoint;
	}

	public String getUuid() {
		return uuid;
	}

	public int getFileSize() {
		return fileSize;
	}

	public byte[] getData() {
		return data;
	}

	public String getReplyEndpoint() {
		return replyEndpoint;
	}
}
