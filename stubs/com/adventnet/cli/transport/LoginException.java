// Stands in for the maker's CLI library: the remote end refused the login.
package com.adventnet.cli.transport;

public class LoginException extends Exception {

    public LoginException(String message) {
        super(message);
    }
}
