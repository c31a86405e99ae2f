package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * Custom groups of the computers (SoM): the product's CustomGroupUtil and the state of a group's
 * meta data file, CustomGroupExtn.CG_STATE (2 while the file is written, 1 once it is written,
 * 0 when it has to be written again, as ServerStartUpHandler sets for faulty groups).
 */
public class SoMCustomGroupUtil extends CustomGroupUtil {

    /** Sets the group's CG_STATE. */
    public static void updateCustomGroupExtn(Long cgResourceId, int cgState) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("CustomGroupExtn");
        updateQuery.setCriteria(new Criteria(Column.getColumn("CustomGroupExtn", "RESOURCE_ID"), cgResourceId, QueryConstants.EQUAL));
        updateQuery.setUpdateColumn("CG_STATE", cgState);
        SyMUtil.getPersistence().update(updateQuery);
    }
}
