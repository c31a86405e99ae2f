/*
 * Keeps and reads the sync settings and status of Active Directory domains in database tables,
 * through a singleton created on first use. The write path looks up a domain name in Resource,
 * then inserts or updates its ADDomainToSync row with an update type and a scheduled-update flag;
 * one bulk update clears every scheduled flag. The read methods join Resource with ManagedDomain,
 * ADUpdateStatus, ADDomainTrackPeriod or ADDomainToSync, and return domain-name lists or
 * per-domain property maps for API callers. Status codes become labels through a shared static
 * table, which constructUpdateStatusLabelHash must fill before getStatusLabel reads it, or through
 * a localized map built on each call.
 */
package com.me.dc.reports.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.SoMHandler;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

public class ADUpdateScopeProvider {

    /**
     * The single instance, created lazily by getInstance.
     */
    private static ADUpdateScopeProvider updateScopePro = null;
    private static Logger logger = com.adventnet.sym.server.SyMLogger.getADLogger();
    /**
     * Static status-code-to-label table shared by all callers; its Integer keys come from
     * autoboxed int literals. It stays empty until constructUpdateStatusLabelHash runs, and each
     * run puts the same four entries again.
     */
    private static Hashtable updateStatusLabelHash = new Hashtable();
    
    private ADUpdateScopeProvider(){
    	
    }
    
    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized ADUpdateScopeProvider getInstance() {
        if (updateScopePro == null) {
            updateScopePro = new ADUpdateScopeProvider();
        }
        return updateScopePro;
    }

    /**
     * Each name is cast to String and handled on its own with a null scheduled flag, so the
     * existing flag of each domain is kept. If one domain fails with DataAccessException, the loop
     * stops and later names are not processed.
     */
    public void addOrUpdateADUpdateScope(List domainNames, Integer updateType) throws  DataAccessException{
        int dsize = domainNames.size();
        for (int s = 0; s < dsize; s++) {
            addOrUpdateADUpdateScopeInternal((String) domainNames.get(s), updateType, null);
            }
    }

    public void addOrUpdateADUpdateScope(String domainName, Integer updateType) throws  DataAccessException{
        addOrUpdateADUpdateScopeInternal(domainName, updateType, null);
    }

    /**
     * The primitive int and boolean are boxed, so both columns are always written on this path.
     */
    public void addOrUpdateADUpdateScope(String domainName, int updateType, boolean isScheduledUpdateEnabled) throws  DataAccessException{
        addOrUpdateADUpdateScopeInternal(domainName, updateType, isScheduledUpdateEnabled);
    }
    
    
    /**
     * A null updateType or isScheduledUpdateEnabled leaves that column untouched: it stays unset
     * on a new row and keeps its stored value on an existing row.
     */
    public void addOrUpdateADUpdateScopeInternal(String domainName, Integer updateType, Boolean isScheduledUpdateEnabled) throws DataAccessException {

        // The left join returns the Resource row even when no ADDomainToSync row exists yet, so an
        // empty result means the name has no Resource row of the filtered type.
        DataObject resultDO = getADUpdateScopeDO(domainName);
        if (resultDO.isEmpty()) {
        	logger.log(Level.WARNING, "Cannot add domain to ADDomainToSync table. Domain does not exist in Resource table: " + domainName);
            return;
        }
        Row resourceRow = resultDO.getRow("Resource");
        Long domainResId = (Long) resourceRow.get("RESOURCE_ID");
        
        // A null row here means the left join found no scope row, so the insert branch runs.
        Row scopeRow = resultDO.getRow("ADDomainToSync");
        if (scopeRow == null) {
            scopeRow = new Row("ADDomainToSync");
            scopeRow.set("DOMAIN_NETBIOS_NAME", domainName);
            scopeRow.set("RESOURCE_ID",domainResId);
            if (updateType != null) {
                scopeRow.set("UPDATE_TYPE", updateType);
            }
            if (isScheduledUpdateEnabled != null) {
                scopeRow.set("IS_SCH_UPDATE_ENABLED", isScheduledUpdateEnabled);
            }
            DataObject updateScopeDO = com.adventnet.sym.server.util.SyMUtil.getPersistence().constructDataObject();
            updateScopeDO.addRow(scopeRow);
            com.adventnet.sym.server.util.SyMUtil.getPersistence().add(updateScopeDO);
        } else {
            // RESOURCE_ID is written again so that the scope row follows the domain's current
            // Resource id.
            scopeRow.set("RESOURCE_ID",domainResId);
            if (updateType != null) {
                scopeRow.set("UPDATE_TYPE", updateType);
            }
            if (isScheduledUpdateEnabled != null) {
                scopeRow.set("IS_SCH_UPDATE_ENABLED", isScheduledUpdateEnabled);
            }
            // The stored row is fetched into its own DataObject, because the joined result also
            // carries Resource data and is not the object to persist.
            DataObject updateScopeDO = com.adventnet.sym.server.util.SyMUtil.getPersistence().get("ADDomainToSync", scopeRow);
            updateScopeDO.updateRow(scopeRow);
            com.adventnet.sym.server.util.SyMUtil.getPersistence().update(updateScopeDO);
        }
    }

    /**
     * With false the criteria stays null and every ADDomainToSync row is read; with true only rows
     * whose scheduled flag is set are read.
     */
    public List getDomainNamesFromADUpdateScope(boolean onlyScheduledUpdateEnabled) throws DataAccessException {
        List domainList = new ArrayList();

        Criteria criteria = null;
        if (onlyScheduledUpdateEnabled) {
            criteria = new Criteria(Column.getColumn("ADDomainToSync", "IS_SCH_UPDATE_ENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL);
        }

        DataObject resultDO = com.adventnet.sym.server.util.SyMUtil.getPersistence().get("ADDomainToSync", criteria);
        if (!resultDO.isEmpty()) {
            Iterator resRows = resultDO.getRows("ADDomainToSync");
            Row resRow;
            while (resRows.hasNext()) {
                resRow = (Row) resRows.next();
                domainList.add(resRow.get("DOMAIN_NETBIOS_NAME"));
            }
        }

        return domainList;
    }

    /**
     * Clears the scheduled flag on every domain that has it set. After this,
     * getDomainNamesFromADUpdateScope(true) returns an empty list.
     */
    public void changeADUpdateStatus() throws  DataAccessException{
        UpdateQuery uq = new UpdateQueryImpl("ADDOMAINTOSYNC");
        uq.setUpdateColumn("IS_SCH_UPDATE_ENABLED", Boolean.valueOf(false));
        Criteria cri = new Criteria(new Column("ADDOMAINTOSYNC", "IS_SCH_UPDATE_ENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL);
        uq.setCriteria(cri);
        DataAccess.update(uq);
    }

    
    /**
     * Returns one ordered map per visible AD domain, with keys domainName, domainID, updateStatus,
     * lastUpdateTime, lastSyncInvokedAt and lastSyncStatus. It returns null, not an empty list,
     * when no domain matches.
     */
    public List getOnlyADUpdateScopeProps(Long customerID) throws DCAPIException{
        
    	// Fills the shared label table first, because the branch below that has no status row
    	// reads it through getStatusLabel.
    	ADUpdateScopeProvider.constructUpdateStatusLabelHash();
        List domainList = new ArrayList();
        try{
	        DataObject resultDO = getOnlyADUpdateScopeDO(customerID);
	        if (resultDO.isEmpty()) {
	            // This null tells callers that nothing matched; getOnlyManagedDomainList returns
	            // an empty list in the same case.
	            return null;
	        }
	
	        Iterator resRows = resultDO.getRows("Resource");
	        Row resRow;
	        Row syncRow;
	        Row scopeRow;
	        while (resRows.hasNext()) {
	            Map props = new LinkedHashMap();
	            resRow = (Row) resRows.next();
	            props.put("domainName", resRow.get("DOMAIN_NETBIOS_NAME"));
	            props.put("domainID", resRow.get("RESOURCE_ID"));
	            // The status row and the track-period row are picked from the same joined
	            // DataObject, by netbios name for the track period and by resource id for the
	            // status, so no further query is made per domain.
	            syncRow = resultDO.getRow("ADDomainTrackPeriod", new Criteria(new Column("ADDomainTrackPeriod", "DOMAIN_NETBIOS_NAME"), resRow.get("DOMAIN_NETBIOS_NAME"), QueryConstants.EQUAL));
	
	            
	            Column resCol = Column.getColumn("ADUpdateStatus", "RESOURCE_ID");
	            Criteria criteria = new Criteria(resCol, resRow.get("RESOURCE_ID"), QueryConstants.EQUAL);
	            scopeRow = resultDO.getRow("ADUpdateStatus", criteria);
	
	            // Defaults for domains without a track-period row: getTimeString(0) gives "--",
	            // and the status is "notStarted".
	            String lastSyncInvokedAt = getTimeString(0L);
	            String lastSyncStatus = "notStarted";
	            if (scopeRow != null) {
	                // The status is shown as a localized label. For example, UPDATE_STATUS 5003
	                // gives the text of dc.rep.reportIntro.incomplete, and a LAST_UPDATED_TIME of
	                // 0 gives "--". A code outside 5002 to 5006 gives a null label.
	                int updateStatus = (Integer) scopeRow.get("UPDATE_STATUS");
	                String I18NStatusLabel = ADUpdateScopeProvider.getI18NUpdateStatusLabelHash(updateStatus);
	                props.put("updateStatus", I18NStatusLabel);
	                long lastUpdateTime = (Long) scopeRow.get("LAST_UPDATED_TIME");
	                String updateTime = getTimeString(lastUpdateTime);
	                props.put("lastUpdateTime", updateTime);
	            } else {
	                // A domain without a status row gets the plain, unlocalized label for 5005
	                // from the shared table.
	                props.put("updateStatus", ADUpdateScopeProvider.getStatusLabel(5005));
	                props.put("lastUpdateTime", "--");
	            }
	
	            if (syncRow != null) {
	                // A null LAST_SYNC_INVOKED_AT would fail when unboxed for getTimeString; the
	                // generic catch below turns that into an internal-error DCAPIException.
	                lastSyncInvokedAt = getTimeString((Long)syncRow.get("LAST_SYNC_INVOKED_AT"));
	                lastSyncStatus = (String)syncRow.get("LAST_SYNC_STATUS");
	            }
	            props.put("lastSyncInvokedAt", lastSyncInvokedAt);
	            props.put("lastSyncStatus", lastSyncStatus);
	            domainList.add(props);
	        }
        }catch(DataAccessException ex){
        	logger.log(Level.SEVERE, "Exception while fetching Active Directory Domain details", ex);
        	throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }catch(DCAPIException ex){
        	throw ex;
        }
        catch(Exception ex){
        	logger.log(Level.SEVERE, "Exception while fetching Active Directory Domain details", ex);
        	throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error", new String[0]);
        }
    
        return domainList;
    }

    /**
     * Returns UPDATE_TYPE from the first ADDomainToSync row the persistence layer gives back, or
     * null when the table is empty. The ADUpdateScope query built first is not the one that gets
     * run.
     */
    public Integer getReportUpdateType() throws  DataAccessException{
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADUpdateScope"));
        query.addSelectColumn(new Column(null, "*"));
        Integer updateType = null;
        DataObject resultDO = SyMUtil.getPersistence().get("ADDomainToSync", (Criteria)null);
        if (!resultDO.isEmpty()) {
            updateType = (Integer) resultDO.getFirstValue("ADDomainToSync", "UPDATE_TYPE");
        }
        return updateType;
    }

    /**
     * Lists the netbios names of domains whose ADUpdateStatus row has RESOURCE_TYPE 111. It
     * returns an empty list, never null, when there are none.
     */
    public List getOnlyManagedDomainList() throws  DataAccessException{
    List domainList = new ArrayList();
    DataObject resultDO = getManagedDomainADUpdateScopeDO();
    if (resultDO.isEmpty()) {
        return domainList;
    }
    Iterator resRows = resultDO.getRows("Resource");
    Row resRow;
    while (resRows.hasNext()) {
        resRow = (Row) resRows.next();
        String domainName = (String) resRow.get("DOMAIN_NETBIOS_NAME");
        domainList.add(domainName);
    }
    return domainList;
}

    
    
    /**
     * The inner join with ManagedDomain keeps only Resource rows that are managed domains flagged
     * as AD. The left join still returns domains that have no ADDomainToSync row.
     */
    private DataObject getADUpdateScopeDO() throws DataAccessException {

        
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        
        query.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedDomain", "ADDomainToSync", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        
        Column isADDomainCol = Column.getColumn("ManagedDomain", "IS_AD_DOMAIN");
        Criteria criteria = new Criteria(isADDomainCol,Boolean.valueOf(true), QueryConstants.EQUAL);
        query.setCriteria(criteria);
        query.addSelectColumn(new Column(null, "*"));
        
        DataObject resultDO = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
        return resultDO;   
     
    }
    
    /**
     * Finds the Resource row with this netbios name and RESOURCE_TYPE 5, together with any
     * ADDomainToSync columns. Only Resource.RESOURCE_ID and the scope columns are selected, which
     * is all addOrUpdateADUpdateScopeInternal reads.
     */
    private DataObject getADUpdateScopeDO(String domainName) throws  DataAccessException{      

        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "ADDomainToSync", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL);
        query.setCriteria(criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(5), QueryConstants.EQUAL)));
        query.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
        query.addSelectColumn(new Column("ADDomainToSync", "*"));
        DataObject resultDO = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
        return resultDO;
    }
    
    
    
    
    /**
     * Builds the query behind getOnlyADUpdateScopeProps. It keeps AD-flagged managed domains whose
     * left-joined status row is absent (null RESOURCE_ID) or has RESOURCE_TYPE 111. It then
     * narrows by customer when one is given, and by the user's computer scope when the user lacks
     * the All_Managed_Computer role.
     */
    private DataObject getOnlyADUpdateScopeDO(Long customerID) throws  DataAccessException{        
    
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        
        query.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        // Both joins are left joins, so a domain with no status row or no track-period row is
        // still returned; the caller fills defaults for it.
        query.addJoin(new Join("Resource", "ADUpdateStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Resource", "ADDomainTrackPeriod", new String[]{"DOMAIN_NETBIOS_NAME"}, new String[]{"DOMAIN_NETBIOS_NAME"}, Join.LEFT_JOIN));
        
        Column isADDomainCol = Column.getColumn("ManagedDomain", "IS_AD_DOMAIN");
        Criteria isADDomainColCrit = new Criteria(isADDomainCol,Boolean.valueOf(true), QueryConstants.EQUAL);
        Column resIDCol = Column.getColumn("ADUpdateStatus", "RESOURCE_ID");
        Criteria resCrit = new Criteria(resIDCol,null,QueryConstants.EQUAL);
        
        Column resTypeCol = Column.getColumn("ADUpdateStatus", "RESOURCE_TYPE");
        Criteria typeCrit = new Criteria(resTypeCol,Integer.valueOf(111),QueryConstants.EQUAL);
        
        Criteria criteria = isADDomainColCrit.and(resCrit.or(typeCrit));
        
        if(customerID != null) {
			
        	Criteria custCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
        	
        	 // The customer filter is ANDed in front of the AD and status criteria, so it narrows
        	 // the result and does not replace them.
        	 criteria = custCrit.and(criteria);
        } 
       
        Boolean isAdmin = false;

		try {
			// If the login or role lookup throws, isAdmin stays false and the stricter scope
			// filter below is applied.
			isAdmin = DCCoreUserHandler.isUserInRole(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID(), "All_Managed_Computer");

		} catch (Exception e) {
			logger.log(Level.WARNING, "Failed to fetch Logged on user id ", e);
		}
        
		// Users without access to all computers only see domains that hold computers in their scope
		if (!isAdmin) {
			Criteria managedDomainCriteria = null;
			try {
				Long[] domainIds =  SoMHandler.getInstance().getManagedDomainResIdsWithSoMComputers();
				// An IN criteria on the managed domains that hold computers in the user's scope.
				managedDomainCriteria = new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainIds, QueryConstants.IN);
				
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while fetching Active Directory Domain details", e);
				// Wrapped as DataAccessException so the caller handles it like any other database
				// failure.
				throw new DataAccessException("Unable to fetch managed domains for the logged on user", e);
			}
			
			criteria = criteria.and(managedDomainCriteria);
	   }
		
        query.setCriteria(criteria);
        query.addSelectColumn(new Column(null, "*"));
        
        DataObject resultDO = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
        return resultDO;   
     
    }

    /**
     * The inner join keeps only Resource rows that have an ADUpdateStatus row with RESOURCE_TYPE
     * 111. The status value itself is not filtered.
     */
    private DataObject getManagedDomainADUpdateScopeDO() throws  DataAccessException{
    
        SelectQuery query = new SelectQueryImpl (Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "ADUpdateStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        
        Column resTypeCol = Column.getColumn("ADUpdateStatus", "RESOURCE_TYPE");
        Criteria criteria = new Criteria(resTypeCol,Integer.valueOf(111),QueryConstants.EQUAL);
        Column updateStatusCol = Column.getColumn("ADUpdateStatus", "UPDATE_STATUS");
        query.setCriteria(criteria);
        query.addSelectColumn(new Column(null, "*"));
        
        DataObject resultDO = com.adventnet.sym.server.util.SyMUtil.getPersistence().get(query);
        return resultDO;       
     
    }
    
    
    
    /**
     * A time of 0 gives "--"; any other value is formatted by Utils.getEventTime. A null Long from
     * a caller fails when unboxed, before this method runs.
     */
    private static String getTimeString(long time) {

        Utils u = new Utils();
        String formattedDate = null;
        
        if (time == 0) {
            formattedDate = "--";
        } else {
            formattedDate = Utils.getEventTime(time);
        }
         return formattedDate;
    }
 
    /**
     * Reads the shared table, so it returns null until constructUpdateStatusLabelHash has run, and
     * for any code other than 5002 to 5005.
     */
    private static String getStatusLabel(int updateStatus) {
        String label = (String)ADUpdateScopeProvider.updateStatusLabelHash.get(updateStatus);
        return label;
    }

    private static void constructUpdateStatusLabelHash() {
       
        ADUpdateScopeProvider.updateStatusLabelHash.put(5002, "Completed");
        ADUpdateScopeProvider.updateStatusLabelHash.put(5003, "InComplete");
        ADUpdateScopeProvider.updateStatusLabelHash.put(5004, "Inprogress");
        ADUpdateScopeProvider.updateStatusLabelHash.put(5005, "Yet to Start");
      
    }
    
     /**
      * Builds a new localized map on each call and returns null for codes outside 5002 to 5006.
      * Unlike the static table it also covers 5006, and any failure in an I18N lookup is passed on
      * as Exception.
      */
     private static String getI18NUpdateStatusLabelHash(int updateStatus) throws Exception {
    	 
       HashMap I18Nhash = new HashMap();
       I18Nhash.put(5002,I18N.getMsg("dc.common.COMPLETED", new Object[0]));
       I18Nhash.put(5003,I18N.getMsg("dc.rep.reportIntro.incomplete", new Object[0]));
       I18Nhash.put(5004,I18N.getMsg("dc.rep.reportIntro.inprog", new Object[0]));
       I18Nhash.put(5005,I18N.getMsg("dc.common.status.yet_to_start", new Object[0]));
       I18Nhash.put(5006,I18N.getMsg("dc.common.FAILED", new Object[0]));
        
    return (String)I18Nhash.get(updateStatus);
        
    }
}
