package caltaren;

/**
 * The remote end of a packet: the GUID of the device it goes to.
 */
public class ResillientSocketAddress {

	private String guid;

	public ResillientSocketAddress(String guid) {
		// toBuffer() encodes this as UTF-8, so it must not be null.
		this.guid = guid;
	}

	public String getGUID() {
		return guid;
	}
}
