/*
 * Holds CLI transport settings as a HashMap, with an ID and a protocol name kept in separate
 * fields. CLIConnectionSpec reads its "RemoteHost" and "RemotePort" entries as Strings. getObject
 * returns the map itself.
 */
package com.adventnet.protocol.cli.connector.cci.model;

import com.adventnet.protocol.connector.cci.TransportParams;

import java.util.HashMap;

public class CLITransportParameters extends HashMap implements TransportParams {
	private String transportParamsID = null;
	public CLITransportParameters(){
	}

	public void setTransportParamsID(String name){
		transportParamsID = name;
	}

	public String getTransportParamsID(){
		return transportParamsID;
	}

	private String protocol = null;
	public void setTransportProtocol(String prot){
		protocol = prot;
	}
	public String getTransportProtocol(){
		return protocol;
	}

	public Object getObject() {
		return this;
	}
}
