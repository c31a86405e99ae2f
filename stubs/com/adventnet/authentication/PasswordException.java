// Stand-in for the maker's sign-in library: a password that is refused.
package com.adventnet.authentication;

public class PasswordException extends Exception {

    public PasswordException(String message) {
        super(message);
    }
}
