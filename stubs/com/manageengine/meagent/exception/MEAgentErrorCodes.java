// Stand-in for the maker's agent framework: the errors of agent provisioning.
package com.manageengine.meagent.exception;

public enum MEAgentErrorCodes {
    PRECONDITION_FAILED("412"),
    EXTERNAL_ERROR("502"),
    INTERNAL_ERROR("500");

    private final String errorCode;

    MEAgentErrorCodes(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
