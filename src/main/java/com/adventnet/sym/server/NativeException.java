package com.adventnet.sym.server;

/**
 * A call into the Windows native library failed.
 */
public class NativeException extends Exception {

    public NativeException(String message) {
        super(message);
    }
}
