/*
 * Implements ADListener with empty handlers, so added, modified or deleted directory objects
 * trigger no action here.
 */
package com.adventnet.sym.server.activedir;

import com.adventnet.persistence.DataObject;

public class ADListenerForSoM implements ADListener {

	

	@Override
	public void objectModified(final DataObject resourceDO) {
	}
	
	@Override
	public void objectAdded(final DataObject resourceDO) {
	}

	@Override
	public void objectDeleted(final DataObject resourceDO) {
	}
}
