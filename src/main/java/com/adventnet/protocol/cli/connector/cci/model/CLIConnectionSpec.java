/*
 * Holds the settings for opening a CLI connection: the transport protocol and its parameter map,
 * keep-alive timeout, interrupt command, special-character flag and a list of terminal handlers.
 * Both constructors run init first, so every spec starts with protocol "CLI" and a dedicated
 * connection. The name constructor then stores the connection ID. Remote host and port are read
 * from the transport parameter map, so setTransportParameters or setTransportParams must be called
 * before getRemoteAddress or getRemotePort.
 */
package com.adventnet.protocol.cli.connector.cci.model;

import com.adventnet.protocol.connector.cci.CciConnectionSpec;
import com.adventnet.protocol.connector.cci.TransportParams;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.resource.ResourceException;

public class CLIConnectionSpec extends CciConnectionSpec{
    private transient  LogManager logMgr;
    /**
     * Assigned in init from the "CLIOUT" logger.
     */
    private transient  Logger out;

    public CLIConnectionSpec(){
        init();
    }

	public CLIConnectionSpec(String name) {
        init();
		super.setConnectionID(name);
	}

    /**
     * Shared by both constructors. It fixes the protocol to "CLI" and turns on dedicated mode,
     * which a later setDedicatedConnection(false) can still switch off.
     */
    private void init(){
        super.setProtocol("CLI");
		super.setDedicatedConnection(true);
        out = Logger.getLogger("CLIOUT");
    }

	private CLITransportProtocol cliTransportProtocol = null;
	private String transportProtocolName = null;
	private CLITransportParameters transportParameters = null;
	private boolean ignoreSplChar = false;
	private String interruptCmd = null;
    /**
     * Defaults to 60. The code here only stores and returns it.
     */
    private int keepAliveTimeout = 60;
    private ArrayList terminalHandlerList = null;

	public void setTransportProtocol(CLITransportProtocol type) {
		cliTransportProtocol = type;
	}

	public CLITransportProtocol getTransportProtocol() {
		return cliTransportProtocol;
	}

	public void setTransportProtocolName(String name) {
		transportProtocolName = name;
	}

	public String getTransportProtocolName() {
		return transportProtocolName;
	}

	public void setTransportParameters(CLITransportParameters cpinfo) {
		transportParameters = cpinfo;
	}

	public CLITransportParameters getTransportParameters() {
		return transportParameters;
	}

	/**
	 * Delegates to the superclass, so this field and the one init sets are the same state.
	 */
	public void setDedicatedConnection(boolean flag) {
		super.setDedicatedConnection(flag);
	}

	public boolean isDedicatedConnection() {
		return super.isDedicatedConnection();
	}

	public void setIgnoreSplChar(boolean flag) {
		ignoreSplChar = flag;
	}

	public boolean getIgnoreSplChar() {
		return ignoreSplChar;
	}

	public void setInterruptCmd(String cmd) {
		interruptCmd = cmd;
	}

	public String getInterruptCmd() {
		return interruptCmd;
	}

    public void setKeepAliveTimeout(int timeout){
        keepAliveTimeout = timeout;
    }

    public int getKeepAliveTimeout(){
        return keepAliveTimeout;
    }

    /**
     * The list is cast to ArrayList, so a List of another class throws ClassCastException, while
     * null is stored as is.
     */
    public void setTerminalHandlerList(List handlers){
        terminalHandlerList = (ArrayList)handlers;
    }

    public List getTerminalHandlerList(){
        return terminalHandlerList;
    }

	public String getRemoteAddress(){
		String host=null;
		// Reads the "RemoteHost" entry of the transport map. It returns null when the key is
		// absent and throws NullPointerException when no transport parameters were set.
		host = (String)transportParameters.get("RemoteHost");
		return host;
	}

	public int getRemotePort(){
		int port = -1;
		// The port is kept as text under "RemotePort" and parsed, so "23" gives 23, and a missing
		// or non-numeric value makes parseInt throw NumberFormatException.
		String sp = (String)transportParameters.get("RemotePort");
		port = Integer.parseInt(sp);
		return port;
	}

	/**
	 * Returns the same object as getTransportParameters, typed as the generic TransportParams.
	 */
	public TransportParams getTransportParams() throws ResourceException {
		return transportParameters;
	}

	/**
	 * The cast means any TransportParams that is not a CLITransportParameters throws
	 * ClassCastException.
	 */
	public void setTransportParams(TransportParams transportParams) throws ResourceException {
		transportParameters = (CLITransportParameters)transportParams;
	}
}
