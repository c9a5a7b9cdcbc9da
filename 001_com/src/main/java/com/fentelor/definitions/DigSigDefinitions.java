package com.fentelor.definitions;

/**
 * Marker shared by the digital-signature signers, verifiers and key parts.
 */
public interface DigSigDefinitions {
}
