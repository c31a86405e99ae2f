/*
 * Counts the records matching a status and search filter for one collection and resource, using a
 * patch select query and the total from a table navigator model.
 */
package com.adventnet.sym.server.patch.data;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.sym.server.patch.query.GetPatchSelectQuery;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;

public class ExportDataObjectService {
    
    private GetPatchSelectQuery patchSelectQuery = null;
    
    public  ExportDataObjectService(){
        this.patchSelectQuery = new GetPatchSelectQuery();
    }
    
    public Integer getCollectionStatus(final Long collectionID, final Long resourceID, final int status, final String search) throws SyMException {
        // The resource ID is passed before the collection ID, the reverse of this method's
        // parameter order.
        final SelectQuery selectQuery = this.patchSelectQuery.getStatusDetailsForTgt(resourceID, collectionID, status, search);
        final TableNavigatorModel statusCount = SyMUtil.getTableNavigatorModel(selectQuery);
        final Long count = statusCount.getTotalRecordsCount();
        // Narrowing keeps the low 32 bits, so totals above Integer.MAX_VALUE come out wrong.
        final int size = count.intValue();
        return size;
    }
}
