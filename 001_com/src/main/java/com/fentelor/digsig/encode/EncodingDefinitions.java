package com.fentelor.digsig.encode;

/**
 * Marker shared by the encoders and the key classes that encode their values.
 */
public interface EncodingDefinitions {
}
