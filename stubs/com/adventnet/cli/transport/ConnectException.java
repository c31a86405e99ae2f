// Stands in for the maker's CLI library: the remote end could not be reached.
package com.adventnet.cli.transport;

public class ConnectException extends Exception {

    public ConnectException(String message) {
        super(message);
    }
}
