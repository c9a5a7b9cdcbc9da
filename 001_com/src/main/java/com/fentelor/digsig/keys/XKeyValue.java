/*
 * Abstract key held in a signature's KeyInfo. A subclass supplies the signature method URI, signs
 * and verifies raw bytes, and exposes the key both as a DOM KeyValue element and as JCA public or
 * private keys.
 */
package com.fentelor.digsig.keys;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import org.w3c.dom.Element;

/**
 * A key held in a KeyInfo: signs and verifies data and gives its KeyValue element.
 */
public abstract class XKeyValue {

	public abstract String getSignatureMethodURI();

	/**
	 * Key and algorithm failures reach the caller as the checked JCA exceptions declared here.
	 */
	public abstract byte[] signData(byte[] data) throws NoSuchAlgorithmException,
			InvalidKeyException, SignatureException, InvalidKeySpecException;

	public abstract boolean verifySignature(byte[] data, byte[] signature)
			throws NoSuchAlgorithmException, InvalidKeyException,
			SignatureException, InvalidKeySpecException;

	public abstract Element getElement();

	public abstract PublicKey getAsPublicKey() throws NoSuchAlgorithmException,
			InvalidKeyException, InvalidKeySpecException;

	public abstract PrivateKey getAsPrivateKey() throws NoSuchAlgorithmException,
			InvalidKeyException, InvalidKeySpecException;
}
