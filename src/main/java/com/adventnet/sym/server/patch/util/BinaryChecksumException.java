/*
 * Checked exception that carries a message key for a checksum validation or generation failure.
 */
package com.adventnet.sym.server.patch.util;

public class BinaryChecksumException extends Exception {

        public BinaryChecksumException(String message) {
                super(message);
        }

        public BinaryChecksumException(String message, Throwable cause) {
                super(message, cause);
        }
}
