// Stand-in for the maker's view framework: an error of the framework, with its code.
package com.adventnet.client;

public class ClientException extends Exception {

    private final ClientErrorCodes errorCode;

    public ClientException(ClientErrorCodes errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public ClientErrorCodes getErrorCode() {
        return errorCode;
    }
}
