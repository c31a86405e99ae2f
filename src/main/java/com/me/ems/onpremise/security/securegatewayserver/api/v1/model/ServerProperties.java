/*
 * Bean of plain fields and accessors. Every port is an Integer, so an unset one is null rather
 * than 0. Callers that unbox a port into an int must check for null first, since unboxing null
 * throws.
 */
package com.me.ems.onpremise.security.securegatewayserver.api.v1.model;

/**
 * The server the secure gateway forwards to: its public and internal names and its ports (the
 * WebSocket ports stay null while the WebSocket gateway is off).
 */
public class ServerProperties
{
	/**
	 * No field has a default or a check: each stays null until its setter runs, and the setters
	 * accept null.
	 */
	private String serverName;
	private String internalServerName;
	private Integer nsPort;
	private Integer httpPort;
	private Integer httpsPort;
	private Integer wsPort;
	private Integer wssPort;

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getInternalServerName() {
		return internalServerName;
	}

	public void setInternalServerName(String internalServerName) {
		this.internalServerName = internalServerName;
	}

	public Integer getNsPort() {
		return nsPort;
	}

	public void setNsPort(Integer nsPort) {
		this.nsPort = nsPort;
	}

	public Integer getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(Integer httpPort) {
		this.httpPort = httpPort;
	}

	public Integer getHttpsPort() {
		return httpsPort;
	}

	public void setHttpsPort(Integer httpsPort) {
		this.httpsPort = httpsPort;
	}

	public Integer getWsPort() {
		return wsPort;
	}

	public void setWsPort(Integer wsPort) {
		this.wsPort = wsPort;
	}

	public Integer getWssPort() {
		return wssPort;
	}

	public void setWssPort(Integer wssPort) {
		this.wssPort = wssPort;
	}

	@Override
	public String toString() {
		// Lists every field and prints null ones as "null", e.g. ServerProperties{serverName=a,
		// ..., wsPort=null, wssPort=null} while the WebSocket gateway is off.
		return "ServerProperties{" + "serverName=" + serverName + ", " + "internalServerName=" + internalServerName + ", " + "nsPort=" + nsPort + ", " + "httpPort=" + httpPort + ", " + "httpsPort=" + httpsPort + ", " + "wsPort=" + wsPort + ", " + "wssPort=" + wssPort + "}";
	}
}
