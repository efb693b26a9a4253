package caltaren;

/**
 * Quality of service asked for by an application: the time-to-live of its packets.
 */
public class ResillientQosRequirement {

	/**
	 * The value is kept as given, with no range check.
	 */
	private long ttl;

	public ResillientQosRequirement(long ttl) {
		this.ttl = ttl;
	}

	public long getTtl() {
		return ttl;
	}
}
