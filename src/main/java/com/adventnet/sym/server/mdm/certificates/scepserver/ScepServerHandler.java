/*
 * Contract for handling the server details that go with a SCEP server. Validation takes a customer
 * id and JSON, while add, modify, delete and fetch work on ScepServer objects and server ids.
 */
package com.adventnet.sym.server.mdm.certificates.scepserver;

import com.adventnet.persistence.DataAccessException;

import org.json.JSONObject;

public interface ScepServerHandler {

	/**
	 * Declares no checked exception, so an implementation can report invalid details only by
	 * throwing an unchecked exception.
	 */
	public void validateRelatedServerDetail(long customerId, JSONObject serverDetail);

	public void addRelatedServerDetail(ScepServer scepServer) throws Exception;
	
	public boolean modifyRelatedServerDetail(long customerId,long scepServerId,ScepServer scepServer) throws Exception;

	public void deleteRelatedServerDetail(long scepServerId) throws DataAccessException;

	public ScepServer getRelatedServerDetail(long scepServerId) throws DataAccessException;

}
