package com.adventnet.protocol.connector.cci;

import javax.resource.cci.Record;

/**
 * A ResponseRecord has been provided to provide a single object to model the response (Record) from any EIS.
 * This is actually internal to the protocol RA and it is not visible to protocol provider or protocol client.
 * The protocol client will always see only the ResultRecord embeded in it.
 *
 */
public class ResponseRecord implements Record {

    /**
     * Status value representing the status of the request.
     * status when one of the operation defined in the RequestRecord succeeded
     * and there were no errors.
     */
    public static final int SUCCESS = 1;
    /**
     * status when one of the operation defined in the RequestRecord succeeded
     * partially.Some of the records requested through the get operation were
     * present but others were not.
     */
    public static final int PARTIAL = 2;


    /**
     * status when  none of the operation defined in the RequestRecord succeeded.
     * Default
     */
    public static final int ERROR = 3;

    /*
     * Internal status values.
     */
    private int status = 3;

    //Since the Record interface is marker interface, it cannot be specialized to hold
    //a general record defined by the protocol specification.
    //The ResultRecord has to be of the structure of RequestRecord
    private Record resultRecord = null;
    /**
     * Kept alongside resultRecord; neither record is checked against the status.
     */
    private Record errorRecord = null;

    private String recordName = null;
    private String description = null;

    /**
     * Creates a new instance of ResponseRecord
     */
    public ResponseRecord() {
    }

    /**
     * Status is not validated; any int is stored, though only SUCCESS, PARTIAL and ERROR are
     * defined.
     */
    public ResponseRecord(int status, Record resultRecord, Record errorRecord) {
        this.status = status;
        this.resultRecord = resultRecord;
        this.errorRecord  = errorRecord;
    }

    public void setStatus(int status){
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setResultRecord(Record resultRecord) {
        this.resultRecord = resultRecord;
    }

    public Record getResultRecord() {
        return resultRecord;
    }

    public void setErrorRecord(Record errorRecord) {
        this.errorRecord = errorRecord;
    }

    public Record getErrorRecord() {
        return errorRecord;
    }


    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    /**
     * Name can be used as a key (within the scope of a protocol). The Key consists of
     * protocolname+interactionname+recordname and conna factory.
     */
    public String getRecordName() {
        return recordName;
    }

    /**
     * Stored in the description field, which is separate from recordName.
     */
    public void setRecordShortDescription(String description) {
        this.description = description;
    }

    public String getRecordShortDescription() {
        return description;
    }

    public Object clone() throws CloneNotSupportedException {
    //cloning is not supported; no copy is made
    return null;
    }

    /**
     * Every instance hashes to -1 and equals matches only the same instance, so
     * equality-based lookups match a ResponseRecord by identity.
     */
    public int hashCode() {
        return -1;
    }

    public boolean equals(Object other) {
        return this == other;
    }
}
