/*
 * Holds one value of any type in a single shared instance that getInstance hands out; setData
 * replaces the value and getData returns it.
 */
package com.me.devicemanagement.framework.server.metrack;

public class DMModuleTrackerResultSet<T>
{
	private T result;
	private static DMModuleTrackerResultSet ourInstance = new DMModuleTrackerResultSet();

	private DMModuleTrackerResultSet()
	{

	}

	public static DMModuleTrackerResultSet getInstance()
	{
		return ourInstance;
	}

	public void setData(T data)
	{
		result = data;
	}

	public T getData()
	{
		return result;
	}
}
