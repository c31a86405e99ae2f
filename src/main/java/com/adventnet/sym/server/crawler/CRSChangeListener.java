/*
 * Callback interface whose implementers receive a Hashtable describing a state change.
 */
package com.adventnet.sym.server.crawler;

import java.util.Hashtable;

public interface CRSChangeListener{

	public void stateChanged(Hashtable stateTable);
	
}
