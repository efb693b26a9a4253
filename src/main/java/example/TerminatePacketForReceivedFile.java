package example;

/**
 * Queued on every endpoint when the channel closes, so that a waiting receive() returns null.
 */
public class TerminatePacketForReceivedFile extends ReceivedFile {

	public TerminatePacketForReceivedFile() {
		// All fields are empty, so callers tell this apart by its type.
		super(null, 0, null, null);
	}
}
