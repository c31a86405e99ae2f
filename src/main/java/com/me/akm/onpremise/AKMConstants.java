/*
 * Holds string constants for API scope details and access operations, plus a Status enum that
 * links a numeric id and a text label and can be looked up by either one.
 */
package com.me.akm.onpremise;

public class AKMConstants  {
    public enum Status {
        ACTIVE(1,"ACTIVE"), INACTIVE(0,"INACTIVE"),EXPIRED(2,"EXPIRED");
        private final Integer id;
        private final String message;

        Status(Integer id, String message) {
            this.id = id;
            this.message = message;
        }

        public Integer getValue() {
            return id;
        }

        public String getMessage(){
            return message;
        }
        /**
         * Matches ids with equals, so an unknown or null id returns null.
         */
        public static Status getStatus(Integer id)
        {
            for (Status status : Status.values())
            {
                if (status.getValue().equals(id))
                {
                    return status;
                }
            }
            return null;
        }
        /**
         * Matches labels case-insensitively, so "active" gives ACTIVE; an unknown or null label
         * returns null.
         */
        public static Status getStatusByValue(String message)
        {
            for (Status status : Status.values())
            {
                if (status.getMessage().equalsIgnoreCase(message))
                {
                    return status;
                }
            }
            return null;
        }

    }

    public static final String API_SCOPE_DETAILS = "API_SCOPE_DETAILS";
    public static final String READ = "read";
    public static final String UPDATE = "update";
    public static final String DELETE = "delete";
    public static final String WRITE= "write";
    public static final String CREATE= "create";
}
