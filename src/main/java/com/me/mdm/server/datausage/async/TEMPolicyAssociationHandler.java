/*
 * Re-pushes a modified telecom policy to the groups it is currently assigned to.
 * associateModifiedPolicy takes the queued policy, profile and collection ids plus the user
 * details, and asks getPolicyAssociatedGroupList for the groups whose latest assignment of that
 * profile is not marked for delete. When at least one group comes back, it fills a Properties bag
 * and hands it to ProfileAssociateHandler.associateCollectionForGroup. Callers reach the handler
 * through the lazily created instance from getInstance.
 */
package com.me.mdm.server.datausage.async;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.config.ProfileAssociateHandler;
import com.adventnet.sym.server.mdm.config.ProfileUtil;
import com.adventnet.sym.server.mdm.queue.TelecomPolicyAssociationQueueData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TEMPolicyAssociationHandler {
    Logger logger = Logger.getLogger("TEMLogger");
    private static TEMPolicyAssociationHandler temPolicyAssociationHandler;

    /**
     * Creates the handler on the first call; later calls return that same object.
     */
    public static TEMPolicyAssociationHandler getInstance(){
        if(temPolicyAssociationHandler == null){
            temPolicyAssociationHandler = new TEMPolicyAssociationHandler();
        }
        return temPolicyAssociationHandler;
    }

    public void associateModifiedPolicy(TelecomPolicyAssociationQueueData telecomPolicyAssociationQueueData) throws DataAccessException {
        List<Long> groupIdsForAssociation = getPolicyAssociatedGroupList(telecomPolicyAssociationQueueData.getProfileId());
        logger.log(Level.INFO, "Policy {0} being re associated on modification for groups {1}",
                                                            new Object[]{telecomPolicyAssociationQueueData.getProfileId(), groupIdsForAssociation});
        // With no assigned groups the method only logs, and no association call is made.
        if (!groupIdsForAssociation.isEmpty()) {
            Properties properties = new Properties();
            properties.put("isAppConfig", false);
            properties.put("customerId", telecomPolicyAssociationQueueData.getCustomerId());
            // The numeric arguments are passed through as they stand; the command name comes from
            // ProfileUtil.
            properties.put("commandName", ProfileUtil.getInstance().getProfileCommand(8, 1));
            HashMap profileCollectionMap = new HashMap<>();
            // The map holds a single entry: the modified profile id mapped to the collection id
            // carried in the queue data.
            profileCollectionMap.put(telecomPolicyAssociationQueueData.getProfileId(), telecomPolicyAssociationQueueData.getCollectionId());
            properties.put("profileCollectionMap", profileCollectionMap);
            properties.put("profileOrigin", true);
            properties.put("isGroup", true);
            // The resource list holds group ids, not device ids, which matches isGroup being true.
            properties.put("resourceList", groupIdsForAssociation);
            properties.put("groupType", 6);
            properties.put("loggedOnUser", telecomPolicyAssociationQueueData.getUserId());
            properties.put("loggedOnUserName", telecomPolicyAssociationQueueData.getUserName());
            ProfileAssociateHandler.associateCollectionForGroup(properties);
        }
    }

    /**
     * Reads RecentProfileForGroup rows that have the given PROFILE_ID and MARKED_FOR_DELETE false.
     * It returns their GROUP_ID values in row order without repeats, and returns an empty list
     * rather than null when nothing matches.
     */
    private List<Long> getPolicyAssociatedGroupList(Long policyId) throws DataAccessException{
        List<Long> groupList = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RecentProfileForGroup"));
        Criteria policyCriteria = new Criteria(Column.getColumn("RecentProfileForGroup", "PROFILE_ID"), policyId, QueryConstants.EQUAL);
        Criteria markedForDeleteCriteria = new Criteria(Column.getColumn("RecentProfileForGroup", "MARKED_FOR_DELETE"), false, QueryConstants.EQUAL);
        selectQuery.setCriteria(policyCriteria.and(markedForDeleteCriteria));
        selectQuery.addSelectColumn(new Column("RecentProfileForGroup", "GROUP_ID"));
        selectQuery.addSelectColumn(new Column("RecentProfileForGroup", "PROFILE_ID"));
        DataObject dataObject = DataAccess.get(selectQuery);
        if(!dataObject.isEmpty()) {
            Iterator<Row> iterator = dataObject.getRows("RecentProfileForGroup");
            while (iterator.hasNext()) {
                Row groupRow = iterator.next();
                Long groupId = (Long) groupRow.get("GROUP_ID");
                // The contains check drops repeated ids. For example, rows with group ids 5, 5 and
                // 7 give [5, 7].
                if (!groupList.contains(groupId)) {
                    groupList.add(groupId);
                }
            }
        }
        return groupList;
    }
}
