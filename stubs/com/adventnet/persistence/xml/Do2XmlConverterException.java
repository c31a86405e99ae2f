// Stand-in for the maker's persistence framework (data object / XML conversion); no registry serves it.
package com.adventnet.persistence.xml;

public class Do2XmlConverterException extends Exception {
    public Do2XmlConverterException(String message, Throwable cause) {
        super(message, cause);
    }
}
