/*
 * Carries a CLI notification as a ProtocolResponseRecord, with a name, optional tabular data and
 * descriptive fields. It has no nested Record or error details: getData, getErrorCode and
 * getErrorDescription always throw ResourceException, and getStatus always returns 1. Because it
 * extends HashMap, callers can also store arbitrary key/value pairs on it.
 */
package com.adventnet.protocol.cli.connector.cci.model;

import com.adventnet.protocol.connector.cci.ProtocolResponseRecord;
import com.adventnet.protocol.connector.cci.ProtocolTableRecord;

import java.util.HashMap;

import javax.resource.ResourceException;
import javax.resource.cci.Record;

/**
 * This class represents a CLI notification, as
 * per the ProtocolResponseRecord Interface.
 */
public class CLINotificationRecord extends HashMap implements ProtocolResponseRecord{
	/**
	 * Parsed output attached through setTabularData; it is null until then.
	 */
	private ProtocolTableRecord respRec = null;
	private String recName = null;
	private String responseData = null;
	/**
	 * Defaults to "CLINotificationRecord", which sets it apart from the "CLI" type used by
	 * CLIResponseRecord.
	 */
	private String type = "CLINotificationRecord";
	private String protocol = "CLI";
	
	public CLINotificationRecord(){
	}
	
	/**
	 * The ID and the name share recName, so setting one changes the other.
	 */
	public String getRecordID(){
		return recName;
	}
	
	public void setRecordID(String name){
		recName = name;
	}
	
	/**
	 * Notifications keep no nested Record, so callers must catch the ResourceException rather than
	 * expect null.
	 */
	public Record getData() throws ResourceException{
		throw(new ResourceException("Record Data Not Supported."));
	}

	public void setData(String data){
		responseData = data;
	}
	
	public String getErrorCode() throws ResourceException{
		throw(new ResourceException("Error code not supported"));
	}

	public String getErrorDescription() throws ResourceException{
		throw(new ResourceException("Error description not supported"));
	}
	
	/**
	 * Fixed at 1 whatever the record holds; there is no setter.
	 */
	public int getStatus(){
		return 1;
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

	/**
	 * Returns the Name of this record
	 *
	 * @return Name of the record
	 */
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
    public void setRecordType(String type){
        this.type = type;
    }

    public String getProtocol(){
        return protocol;
    }

    public void setProtocol(String prot){
        protocol = prot;
    }
}
