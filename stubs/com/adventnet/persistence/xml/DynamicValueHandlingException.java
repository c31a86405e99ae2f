// Stand-in for the maker's persistence framework (dynamic values of data files); no registry serves it.
package com.adventnet.persistence.xml;

public class DynamicValueHandlingException extends Exception {
    public DynamicValueHandlingException(String message) {
        super(message);
    }

    public DynamicValueHandlingException(String message, Throwable cause) {
        super(message, cause);
    }
}
