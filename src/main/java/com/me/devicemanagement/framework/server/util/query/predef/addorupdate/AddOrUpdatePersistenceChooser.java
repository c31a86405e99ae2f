/*
 * Entry point that fixes the table name and then picks the persistence the add-or-update runs
 * through. The caller can pass one explicitly or take the standard or lite persistence from
 * SyMUtil; each choice returns a new AddOrUpdate.
 */
package com.me.devicemanagement.framework.server.util.query.predef.addorupdate;

import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.util.SyMUtil;

public class AddOrUpdatePersistenceChooser {

    private final String tableName;

    public AddOrUpdatePersistenceChooser(String tableName) {
        this.tableName = tableName;
    }

    public AddOrUpdate through(Persistence persistence) {
        return new AddOrUpdate(tableName, persistence);
    }

    public AddOrUpdate throughPersistence() {
        return through(SyMUtil.getPersistence());
    }

    public AddOrUpdate throughPersistenceLite() {
        return through(SyMUtil.getPersistenceLite());
    }

}
