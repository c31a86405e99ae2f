package com.adventnet.sym.webclient.mdm.config.formbean;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.webclient.formbean.MDMDefaultFormBean;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The web clips payload: each payload item names its web clips (WebClipPolicies, kept per customer) in
 * WebClipToConfigRel.
 */
public class WebClipsPolicyFormBean extends MDMDefaultFormBean {

    /**
     * Gives the clone's customer its own copy of each web clip the clone's items name (the parent's
     * WebClipPolicies row under the clone's CUSTOMER_ID) and points the clone's WebClipToConfigRel rows
     * at the copies; answers parent web clip id to copy id.
     */
    public HashMap<Long, Object> cloneWebClipsPolicies(Integer configId, DataObject configDOFromDB, DataObject cloneConfigDO) throws DataAccessException {
        HashMap<Long, Object> parentChild = new HashMap<Long, Object>();
        Long childCustomerId = CloneGlobalConfigHandler.getCustomerId(cloneConfigDO);
        Iterator rels = cloneConfigDO.getRows("WebClipToConfigRel");
        while (rels.hasNext()) {
            Row rel = (Row) rels.next();
            Long parentId = (Long) rel.get("WEBCLIP_POLICY_ID");
            Object childId = parentChild.get(parentId);
            if (childId == null) {
                DataObject parentDO = DataAccess.get("WebClipPolicies", new Criteria(Column.getColumn("WebClipPolicies", "WEBCLIP_POLICY_ID"), parentId, QueryConstants.EQUAL));
                if (parentDO.isEmpty()) {
                    continue;
                }
                Row copy = new Row("WebClipPolicies");
                cloneRow(parentDO.getFirstRow("WebClipPolicies"), copy, "WEBCLIP_POLICY_ID");
                copy.set("CUSTOMER_ID", childCustomerId);
                DataObject copyDO = DataAccess.constructDataObject();
                copyDO.addRow(copy);
                copyDO = DataAccess.add(copyDO);
                childId = copyDO.getFirstValue("WebClipPolicies", "WEBCLIP_POLICY_ID");
                parentChild.put(parentId, childId);
            }
            rel.set("WEBCLIP_POLICY_ID", childId);
            cloneConfigDO.updateRow(rel);
        }
        return parentChild;
    }
}
