/*
 * Carries four lists of Long IDs, for managed and unmanaged CGs and computers, together with an
 * inverse flag.
 */
package com.me.dc.common.api.v1.model;

import java.util.List;

public class DCResourceWrapper {
	/**
	 * A primitive, so it reads false until set; its getter uses get rather than is.
	 */
	private boolean                inverse;
	/**
	 * The lists are not initialised, so each getter returns null until its setter is called.
	 */
	private List<Long> managedCGs;
	private List<Long> managedComputers;
	private List<Long> unManagedCGs;
	private List<Long> unManagedComputers;
	
	public boolean getInverse()
	{
		return inverse;
	}
	
	public void setInverse(boolean inverse)
	{
		this.inverse = inverse;
	}
	
	public List<Long> getManagedCGs()
	{
		return managedCGs;
	}
	
	public void setManagedCGs(List<Long> managedCGs)
	{
		this.managedCGs = managedCGs;
	}
	
	public List<Long> getManagedComputers()
	{
		return managedComputers;
	}
	
	public void setManagedComputers(List<Long> managedComputers)
	{
		this.managedComputers = managedComputers;
	}
	
	public List<Long> getUnManagedCGs()
	{
		return unManagedCGs;
	}
	
	public void setUnManagedCGs(List<Long> unManagedCGs)
	{
		this.unManagedCGs = unManagedCGs;
	}
	
	public List<Long> getUnManagedComputers()
	{
		return unManagedComputers;
	}
	
	public void setUnManagedComputers(List<Long> unManagedComputers)
	{
		this.unManagedComputers = unManagedComputers;
	}

}
