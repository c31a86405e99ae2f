/*
 * Implements ToolsApi. Most methods hand off directly to the RDS, service and RAP add-on utility
 * singletons. The one piece of logic of its own decides whether a custom group is a target of an
 * active announcement. For that it first collects the collection ids of those announcements and
 * then inspects the target details that AnnouncementUtil returns for those ids.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.tools.rds.RDSUserRefreshHandler;
import com.me.dc.server.factory.ToolsApi;
import com.me.dc.tools.common.api.v1.util.RAPAddonUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ToolsApiImpl implements ToolsApi {

    /**
     * Used only by the announcement lookup methods to log warnings.
     */
    static Logger cgLogger = Logger.getLogger("CustomGroupLogger");
    public DataObject getRDSSettingsAsDOFromCache(Long resourceId, Long customerId) throws Exception{
        return RDSUtil.getInstance().getRDSSettingsAsDOFromCache(resourceId, customerId);
               
    }
    public boolean startRDSService(String strNetBIOSName,String computerName, Long userID) throws SyMException{
        return ServiceUtil.getInstance().startRDSService(strNetBIOSName, computerName, userID);
    }
    
    public void addOrUpdateRDSUserLoginCache(String stringXML)
    {
        RDSUserRefreshHandler.getInstance().addOrUpdateRDSUserLoginCache(stringXML);
    }
    public boolean isRAPAddonApplicable(){
        return RAPAddonUtil.getInstance().isRAPAddonApplicable();
    }

    public int getAddonStatus(){
        return RAPAddonUtil.getInstance().getAddonStatus();
    }

    /**
     * Inner-joins AnnouncementToolConfig to ConfigDataItem and then to CfgDataToCollection,
     * keeping only rows whose ANNOUNCEMENT_ACTION is 1 or 3, and returns their COLLECTION_ID
     * values. If nothing matches or an exception occurs, the result is an empty list.
     */
    private List<Long> getAnnouncementCollectionIds(){
        List<Long> collectionIds = new ArrayList<Long>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AnnouncementToolConfig"));
            Join configDataItemJoin = new Join("AnnouncementToolConfig", "ConfigDataItem", new String[] {"CONFIG_DATA_ITEM_ID"},new String[] {"CONFIG_DATA_ITEM_ID"}, Join.INNER_JOIN);
            Join configDataToCollectionJoin = new Join("ConfigDataItem", "CfgDataToCollection", new String[] {"CONFIG_DATA_ID"},new String[] {"CONFIG_DATA_ID"}, Join.INNER_JOIN);
            selectQuery.addJoin(configDataItemJoin);
            selectQuery.addJoin(configDataToCollectionJoin);
            Criteria activeAnnouncementsCriteria = new Criteria(Column.getColumn("AnnouncementToolConfig", "ANNOUNCEMENT_ACTION"), new int[] {1,3}, QueryConstants.IN);
            selectQuery.setCriteria(activeAnnouncementsCriteria);
            // The join key columns of every joined table are selected so the returned DataObject
            // holds the rows it needs to link them.
            selectQuery.addSelectColumn(Column.getColumn("AnnouncementToolConfig", "CONFIG_DATA_ITEM_ID"));
            selectQuery.addSelectColumn(Column.getColumn("AnnouncementToolConfig", "ANNOUNCEMENT_ACTION"));
            selectQuery.addSelectColumn(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ITEM_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ConfigDataItem", "CONFIG_DATA_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "CONFIG_DATA_ID"));
            selectQuery.addSelectColumn(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"));
            DataObject dataObject = DataAccess.get(selectQuery);
            if(dataObject != null && !dataObject.isEmpty()){
                Iterator iterator = dataObject.getRows("CfgDataToCollection");
                collectionIds = DBUtil.getColumnValuesAsList(iterator, "COLLECTION_ID");
            }
        } catch (Exception e) {
            cgLogger.log(Level.WARNING, "Exception in getAnnouncementCollectionIds...", e);
        }
        return collectionIds;
    }

    /**
     * Returns false when there are no active announcements, when no target lists the group, or
     * when any exception is thrown.
     */
    public boolean isCGUsedInAnnouncement(Long customGroupId){
        boolean isCGUsed=false;
        try {
            List<Long> announcementCollectionIds = getAnnouncementCollectionIds();
            if(announcementCollectionIds != null && !announcementCollectionIds.isEmpty()){
                List<HashMap> targetDetailsList = AnnouncementUtil.getInstance().getTargets(announcementCollectionIds);
                // The loop runs once per collection id and reads targetDetailsList by the same
                // index, so it relies on getTargets returning one map per id in the same order.
                for(int i=0;i<announcementCollectionIds.size();i++){
                    HashMap targetDetails = targetDetailsList.get(i);
                    String targetType = String.valueOf(targetDetails.get("targetType"));
                    // String.valueOf turns a missing targetType into "null", which never matches
                    // and so skips that entry.
                    if(targetType.equalsIgnoreCase("CustomGroup")){
                        String cgIdString = String.valueOf(targetDetails.get("cgId"));
                        // cgId holds semicolon-separated ids. For example, with "12;45" and
                        // customGroupId 45 the list is ["12","45"] and the check matches. The
                        // comparison is on strings, so "045" would not match 45.
                        List<String> cgIdsList = Arrays.asList(cgIdString.split(";"));
                        if(cgIdsList.contains(String.valueOf(customGroupId))){
                            isCGUsed=true;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            cgLogger.log(Level.WARNING, "Exception in isCGUsedInAnnouncement...", e);
        }
        return isCGUsed;
    }
}
