/*
 * Reports the outcome of a reachability check on the secure gateway server: whether checking
 * stopped, whether the server runs, and whether the check succeeded, plus two lists of port
 * numbers. Fields are nullable, and null ones are dropped from the JSON.
 */
package com.me.ems.onpremise.security.securegatewayserver.api.v1.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SecureGatewayServerReachabilityStatus
{
	private Boolean isSGSStatusCheckStopped;
	private Boolean isSGServerRunning;
	private Boolean isSGServerStatusSuccess;
	/**
	 * An empty list is not null, so it still serializes as []; only a null list removes the key.
	 */
	private List<Integer> portsNotReachableFromSGServer;
	private List<Integer> portsBlockedInSGServer;

	/**
	 * Keeps the is-prefixed key. The matching setter shares the getter's implicit name, so the
	 * same key is read back.
	 */
	@JsonProperty("isSGServerRunning")
	public Boolean getSGServerRunning() {
		return isSGServerRunning;
	}

	public void setSGServerRunning(Boolean isSGServerRunning) {
		this.isSGServerRunning = isSGServerRunning;
	}

	@JsonProperty("isSGServerStatusSuccess")
	public Boolean getSGServerStatusSuccess() {
		return isSGServerStatusSuccess;
	}

	public void setSGServerStatusSuccess(Boolean sgsServerStatusSuccess) {
		isSGServerStatusSuccess = sgsServerStatusSuccess;
	}

	public List<Integer> getPortsNotReachableFromSGServer() {
		return portsNotReachableFromSGServer;
	}

	public void setPortsNotReachableFromSGServer(List<Integer> portsNotReachableFromSGServer) {
		this.portsNotReachableFromSGServer = portsNotReachableFromSGServer;
	}

	public List<Integer> getPortsBlockedInSGServer() {
		return portsBlockedInSGServer;
	}

	public void setPortsBlockedInSGServer(List<Integer> portsBlockedInSGServer) {
		this.portsBlockedInSGServer = portsBlockedInSGServer;
	}

	@JsonProperty("isSGSStatusCheckStopped")
	public Boolean getSGSStatusCheckStopped() {
		return isSGSStatusCheckStopped;
	}

	public void setSGSStatusCheckStopped(Boolean isSGSStatusCheckStopped) {
		this.isSGSStatusCheckStopped = isSGSStatusCheckStopped;
	}

	/**
	 * isSGSStatusCheckStopped is not printed, so logs from this output cannot show whether
	 * checking had stopped.
	 */
	@Override
	public String toString() {
		return "SecureGatewayServerReachablityStatus{" +
				"isSGServerRunning=" + isSGServerRunning +
				", isSGServerStatusSuccess=" + isSGServerStatusSuccess +
				", portsNotReachableFromSGServer=" + portsNotReachableFromSGServer +
				", portsBlockedInSGServer=" + portsBlockedInSGServer +
				'}';
	}
}
