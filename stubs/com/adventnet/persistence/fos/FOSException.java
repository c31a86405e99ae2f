// Stand-in for the maker's failover service (two servers sharing one database); no registry serves it.
package com.adventnet.persistence.fos;

public class FOSException extends Exception {
    public FOSException(String message) {
        super(message);
    }

    public FOSException(String message, Throwable cause) {
        super(message, cause);
    }
}
