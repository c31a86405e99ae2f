package com.adventnet.sym.server.activedir;

import com.adventnet.persistence.DataObject;

/**
 * A listener of Active Directory objects stored by the server: each call gets the object's rows
 * (its Resource row first). ResourceDataPopulator tells every registered listener.
 */
public interface ADListener {

    void objectAdded(DataObject resourceDO);

    void objectModified(DataObject resourceDO);

    void objectDeleted(DataObject resourceDO);
}
