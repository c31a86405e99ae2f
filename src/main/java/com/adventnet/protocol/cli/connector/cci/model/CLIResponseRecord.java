/*
 * Holds the reply to a CLI command as a ProtocolResponseRecord. The parsed output lives in a
 * ProtocolTableRecord, alongside a status code, a record name and descriptive fields. It extends
 * HashMap, so extra key/value data can travel with it. toString prints the table record, or an
 * empty string when none is attached.
 */
package com.adventnet.protocol.cli.connector.cci.model;

import com.adventnet.protocol.connector.cci.ProtocolResponseRecord;
import com.adventnet.protocol.connector.cci.ProtocolTableRecord;

import java.util.HashMap;

import javax.resource.cci.Record;

/**
 * This class represents a CLI response, as
 * per the ProtocolResponseRecord Interface.
 */
public class CLIResponseRecord extends HashMap implements ProtocolResponseRecord {

    /**
     * The parsed command output. It stays null until setTabularData is called, and toString
     * depends on it.
     */
    private ProtocolTableRecord respRec = null;
    private String recName = null;
    private String responseData = null;
    private String type = "CLI";
    private String protocol = "CLI";
    /**
     * Starts at 0 and changes only through setStatus.
     */
    private int status = 0;
    private String errorCode = null;
    private String errorDesc = null;

    /**
     * The ID and the name share recName, so setting one changes the other.
     */
    public String getRecordID() {
        return recName;
    }

    public void setRecordID(String name) {
        recName = name;
    }

    /**
     * No nested Record is kept, so this always returns null.
     */
    public Record getData() {
        return null;
    }

    public void setData(String data) {
        responseData = data;
    }

    public String getErrorCode() {
        return null;
    }

    public void setErrorCode(String code) {
        errorCode = code;
    }

    public String getErrorDescription() {
        return null;
    }

    public void setErrorDescription(String desc) {
        errorDesc = desc;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int stat) {
        status = stat;
    }

    public ProtocolTableRecord getTabularData() {
        return respRec;
    }

    public void setTabularData(ProtocolTableRecord tabRec) {
        respRec = tabRec;
    }

    public void setRecordName(String name) {
        recName = name;
    }

    public String getRecordName() {
        return recName;
    }
    private String description = null;

    public String getRecordShortDescription() {
        return description;
    }

    public void setRecordShortDescription(String desc) {

        description = desc;
    }

    public String getRecordType() {
        return type;
    }

    public void setRecordType(String type) {
        this.type = type;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String prot) {
        protocol = prot;
    }
    
    /**
     * Returns an empty string instead of "null" when no table is attached. Otherwise it delegates
     * to the table record's own toString.
     */
    public String toString(){
            if(respRec==null) {
                return "";
            }else {
                return respRec.toString();
                    }
        }
}
