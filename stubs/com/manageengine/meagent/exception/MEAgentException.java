// Stand-in for the maker's agent framework: an error of agent provisioning, with its code.
package com.manageengine.meagent.exception;

public class MEAgentException extends Exception {

    private final String errorCodeType;

    public MEAgentException(MEAgentErrorCodes code, String message) {
        super(message);
        this.errorCodeType = code.getErrorCode();
    }

    public String getErrorCodeType() {
        return errorCodeType;
    }
}
