/*
 * Defines a SecurityException whose message is an error code. Creating one with any of the five
 * known codes writes a SEVERE alert naming the code and the given method to a shared logger.
 */
package com.me.mdm.core.security;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MDMSecurityException extends SecurityException {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger("MDMSecurityLogger");

    public static final String SECURITY_EXCEPTION = "SECURITY_EXCEPTION";
    public static final String PATH_TRAVERSAL = "PATH_TRAVERSAL";
    public static final String VULNERABLE_FILENAME = "VULNERABLE_FILENAME";
    public static final String FILE_HASH_VALIDATION_FAILURE = "FILE_HASH_VALIDATION_FAILURE";
    public static final String BEAN_CLASS_VALIDATION_FAILURE = "BEAN_CLASS_VALIDATION_FAILURE";

    public MDMSecurityException() {
        // Uses the generic code and logs "--" as the method name.
        this(SECURITY_EXCEPTION, "--");
    }

    public MDMSecurityException(final String mdmErrorcode, final String methodName) {
        super(mdmErrorcode);
        // Logging runs in the constructor, so each instance is logged on creation, whether or not
        // it is ever thrown.
        this.processErrorCode(mdmErrorcode, methodName);
    }

    private void processErrorCode(final String mdmErrorcode, final String methodName) {
        switch (mdmErrorcode) {
            case PATH_TRAVERSAL:
            case VULNERABLE_FILENAME:
            case SECURITY_EXCEPTION:
            case FILE_HASH_VALIDATION_FAILURE:
            case BEAN_CLASS_VALIDATION_FAILURE:
                logger.log(Level.SEVERE, "[mdm-security-alert] MDMSecurity Exception with ErrorCode {0} in method {1}", new Object[]{mdmErrorcode, methodName});
                break;
            // Any other code still becomes the message but writes no log entry.
            default:
        }
    }
}
