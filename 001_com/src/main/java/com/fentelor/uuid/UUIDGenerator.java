package com.fentelor.uuid;

/** A source of UUIDs. */
public interface UUIDGenerator {

	/**
	 * @return a new UUID
	 */
	UUID nextUUID();
}
