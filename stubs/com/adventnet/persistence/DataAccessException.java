// Stand-in for the maker's persistence framework; no registry serves it.
package com.adventnet.persistence;

import java.sql.SQLException;

/** A failure of the persistence layer; the error code is the database's vendor code where there is one. */
public class DataAccessException extends Exception {
    private int errorCode;

    public DataAccessException() {
        super();
    }

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
        if (cause instanceof SQLException) {
            errorCode = ((SQLException) cause).getErrorCode();
        }
    }

    public DataAccessException(Throwable cause) {
        this(cause == null ? null : cause.getMessage(), cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** SQLSTATE of the database error behind this one, or null. */
    public String getSQLState() {
        return getCause() instanceof SQLException ? ((SQLException) getCause()).getSQLState() : null;
    }
}
