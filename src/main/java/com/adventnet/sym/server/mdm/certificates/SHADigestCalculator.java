/*
 * Adapts a supplied MessageDigest to the Bouncy Castle DigestCalculator interface. Callers write
 * data into the buffer returned by getOutputStream, then getDigest hashes everything buffered
 * since the last call and clears the buffer for reuse.
 */
package com.adventnet.sym.server.mdm.certificates;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.DigestCalculator;

public class SHADigestCalculator implements DigestCalculator {
	private final MessageDigest digest;
	private final AlgorithmIdentifier identifier;
	private final ByteArrayOutputStream outputStream;

	public SHADigestCalculator(MessageDigest digest, AlgorithmIdentifier identifier) {
		this.digest = digest;
		this.identifier = identifier;
		this.outputStream = new ByteArrayOutputStream();
	}

	@Override
	public AlgorithmIdentifier getAlgorithmIdentifier() {
		return identifier;
	}

	@Override
	public OutputStream getOutputStream() {
		return outputStream;
	}

	@Override
	public byte[] getDigest() {
		// Because the buffer is reset after hashing, a second getDigest call with no new writes
		// hashes empty input.
		byte[] hashedString = digest.digest(outputStream.toByteArray());
		outputStream.reset();
		return hashedString;
	}
}
