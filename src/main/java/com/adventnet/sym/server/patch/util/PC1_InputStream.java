package com.adventnet.sym.server.patch.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the keyed stream that turns the vendor's protected patch data and paths back into
 * plain bytes. The project writes no decoder for data the vendor hides, so every read fails with
 * an IOException; callers log it and the protected data is not loaded.
 */
public class PC1_InputStream extends FilterInputStream {

	public PC1_InputStream(InputStream in, byte[] key) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		throw new IOException("Reading PC1-protected data is not supported"); //No I18N
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		throw new IOException("Reading PC1-protected data is not supported"); //No I18N
	}
}
