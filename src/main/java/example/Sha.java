package example;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * SHA-256 of the bytes sent, for the log.
 */
public class Sha {

	/**
	 * @return the SHA-256 of data as a hex string
	 */
	public static String sha256(byte[] data) {
		try {
			// HexFormat gives lowercase hex, 64 characters for the 32-byte digest.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must support SHA-256, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}
}
