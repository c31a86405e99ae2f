// Stand-in for the maker's request-security library: the error a security check raises.
package com.adventnet.iam.security;

import java.util.ArrayList;

public class IAMSecurityException extends RuntimeException {

    private final String errorCode;
    private final ArrayList<ErrorInfo> errorsList = new ArrayList<>();

    public IAMSecurityException(String errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /** The single errors found, where a validation collected several. */
    public ArrayList<ErrorInfo> getErrorsList() {
        return errorsList;
    }

    public static class ErrorInfo {
        private final String errorCode;
        private final String parameterName;

        public ErrorInfo(String errorCode, String parameterName) {
            this.errorCode = errorCode;
            this.parameterName = parameterName;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getParameterName() {
            return parameterName;
        }
    }
}
