/*
 * Describes one input sent over a CLI connection: a record ID that doubles as its name, whether
 * the input is a command or XML data, a message suffix and a parser command name. It implements
 * ProtocolRecord, with protocol and record type both defaulting to "CLI".
 */
package com.adventnet.protocol.cli.connector.cci.model;

import com.adventnet.protocol.connector.cci.ProtocolRecord;

public class CLIInputRecord implements ProtocolRecord{

    /**
     * The two values used with setInputSourceType; a new record starts as COMMAND.
     */
    public static int COMMAND = 1;
    public static int XMLDATA = 2;

	private String messageID = null;
    private int inputSourceType = CLIInputRecord.COMMAND;
	/**
	 * Defaults to a newline, so a record whose suffix is never set carries "\n".
	 */
	private String messageSuffix = "\n";
    private String parserCommandName = null;
    private long crid;
    private String type = "CLI";
    private String protocol = "CLI";
    private String description = null;


    /**
     * Passes the field defaults back through the setters, so the record ends with protocol and
     * type "CLI", the same as the ID constructor leaves them.
     */
    public CLIInputRecord(){
        setProtocol(protocol);
        setRecordType(type);
    }
	public CLIInputRecord(String msgID){
		messageID = msgID;
	}
	
	/**
	 * setRecordID and setRecordName both write messageID, so the ID and the name are always the
	 * same value.
	 */
	public void setRecordID(String id){
		messageID = id;
	}

	public String getRecordID(){
		return messageID;
	}

    public void setInputSourceType(int type){
        inputSourceType = type;
    }
    public int getInputSourceType(){
        return inputSourceType;
    }

	public void setMessageSuffix(String suffix){
		messageSuffix = suffix;
	}
	public String getMessageSuffix(){
		return messageSuffix;
	}

    public void setParserCommandName(String cmdname){
        parserCommandName = cmdname;
    }


    public String getParserCommandName(){
        return parserCommandName;
    }

	public void setRecordName(String id){
		messageID = id;
    }
	public String getRecordName(){
        return messageID;
    }
    
    public void setRecordType(String rectype){
        type = rectype;
    }
    
    public String getRecordType(){
        return type;
    }

    public String getRecordShortDescription(){
        return description;
    }
    public void setRecordShortDescription(String desc){
        description = desc;
     }

    public String getProtocol(){
        return protocol;
    }

    public void setProtocol(String prot){
        protocol = prot;
    }
      
 /**
  * Object.clone makes a shallow copy, so the copy refers to the same String objects.
  */
 public Object clone() throws CloneNotSupportedException {
        return super.clone ();
    }


}
