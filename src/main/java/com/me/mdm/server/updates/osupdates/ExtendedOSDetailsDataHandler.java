/*
 * Abstract hooks for subclasses: a join to extended OS update details, an expiry time added to new
 * update JSON, and a persistence row built from JSON.
 */
package com.me.mdm.server.updates.osupdates;

import com.adventnet.ds.query.Join;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

public abstract class ExtendedOSDetailsDataHandler {
	
	protected abstract Join getOSUpdateDetailsExtnJoin();
	
    protected abstract JSONObject addExpiryTimeForNewUpdate(JSONObject updDetails);
    
    protected abstract Row getExtnOSDetailsNewRow(JSONObject jsonObject) throws Exception;
	
}
