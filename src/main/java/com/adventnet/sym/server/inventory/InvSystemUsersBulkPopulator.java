package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.util.ArrayList;

/**
 * The system users (InvSystemUsers) that the scans of a batch of computers have stored.
 */
public class InvSystemUsersBulkPopulator {

    private InvSystemUsersBulkPopulator() {
    }

    /**
     * The stored InvSystemUsers rows of the computers with the given ids.
     */
    public static DataObject getINVSystemUsersDO(ArrayList resIDs) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("InvSystemUsers", "COMPUTER_ID"), resIDs.toArray(), QueryConstants.IN);
        return DataAccess.get("InvSystemUsers", criteria);
    }
}
