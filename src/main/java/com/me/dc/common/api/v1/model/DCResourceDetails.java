/*
 * Reports the licensed and security-managed counts along with four lists of DCComputersInfo, split
 * into managed and unmanaged computers and managed and unmanaged CGs. Every list starts empty, and
 * each setter stores the caller's list in its place. A getter therefore returns null only after
 * null was passed to its setter.
 */
package com.me.dc.common.api.v1.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class DCResourceDetails {
	/**
	 * Boxed, so it stays null until set, whereas the int count beside it defaults to zero.
	 */
	private Long licensedResourceCount;
	private int securityManagedComputerCount;
	/**
	 * The annotations rename the four lists in JSON by dropping the List suffix; for example,
	 * managedComputersList becomes managedComputers.
	 */
	@JsonProperty("managedComputers")
	private List<DCComputersInfo> managedComputersList = new ArrayList<>();
	@JsonProperty("unmanagedComputers")
	private List<DCComputersInfo> unManagedComputersList = new ArrayList<>();
	@JsonProperty("managedCGs")
	private List<DCComputersInfo> managedCGsList = new ArrayList<>();
	@JsonProperty("unmanagedCGs")
	private List<DCComputersInfo> unmanagedCGsList = new ArrayList<>();

	public List<DCComputersInfo> getManagedCGsList() {
		return managedCGsList;
	}

	public void setManagedCGsList(List<DCComputersInfo> managedCGsList) {
		this.managedCGsList = managedCGsList;
	}

	public List<DCComputersInfo> getUnmanagedCGsList() {
		return unmanagedCGsList;
	}

	public void setUnmanagedCGsList(List<DCComputersInfo> unmanagedCGsList) {
		this.unmanagedCGsList = unmanagedCGsList;
	}

	public int getSecurityManagedComputerCount() {
		return securityManagedComputerCount;
	}

	public void setSecurityManagedComputerCount(int securityManagedComputerCount) {
		this.securityManagedComputerCount = securityManagedComputerCount;
	}

	public Long getLicensedResourceCount() {
		return licensedResourceCount;
	}

	public void setLicensedResourceCount(Long licensedResourceCount) {
		this.licensedResourceCount = licensedResourceCount;
	}

	public List<DCComputersInfo> getManagedComputersList() {
		return managedComputersList;
	}

	public void setManagedComputersList(List<DCComputersInfo> managedComputersList) {
		this.managedComputersList = managedComputersList;
	}

	public List<DCComputersInfo> getUnManagedComputersList() {
		return unManagedComputersList;
	}

	public void setUnManagedComputersList(List<DCComputersInfo> unManagedComputersList) {
		this.unManagedComputersList = unManagedComputersList;
	}
}
