/*
 * Mutable holder for one NAT address and four port numbers. Its paired accessors store exactly
 * what they are given, with no range or null checks. The ports are Integer, so null marks an unset
 * port. Unlike the other models beside it, it carries no Jackson annotations of its own.
 */
package com.me.ems.onpremise.security.securegatewayserver.api.v1.model;

public class NATProperties
{
	private String natAddress;
	private Integer natRdsHttpsPort;
	private Integer natFtHttpsPort;
	private Integer natHttpsPort;
	private Integer natNsPort;

	public String getNatAddress() {
		return natAddress;
	}

	public void setNatAddress(String natAddress) {
		this.natAddress = natAddress;
	}

	public Integer getNatRdsHttpsPort() {
		return natRdsHttpsPort;
	}

	public void setNatRdsHttpsPort(Integer natRdsHttpsPort) {
		this.natRdsHttpsPort = natRdsHttpsPort;
	}

	public Integer getNatFtHttpsPort() {
		return natFtHttpsPort;
	}

	public void setNatFtHttpsPort(Integer natFtHttpsPort) {
		this.natFtHttpsPort = natFtHttpsPort;
	}

	public Integer getNatHttpsPort() {
		return natHttpsPort;
	}

	public void setNatHttpsPort(Integer natHttpsPort) {
		this.natHttpsPort = natHttpsPort;
	}

	public Integer getNatNsPort() {
		return natNsPort;
	}

	public void setNatNsPort(Integer natNsPort) {
		this.natNsPort = natNsPort;
	}

	/**
	 * Ports print unquoted, and any unset value prints as null.
	 */
	@Override
	public String toString() {
		return "NATProperties{" +
				"natAddress='" + natAddress + '\'' +
				", natRdsHttpsPort=" + natRdsHttpsPort +
				", natFtHttpsPort=" + natFtHttpsPort +
				", natHttpsPort=" + natHttpsPort +
				", natNsPort=" + natNsPort +
				'}';
	}
}
