package com.fentelor.uuid;

/** Generates time-stamp UUIDs; each UUID is created while holding the
 * generator's lock, after checking the system time.
 */
public class TimestampUUIDGenerator extends
		UnsynchronizedTimestampUUIDGenerator implements UUIDGenerator {

	/**
	 * Constructor
	 * 
	 * @param uuidVersion
	 *            the UUID version
	 * @param nodeAddress
	 *            the node address
	 */
	public TimestampUUIDGenerator(int uuidVersion, byte[] nodeAddress) {
		super(uuidVersion, nodeAddress);
	}

    /** Generates a new time-stamp UUID 
     * @return a new UUID
     */
    public UUID nextUUID() {
        // The time check and the UUID built after it run under this object's lock, so another
        // thread's call cannot interleave between them.
        synchronized (this) {
            checkSystemTime();
            return super.nextUUID();
        }
    }
	

}
