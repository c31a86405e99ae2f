/*
 * Mutable holder for one SCEP server record: its id, owning customer, ScepServerType, name, URL,
 * CA type and a CredentialCertificate. It is filled either through the six-argument constructor or
 * through setters, and no field is checked.
 */
package com.adventnet.sym.server.mdm.certificates.scepserver;

import com.me.mdm.api.core.certificate.CredentialCertificate;

public class ScepServer {
	
	/**
	 * Boxed, so it can stay null when no id has been set, unlike the primitive customerId, which
	 * defaults to 0.
	 */
	private Long scepServerId;
	private long customerId;
	private ScepServerType serverType; 
	private String serverName; 
	private String serverUrl; 
	/**
	 * No constructor sets this, so it stays 0 unless setCaType is called.
	 */
	private int caType;

	private CredentialCertificate certificate; 
	
	/**
	 * Leaves references null and both customerId and caType at 0.
	 */
	public ScepServer() {}
	
	/**
	 * Stores the certificate reference as given and leaves caType at its default of 0.
	 */
	public ScepServer(Long scepServerId, long customerId, ScepServerType serverType, String serverName,
			String serverUrl, CredentialCertificate certificate) {
		this.scepServerId = scepServerId;
		this.customerId = customerId;
		this.serverType = serverType;
		this.serverName = serverName;
		this.serverUrl = serverUrl;
		this.certificate = certificate;
	}


	public Long getScepServerId() {
		return scepServerId;
	}

	public void setScepServerId(Long scepServerId) {
		this.scepServerId = scepServerId;
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public ScepServerType getServerType() {
		return serverType;
	}

	public void setServerType(ScepServerType serverType) {
		this.serverType = serverType;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public CredentialCertificate getCertificate() {
		return certificate;
	}

	public void setCertificate(CredentialCertificate certificate) {
		this.certificate = certificate;
	}

	public int getCaType() {
		return caType;
	}

	public void setCaType(int caType) {
		this.caType = caType;
	}
}
