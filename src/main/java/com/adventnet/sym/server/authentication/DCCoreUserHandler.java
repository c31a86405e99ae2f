/*
 * Answers and records who a login is and what it may manage, working only through
 * persistence-layer queries on login, role, mapping and branch-office tables, with no in-memory
 * state besides the inherited logger. A login's reach is one of three kinds: all computers, a set
 * of custom groups, or a set of remote offices. The group and office kinds each have a mapping
 * table plus derived UserResourceMapping rows listing the computers covered. addUserInDCCoreTables
 * writes a new user's rows, updateUserInDCCoreTables rewrites them, and the handle*Listeners
 * methods build a UserEvent for the listener handler. Role grants in AaaAuthorizedRole are derived
 * from user-management roles and edition roles.
 */
package com.adventnet.sym.server.authentication;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.adventnet.sym.server.admin.SoMHandler;
import com.me.dc.tools.util.RAPUserHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.authentication.UserEvent;
import com.me.devicemanagement.framework.server.authentication.UserListenerHandler;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.query.select.EcSelectQuery;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unqualified calls such as isUserManagingAllComputers, isUserInRole, isUserMappedWithRO,
 * getDCUserID, getRoleIdForUser and isDefaultAdministratorRole, and the logger field, are
 * inherited rather than declared here. Many lookups log a failure and return null, false or an
 * empty result instead of throwing, so callers must tell "none" from "failed" by other means.
 */
public class DCCoreUserHandler extends SoMUserHandler implements RAPUserHandler {

    public static final String IT_ASSET_MANAGER_ROLE = "IT Asset Manager";
    public static final String AUDITOR_ROLE = "Auditor";

    /** All the product's users, each as getDCUsers(Criteria, Optional) gives them (LOGIN_ID, USER_ID, NAME, DOMAINNAME, ROLE ...). */
    public static ArrayList getDCUsers() {
        // The copy into a new ArrayList lets callers add or remove entries without touching the
        // collection that getDCUsers(Criteria, Optional) returned.
        return new ArrayList(getDCUsers(null, java.util.Optional.empty()));
    }
    /**
     * Reads the AaaLogin row whose USER_ID matches and returns its LOGIN_ID. When no row matches,
     * or the read fails, it returns null, so callers must treat null as unknown.
     */
    public static Long getLoginIDForUserID(Long userID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userID, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("AaaLogin", criteria);
            if (dataObject.isEmpty()) {
                return null;
            }
            final Row aaaLoginRow = dataObject.getRow("AaaLogin");
            Long loginID = (Long)aaaLoginRow.get("LOGIN_ID");
            return loginID;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting LoginIDs for userID : ", e);
        } 
        return null;
    }
    
    /**
     * Takes LOGIN_ID from the first DCSuperAdmin row. An empty table or any read failure is logged
     * and gives null, which isSuperAdminLoginID then turns into false.
     */
    public static Long getSuperAdminLoginID() {
        Long superAdminLoginID = null;
        try {
        	SelectQuery sq = new SelectQueryImpl(new Table("DCSuperAdmin"));
			sq.addSelectColumn(new Column(null,"*"));
			DataObject dataObj = SyMUtil.getPersistence().get(sq);
            Row r = dataObj.getFirstRow("DCSuperAdmin");
            superAdminLoginID = (Long)r.get("LOGIN_ID");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while getting super admin login ID :", e);
        }  
        return superAdminLoginID;
    }
    
    /**
     * Same lookup as getSuperAdminLoginID, but the inner join to AaaLogin on LOGIN_ID brings in
     * the login row so its USER_ID can be returned. If the stored login no longer exists, the join
     * yields no rows and the result is null.
     */
    public static Long getSuperAdminUserID(){
    	Long superAdminUserID = null;
    	try{
    		SelectQuery sq = new SelectQueryImpl(new Table("DCSuperAdmin"));
			sq.addSelectColumn(new Column(null,"*"));
			Join adminUserJoin = new Join("DCSuperAdmin","AaaLogin",new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},Join.INNER_JOIN);
			sq.addJoin(adminUserJoin);
			DataObject dataObj = SyMUtil.getPersistence().get(sq);
            Row r = dataObj.getFirstRow("AaaLogin");
            superAdminUserID = (Long)r.get("USER_ID");
    	}catch(Exception e){
    		logger.log(Level.WARNING,"Exception while getting super admin user id :",e);
    	}
    	return superAdminUserID;
    }
    
    /**
     * Compares against a fresh database read on every call. A null loginID, or no super-admin row,
     * gives false because either the null check or equals fails.
     */
    public static boolean isSuperAdminLoginID(Long loginID){
        boolean superUser = false;
    	try{
    		Long superAdminLoginID = getSuperAdminLoginID();
    		if(superAdminLoginID != null && superAdminLoginID.equals(loginID)){
    			superUser = true;
    		}
    	}catch(Exception e){
    		logger.log(Level.WARNING,"Exception while checking super admin by login ID :",e);
    	}
    	return superUser;
    }
    
    /**
     * Mirrors isSuperAdminLoginID but on user ids, so it pays for the extra join in
     * getSuperAdminUserID on each call.
     */
    public static boolean isSuperAdminUserID(Long userID){
    	boolean superUser = false;
    	try{
    		Long superAdminUserID = getSuperAdminUserID();
    		if(superAdminUserID !=null && superAdminUserID.equals(userID)){
    			superUser = true;
    		}
    	}catch(Exception e){
    		logger.log(Level.WARNING,"Exception while checking super admin by user ID :",e);
    	}
    	return superUser;
    }
    
    /**
     * Normalises the domain first. Null, or the text null in any case, becomes the dash that local
     * logins carry, so getLoginDO("admin", "NULL") searches for NAME admin with DOMAINNAME "-".
     */
    public static DataObject getLoginDO(String userName, String domainName) {
        domainName = ( (domainName == null) || domainName.equalsIgnoreCase("null")) ? "-" : domainName;
        Criteria criteria = new Criteria(new Column("AaaLogin", "NAME"), userName, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
        return getLoginDO(criteria);
    }

    /**
     * Builds on getLoginUserDetailsQuery and adds the extension and role tables. Failures are
     * logged and give null, not an empty object, so callers that call isEmpty on the result fail
     * into their own catch.
     */
    public static DataObject getLoginDO(Criteria criteria) {
        try {
            SelectQuery selectQuery = getLoginUserDetailsQuery();
            selectQuery.addSelectColumn(Column.getColumn("DCLoginExtn", "*"));
            // Left join: a login without a DCLoginExtn row is still returned, with the extension
            // columns empty.
            Join loginExtnJoin = new Join("AaaLogin","DCLoginExtn", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN);
            selectQuery.addJoin(loginExtnJoin);
            selectQuery.setCriteria(criteria);
            // Inner joins: a login with no UsersRoleMapping row, or whose role id has no UMRole
            // row, is left out entirely.
            Join usersRoleMappingJoin = new Join("AaaLogin", "UsersRoleMapping", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN);
            Join umRoleJoin = new Join("UsersRoleMapping", "UMRole", new String[]{"UM_ROLE_ID"}, new String[]{"UM_ROLE_ID"}, Join.INNER_JOIN);
            selectQuery.addSelectColumn(Column.getColumn("UsersRoleMapping", "*"));
            selectQuery.addSelectColumn(Column.getColumn("UMRole", "UM_ROLE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UMRole", "UM_ROLE_NAME"));
            selectQuery.addJoin(usersRoleMappingJoin);          
            selectQuery.addJoin(umRoleJoin);
            // The active-users filter is applied last, so it receives the query with the caller's
            // criteria and all joins already in place.
            selectQuery = ApiFactoryProvider.getAuthUtilAccessAPI().getActiveUsersCriteria(selectQuery);
            final DataObject loginDO = DataAccess.get(selectQuery);
            return loginDO;
        } catch (final Exception ex) {
            logger.log(Level.WARNING, "Exception in handling getLoginDO", ex);
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns LOGIN_ID, NAME, DOMAINNAME and USER_ID of the matching active login, or null when
     * none matches. Unlike getLoginDO(String, String), the domain is used as given, with no
     * null-to-dash mapping. A null from getLoginDO fails on isEmpty, ends in the catch, and also
     * gives null.
     */
    public static Map getActiveUserLoginDetails(String domainName, String userName) {
        Criteria criteria = new Criteria(new Column("AaaLogin", "NAME"), userName, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL));
        
        HashMap loginDetails = new HashMap();
        try {
            
            final DataObject loginDO = getLoginDO(criteria);

            if(loginDO.isEmpty()) {
                return null;
            }
            
            final Row loginRow = loginDO.getRow("AaaLogin");
            if (loginRow == null )
               return null;

            loginDetails.put("LOGIN_ID", loginRow.get("LOGIN_ID"));
            loginDetails.put("NAME", loginRow.get("NAME"));
            loginDetails.put("DOMAINNAME", loginRow.get("DOMAINNAME"));
            loginDetails.put("USER_ID", loginRow.get("USER_ID"));
            return loginDetails;
        } catch (final Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while fetching loginDetails ", e);
            return null;
        } 
        
      }
    /**
     * Copies each non-null column of the matching AaaLogin row, then the columns of its
     * AaaUserContactInfo row, into one Properties. A column present in both rows, such as USER_ID,
     * ends with the contact-info value because it is written second. Returns null when nothing
     * matches or the read fails.
     */
    public static Properties getUserInfo(String userName, String domainName) {
    	logger.log(Level.WARNING,"userName {0} ",userName);
        domainName = ( (domainName == null) || domainName.equalsIgnoreCase("null")) ? "-" : domainName;
    	String domainNBName = domainName==null?null:SoMADUtil.getInstance().getManagedDomain(domainName);
    	Properties prop = null;
       
        try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
			// Inner joins mean that a login with no contact-info link is not found at all, even
			// when its AaaLogin row matches the name and domain.
			selectQuery.addJoin(new Join("AaaLogin","AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("AaaUserContactInfo","AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
			selectQuery.addSelectColumn(new Column(null,"*"));
			Criteria userCriteria = new Criteria(new Column("AaaLogin","NAME"),userName,QueryConstants.EQUAL);
			Criteria domainCriteria = (new Criteria(new Column("AaaLogin","DOMAINNAME"),domainName,QueryConstants.EQUAL,false));
			Criteria domainNBCriteria = (new Criteria(new Column("AaaLogin","DOMAINNAME"),domainNBName,QueryConstants.EQUAL,false));
			// The OR lets a login stored under either the given domain name or the name
			// getManagedDomain returns for it match. The user name must still match in both cases.
			domainCriteria = domainCriteria.or(domainNBCriteria);
			Criteria criteria = userCriteria.and(domainCriteria);			
			selectQuery.setCriteria(criteria);		
			DataObject dataObject= SyMUtil.getPersistence().get(selectQuery);
			if(  dataObject.size("AaaLogin") > 0)
			{
				prop = new Properties();
				Row aaaLoginRow = dataObject.getRow("AaaLogin");
				Iterator itr = aaaLoginRow.getColumns().iterator();
				while(itr.hasNext())
				{
					String colName = (String)itr.next();
					Object val = aaaLoginRow.get(colName);
					if(val !=null)
					{
						prop.put(colName,aaaLoginRow.get(colName));
					}
				}
				
				Row aaaContactInfoRow = dataObject.getRow("AaaUserContactInfo");				
				itr = aaaContactInfoRow.getColumns().iterator();
				while(itr.hasNext())
				{
					String colName = (String)itr.next();
					Object val = aaaContactInfoRow.get(colName);
					if(val !=null)
					{
						prop.put(colName,aaaContactInfoRow.get(colName));
					}
					prop.put(colName,aaaContactInfoRow.get(colName));
				}				
			}				
		} catch (Exception exp) {
			logger.log(Level.WARNING,"Exception while get  the getContactInfoProp :",exp);
		}
		return prop;
	}

    /**
     * Writes one UserCustomGroupMapping row per group id, then expands the groups into computers.
     * The ids from getAllMappedCGIds feed the IN filter, and only groups of GROUP_TYPE 1 joined
     * through CustomGroupMemberRel to ManagedComputer add members. Each member becomes a
     * UserResourceMapping row. All rows go out in one update call. A null or empty list writes
     * nothing. Errors are logged and not thrown, so the caller cannot see a failed write.
     */
    public void setCustomGroupForUser(final Long loginId, final String[] cgList) {
        try {
            if ((cgList != null) && (cgList.length != 0)) {
                WritableDataObject dobj = new WritableDataObject();
                for (int i = 0; i < cgList.length; i++) {
                    Row userCustomGroupMapping = new Row("UserCustomGroupMapping");
                    userCustomGroupMapping.set("LOGIN_ID", loginId);
                    userCustomGroupMapping.set("GROUP_RESOURCE_ID", cgList[i]);
                    dobj.addRow(userCustomGroupMapping);
                }
                final Long[] allCGList = CustomGroupUtil.getAllMappedCGIds(cgList);
                final SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("CustomGroup"));
                final Join customGroupJoin = new Join("CustomGroup", "CustomGroupMemberRel", new String[] { "RESOURCE_ID" }, new String[] { "GROUP_RESOURCE_ID" }, Join.INNER_JOIN);
                final Join managedComputerJoin = new Join("CustomGroupMemberRel", "ManagedComputer", new String[] { "MEMBER_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
                sq.addJoin(customGroupJoin);
                sq.addJoin(managedComputerJoin);
                Criteria criteria = new Criteria(Column.getColumn("CustomGroup", "RESOURCE_ID"), allCGList, QueryConstants.IN);
                final Criteria computerCriteria = new Criteria(Column.getColumn("CustomGroup", "GROUP_TYPE"), new Integer(1), QueryConstants.EQUAL);
                criteria = criteria.and(computerCriteria);
                sq.setCriteria(criteria);
                sq.addSelectColumn(Column.getColumn(null, "*"));
                DataObject cgResDo = SyMUtil.getPersistence().get(sq);
                if (!cgResDo.isEmpty()) {
                    final Iterator ite = cgResDo.getRows("CustomGroupMemberRel");
                    while (ite.hasNext()) {
                        Row rowList = (Row) ite.next();
                        final Object resObj = rowList.get("MEMBER_RESOURCE_ID");
                        Row userResourceMapping = new Row("UserResourceMapping");
                        userResourceMapping.set("LOGIN_ID", loginId);
                        userResourceMapping.set("RESOURCE_ID", resObj);
                        userResourceMapping.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
                        // Adds the row only when dobj.getRow finds no queued row matching it. This
                        // guard keeps a computer reached through several of the groups from being
                        // queued again.
                        Row temp = dobj.getRow("UserResourceMapping", userResourceMapping);
                        if (temp == null) {
                            dobj.addRow(userResourceMapping);
                        }
                    }
                }
                SyMUtil.getPersistence().update(dobj);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in setCustomGroupForUser", e);
        }
    }
    
    /**
     * Removes every custom-group, remote-office and resource mapping of the login in three
     * separate deletes. The rethrow hands any failure to the caller, so updateUserInDCCoreTables
     * stops before it writes new mappings.
     */
    public void deleteUserCGAndResourceMapping(Long loginID) throws Exception {
		try
		{
			Criteria cgMapCriteria = new Criteria(Column.getColumn("UserCustomGroupMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
			Criteria roMapCriteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
			Criteria resourceMapCriteria = new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
			SyMUtil.getPersistence().delete(cgMapCriteria);
			SyMUtil.getPersistence().delete(roMapCriteria);
			SyMUtil.getPersistence().delete(resourceMapCriteria);
		}
		catch(Exception e)
		{
			throw e;
		}
	}

    /**
     * Same pattern as setCustomGroupForUser, but for branch offices. It writes one
     * UserRemoteOfficeMapping row per office id, then a UserResourceMapping row for each
     * RESOURCE_ID that BranchMemberResourceRel lists under those offices, all in one update. The
     * office ids stay strings and go straight into the IN criteria. Errors are logged, not thrown.
     */
    public static void setRemoteOfficeForUser(Long loginId, String[] roList) {
        try {
            if( (roList != null) && (roList.length != 0) ) {
                WritableDataObject dobj = new WritableDataObject();
                for( int i = 0; i <roList.length; i++ ) {
                    Row userRemoteOfficeMapping = new Row("UserRemoteOfficeMapping");
                    userRemoteOfficeMapping.set("LOGIN_ID",loginId);
                    userRemoteOfficeMapping.set("BRANCH_OFFICE_ID",roList[i]);
                    dobj.addRow(userRemoteOfficeMapping);
                }
                SelectQueryImpl sq = new SelectQueryImpl( Table.getTable("BranchMemberResourceRel"));
                Criteria criteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "BRANCH_OFFICE_ID"),roList , QueryConstants.IN);
                sq.setCriteria(criteria);
                sq.addSelectColumn(Column.getColumn(null, "*"));
                DataObject roResDo = SyMUtil.getPersistence().get(sq);
                if( !roResDo.isEmpty() ) {
                    Iterator ite = roResDo.getRows("BranchMemberResourceRel");
                    while(ite.hasNext()) {
                        Row rowList = (Row)ite.next();
                        Object resObj = rowList.get("RESOURCE_ID");
                        Row userResourceMapping = new Row("UserResourceMapping");
                        userResourceMapping.set("LOGIN_ID",loginId);
                        userResourceMapping.set("RESOURCE_ID",resObj);
                        userResourceMapping.set("DB_UPDATED_TIME", Long.valueOf(System.currentTimeMillis()));
                        Row temp = dobj.getRow("UserResourceMapping",userResourceMapping);
                        if(temp==null){
                        	dobj.addRow(userResourceMapping);
                        }
                    }
                }
                SyMUtil.getPersistence().update(dobj);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in setRemoteOfficeForUser", e);
        }
    }
    
    /**
     * Groups the UserRemoteOfficeMapping rows of the given logins into a map from login id to its
     * set of branch office ids. Logins with no office mapping are absent from the map rather than
     * mapped to an empty set. Example: rows (7,100), (7,101) and (9,100) give {7={100,101},
     * 9={100}}. On failure, the partly filled map is returned.
     */
    public static Map<Long,Set<Long>> getLoginAndBranchIdMap(List<Long> loginIDs){
        Map<Long,Set<Long>> loginAndBranchIdMap = new HashMap<Long,Set<Long>>();
        try
        {
            Criteria userCriteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginIDs.toArray(), QueryConstants.IN);
            final DataObject dobj = SyMUtil.getPersistenceLite().get("UserRemoteOfficeMapping", userCriteria);
            if (dobj.isEmpty()) {
                return loginAndBranchIdMap;
            }
            final Iterator itr = dobj.getRows("UserRemoteOfficeMapping");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Long id = (Long) row.get("LOGIN_ID");
                Long branchId = (Long) row.get("BRANCH_OFFICE_ID");
                if (!loginAndBranchIdMap.containsKey(id)) {
                	loginAndBranchIdMap.put(id, new HashSet<Long>());
				}
                loginAndBranchIdMap.get(id).add(branchId);
            }
            return loginAndBranchIdMap;
        }
        catch(Exception e)
        {
            logger.log(Level.WARNING, "Exception in isUserMappedWithCustomGroup() method ", e);
        }
        return loginAndBranchIdMap;
	}
    
    /**
     * A login that manages all computers manages any office present in BranchOfficeDetails. Any
     * other login needs a UserRemoteOfficeMapping row for this exact login and office pair.
     * Failures give false.
     */
    public static boolean isUserManagingRemoteOffice(Long loginID, Long branchOfficeId) {
        try {
        	if(isUserManagingAllComputers(loginID)){
        		 final Criteria criteria = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), branchOfficeId,QueryConstants.EQUAL);
        		 final DataObject data = SyMUtil.getPersistenceLite().get("BranchOfficeDetails", criteria);
        		 return !data.isEmpty();
        	}
        	Criteria loginIdCriteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
        	Criteria branchOfficeCriteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"), branchOfficeId, QueryConstants.EQUAL);
        	final DataObject dobj = SyMUtil.getPersistenceLite().get("UserRemoteOfficeMapping", loginIdCriteria.and(branchOfficeCriteria));
            if (dobj.isEmpty()) {
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in isUserManagingRemoteOffice() method ", e);
            return false;
        }
    }
    
    /**
     * Keeps only the LOGIN_ID of each entry from getDefaultAdministratorRoleUserList, in the same
     * order.
     */
    public static ArrayList getDefaultAdministratorRoleLoginID() {
        
        ArrayList<Hashtable> usersList = getDefaultAdministratorRoleUserList();
        ArrayList returnList = new ArrayList();
        for (int i = 0; i < usersList.size(); i++) {
            Object loginId = usersList.get(i).get("LOGIN_ID");
            returnList.add(loginId);
        }
        return returnList;

    }
    
   
   /**
    * Lists the distinct DOMAIN_NETBIOS_NAME values, sorted ascending, of the resources the login
    * can see. For the All_Managed_Computer role these are resources of RESOURCE_TYPE 5 that are
    * managed domains with managed computers; otherwise they are the resources in the login's
    * UserResourceMapping. The query runs through RelationalAPI on its own connection, null names
    * are dropped, and on failure the names read so far are returned.
    */
   public static List getLoginBasedDomains(Long loginID) 
   {
	   List domainNameList = new ArrayList();
	   
	   DataSet ds = null;
	   Connection conn = null;
		try {
	            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
	            if(isUserInRole(loginID, "All_Managed_Computer")){
	            	query.addJoin(new Join("Resource", "ManagedDomain", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
	            	Criteria resTypeCri = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), new Integer(5), QueryConstants.EQUAL);
	            	Criteria hasMCCri = new Criteria(Column.getColumn("ManagedDomain", "HAS_MANAGED_COMPUTERS"), Boolean.TRUE, QueryConstants.EQUAL);
	            	resTypeCri = resTypeCri.and(hasMCCri);
	            	query.setCriteria(resTypeCri);
	            }else{
		            query.addJoin(new Join("Resource","UserResourceMapping",new String[] {"RESOURCE_ID"}, new String[] {"RESOURCE_ID"}, Join.INNER_JOIN));
		            Criteria cri = new Criteria(Column.getColumn("UserResourceMapping","LOGIN_ID"), loginID, QueryConstants.EQUAL);
		            query.setCriteria(cri);
	            }
	            SortColumn orderbyDomain = new SortColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), true);
	            query.addSortColumn(orderbyDomain);
	            query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
	            query.setDistinct(true);
	            // The SQL text is built only for the FINE log line. The query itself is run from
	            // the SelectQuery object below.
	            String sQuery = RelationalAPI.getInstance().getSelectSQL(query);
	            logger.log(Level.FINE, "FETCHING LOGIN BASED DOMAIN NAME"+sQuery);
	            String value=null;
	            conn = RelationalAPI.getInstance().getConnection();
	            ds= RelationalAPI.getInstance().executeQuery(query, conn);
	            while(ds.next()) {
	              value = (String)ds.getValue("DOMAIN_NETBIOS_NAME");
	              if(value != null)
	                  domainNameList.add(value);
	            }           
	            logger.log(Level.FINE, "Print domain Name List"+domainNameList.toString());
	        } catch (Exception e) {
	          logger.log(Level.WARNING, "Exception Occurred in Domain Name list :", e);
	          e.printStackTrace();
	        }finally{
	            try{
	                if(ds != null){
	                	ds.close(); 
	                }
	                if(conn != null){
	                	conn.close();
	                }
	                }catch (Exception ex){
	                	logger.log(Level.WARNING, "Exception while closing connection", ex);
	                }
	        }
		return domainNameList;

   }
	/**
	 * A login that manages all computers gets getRealManagedDomains. Any other login gets
	 * getAllManagedDomains filtered by the NETBIOS names from getUserMappingDomainNameList. The
	 * Properties list is then sorted in place by DOMAIN_NETBIOS_NAME. domainList starts as null,
	 * so a failure before assignment returns null.
	 */
	public static List getUserMappingDomainName(Long loginID) {
		List domainList = null;
		try  {
			if (isUserManagingAllComputers(loginID)) {
				domainList =SoMHandler.getInstance().getRealManagedDomains();
			}
			else {
				List domainNameList = getUserMappingDomainNameList(loginID);
				Criteria criteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"),domainNameList.toArray(), QueryConstants.IN,Boolean.FALSE);
				domainList = SoMHandler.getInstance().getAllManagedDomains(criteria);
			}
			if ((domainList != null) && !domainList.isEmpty()) {
				Collections.sort(domainList, new Comparator<Properties>() {
				@Override
					public int compare(final Properties p1, final Properties p2) {
						return ((String) p1.get("DOMAIN_NETBIOS_NAME")).compareTo((String) p2.get("DOMAIN_NETBIOS_NAME"));
					}
				});
			}
		} 
		catch (Exception e) {
			logger.log(Level.WARNING, "Error in getting the CG list of user IDs", e);
		}
        return domainList;
    }
	
	/**
	 * Differs from getUserMappingDomainName in two ways. The all-computers case takes
	 * getAllManagedDomains with no criteria instead of getRealManagedDomains, and the list starts
	 * empty, so a failure before assignment returns an empty list rather than null.
	 */
	public static List getUserMappingDomain(Long loginID) {
		List domainList = new ArrayList();
		try  {
			if (isUserManagingAllComputers(loginID)) {
				domainList =SoMHandler.getInstance().getAllManagedDomains((Criteria)null);
			}
			else {
				List domainNameList = getUserMappingDomainNameList(loginID);
				Criteria criteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"),domainNameList.toArray(), QueryConstants.IN,Boolean.FALSE);
				domainList = SoMHandler.getInstance().getAllManagedDomains(criteria);
			}
			if ((domainList != null) && !domainList.isEmpty()) {
				Collections.sort(domainList, new Comparator<Properties>() {
				@Override
					public int compare(final Properties p1, final Properties p2) {
						return ((String) p1.get("DOMAIN_NETBIOS_NAME")).compareTo((String) p2.get("DOMAIN_NETBIOS_NAME"));
					}
				});
			}
		} 
		catch (Exception e) {
			logger.log(Level.WARNING, "Error in getting the CG list of user IDs", e);
		}
        return domainList;
    }
	
	/**
	 * A login that manages all computers manages any id present in ManagedDomain. Any other login
	 * manages only the ids in the array that getManagedDomainResIdsWithSoMComputers returns for
	 * it, compared by value through Long.equals. A null array or any failure gives false.
	 */
	public static boolean isUserManagingDomain(Long loginID, Long domainId) {
        try {
        	if(isUserManagingAllComputers(loginID)){
        		 final Criteria criteria = new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainId,QueryConstants.EQUAL);
        		 final DataObject data = SyMUtil.getPersistenceLite().get("ManagedDomain", criteria);
        		 return !data.isEmpty();
        	}
        	Long[] domainIds = SoMHandler.getInstance().getManagedDomainResIdsWithSoMComputers(loginID);
            if( (domainIds != null) && Arrays.asList(domainIds).contains(domainId)){
                return true;
            }
            return false;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in checking the domain ID", e);
            return false;
        }
    }
	
    /**
     * True only when every id in the set is covered: the count of matching rows must equal the set
     * size. For ids {1,2,3}, a count of 3 passes and a count of 2 fails. Being a Set, the argument
     * holds no duplicate ids, so each id expects exactly one matching row.
     */
    public static boolean isUserManagingResources(final Long loginID, final Set<String> resourceIDList) {
        try {
			Criteria resourceCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceIDList.toArray(), QueryConstants.IN);
			// The non-MSP branch works from mapping rows alone, while the MSP branch also limits
			// resources to the login's customers.
			if (!CustomerInfoUtil.getInstance().isMSP()) {
				//Checking all managed computers case using EC table
				if (isUserManagingAllComputers(loginID)) {
					// With no mapping rows to consult, a login that manages all computers passes
					// when every id exists in Resource.
					int rowCount = EcSelectQuery.PRE_DEF.getRowCount("Resource", resourceCriteria);
					return rowCount == resourceIDList.size();
				}	
				Criteria criteria = new Criteria(new Column("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(new Column("UserResourceMapping", "RESOURCE_ID"), resourceIDList.toArray(), QueryConstants.IN));
                // Counts this login's UserResourceMapping rows for the ids, so any id the login is
                // not mapped to lowers the count below the set size.
                int rowCount = EcSelectQuery.PRE_DEF.getRowCount("UserResourceMapping", criteria);
                return rowCount == resourceIDList.size();
			}
            else {
            	//Check the admin role first to skip the queries below
            	if (isUserInAdminRole(loginID) && !CustomerInfoUtil.isSASAndMSP()) {
                    return true;
                }
                else {					
					try {
						final ArrayList<Long> customerIdList = CustomerInfoUtil.getInstance().getCustomerIDsForLogIn(loginID);
						if(customerIdList == null || customerIdList.isEmpty()){
							return false;
						}
						// Limits the check to resources of the login's customers. A login that
						// does not manage all computers must also hold UserResourceMapping rows
						// for them, added through the join below.
						Criteria customerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"),customerIdList.toArray(), QueryConstants.IN);
						Criteria criteria = customerCriteria.and(resourceCriteria);
						final SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
					    if (!isUserManagingAllComputers(loginID)) {
					    	final Join userResMappingJoin = new Join("Resource", "UserResourceMapping", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
					        selectQuery.addJoin(userResMappingJoin);
					        criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
					    }
					    selectQuery.setCriteria(criteria);
					    selectQuery.addSelectColumn(Column.getColumn("Resource", "RESOURCE_ID"));
					    final DataObject dataObject = SyMUtil.getReadOnlyPersistence().get(selectQuery);
				        // Compares the number of Resource rows read against the set size, as the
				        // non-MSP branch does with its counts.
				        return dataObject.size("Resource") == resourceIDList.size();
					} catch (final Exception ex) {
						logger.log(Level.WARNING, "Error while checking if user is managing all resources", ex);
						return false;
					}
				}
			}
		} catch (final Exception e) {
			logger.log(Level.WARNING, "Error while checking if user is managing all resources", e);			
			return false;
		}
    }
	
	/**
	 * True when any login has a UserCustomGroupMapping row for the group; the result does not say
	 * which login. Read failures give false.
	 */
	public static boolean cgIsManagedByUser(Long groupID)
	{
		try
		{
			DataObject dataObject = SyMUtil.getPersistence().get("UserCustomGroupMapping",new Criteria(Column.getColumn("UserCustomGroupMapping", "GROUP_RESOURCE_ID"), groupID, QueryConstants.EQUAL));
			if(!dataObject.isEmpty())
				return true;
			return false;
		}
		catch (final DataAccessException e) {
			logger.log(Level.WARNING, "Error while checking if user is managing all computers", e);
			return false;
		}
	}
        
    
        /**
         * Decimal-string form of getMappingDetails, with the order kept.
         */
        public static ArrayList<String> getMappingDetailsInString(Long loginID)
	{
            ArrayList<Long> mappedList = getMappingDetails(loginID);
            ArrayList<String> returnList = new ArrayList<String>(mappedList.size());
            
            for (Long i : mappedList) {
                returnList.add(i+"");	    
            }
	    return returnList;
	}
        
	
	/**
	 * A login mapped to remote offices gets its BRANCH_OFFICE_ID values. Any other login gets the
	 * GROUP_RESOURCE_ID values of its UserCustomGroupMapping rows, limited to groups whose
	 * GROUP_TYPE is 1. tableName and colName record which branch ran, so the right column is read
	 * from the result. With no rows, or after a read failure, the list is empty.
	 */
	public static ArrayList<Long> getMappingDetails(Long loginID)
	{
		ArrayList<Long> mappedList = new ArrayList<Long>();
		EcSelectQuery selectQuery;
		try
		{
			String tableName;
			String colName;
			boolean isROMapped = isUserMappedWithRO(loginID);
			if (isROMapped) {
			    selectQuery =  EcSelectQuery.from("UserRemoteOfficeMapping").selectFrom("UserRemoteOfficeMapping").columns("LOGIN_ID", "BRANCH_OFFICE_ID").
			                        where("UserRemoteOfficeMapping", "LOGIN_ID").equal(loginID);
			    tableName="UserRemoteOfficeMapping";
			    colName = "BRANCH_OFFICE_ID";
			}
			else {
			    selectQuery = EcSelectQuery.from("UserCustomGroupMapping").leftJoin("CustomGroup").on("RESOURCE_ID").equals("UserCustomGroupMapping", "GROUP_RESOURCE_ID").
                                                selectFrom("UserCustomGroupMapping").columns("LOGIN_ID", "GROUP_RESOURCE_ID").
                                                where("UserCustomGroupMapping", "LOGIN_ID").equal(loginID).
                                                and("CustomGroup", "GROUP_TYPE").equal(1);
			    tableName="UserCustomGroupMapping";
			    colName = "GROUP_RESOURCE_ID";
			}
			DataObject dataObject = selectQuery.build().getThroughPersistence();
			if (!dataObject.isEmpty())
			{
				mappedList = (ArrayList<Long>) DBUtil.getColumnValues(dataObject.getRows(tableName), colName, mappedList);
			}
		}
		catch(DataAccessException e)
		{
			logger.log(Level.WARNING,"Error while getting user list for RO",e);
			mappedList = new ArrayList<Long>();
		}
		return mappedList;
	}
	
	/**
	 * Batch form of getMappingDetails. Logins with any remote-office mapping keep their branch
	 * office ids, and the rest are looked up in one UserCustomGroupMapping query with the same
	 * GROUP_TYPE filter. Example: for logins [1,2,3], where 1 maps to office 10 and 2 to groups 20
	 * and 21, the result is {1={10}, 2={20,21}} and login 3 is absent. A read failure returns an
	 * empty map, dropping office ids already found.
	 */
	public static Map<Long, Set<Long>> getMultiMappingDetails(List<Long> loginIDs) {
        Map<Long, Set<Long>> loginAndIdMap = new HashMap<Long, Set<Long>>();
        try {
            Map<Long, Set<Long>> loginAndBranchIdMap = getLoginAndBranchIdMap(loginIDs);
            // noRoList starts with every requested login and loses those that have office
            // mappings, leaving only the logins to look up by custom group.
            Set<Long> noRoList = new HashSet<Long>(loginIDs);
            noRoList.removeAll(loginAndBranchIdMap.keySet());
            loginAndIdMap.putAll(loginAndBranchIdMap);
            if (noRoList.size()>0) {
                final DataObject dataObject = EcSelectQuery.from("UserCustomGroupMapping").leftJoin("CustomGroup").on("RESOURCE_ID").
                    equals("UserCustomGroupMapping", "GROUP_RESOURCE_ID").selectFrom("UserCustomGroupMapping").
                    columns("LOGIN_ID", "GROUP_RESOURCE_ID").where("UserCustomGroupMapping", "LOGIN_ID").
                    in(noRoList.toArray()).and("CustomGroup", "GROUP_TYPE").
                    equal(1).build().getThroughPersistence();
                if (!dataObject.isEmpty()) {
                    final Iterator itr = dataObject.getRows("UserCustomGroupMapping");
                    while (itr.hasNext()) {
                        Row userRow = (Row) itr.next();
                        Long loginId = (Long) userRow.get("LOGIN_ID");
                        Long groupResId = (Long) userRow.get("GROUP_RESOURCE_ID");
                        if (!loginAndIdMap.containsKey(loginId)) {
                            loginAndIdMap.put(loginId, new HashSet<Long>());
                        }
                        loginAndIdMap.get(loginId).add(groupResId);
                    }
                }
            }
            return loginAndIdMap;
        } catch (final DataAccessException e) {
            logger.log(Level.WARNING, "Error while getting user list for RO", e);
            return new HashMap<Long, Set<Long>>();
        }
    }
	
	/**
	 * Maps the scope code to a localised label: 0 gives all computers, 1 gives the custom-group
	 * label (a different key when isRAP holds), and any other value, such as 2, gives remote
	 * office. The label is preset to all computers, so a null scopeID, whose unboxing throws,
	 * still returns that label from the catch.
	 */
	public static String getScopeInString(Long scopeID){
    String scopeLevel = "";
		try {
		    //Initial ScopeLevel
			scopeLevel = I18N.getMsg("dc.common.all_computers");
			if( scopeID == 0 ) {
			    scopeLevel = I18N.getMsg("dc.common.all_computers");
			}
			else if(scopeID == 1 ) {
			    // for rap
			    if(CustomerInfoUtil.getInstance().isRAP()){
			        scopeLevel = I18N.getMsg("dc.admin.cg.CG");
			    }else {
			        scopeLevel = I18N.getMsg("dc.admin.addUser.custom_group");
			    }
			}
			else {
			    scopeLevel = I18N.getMsg("dc.admin.addUser.reomte_office");
			}    	    	
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception in getScopeInString for scopeID: "+ scopeID, ex);
		}
		return scopeLevel;
	}
	
    /**
     * Grants Patch_Edition_Role, through mapRoleForUsers, to every account that does not yet hold
     * it.
     */
    public static void mapPatchEditionRoleForExistingUsers() 
    {
        String roleName = "Patch_Edition_Role";
        mapRoleForUsers(roleName);     
    }
   
    /**
     * Takes Patch_Edition_Role from every account through deleteRoleForUsers.
     */
    public static void deletePatchEditionRoleForExistingUsers()
    {
        String roleName = "Patch_Edition_Role";
        deleteRoleForUsers(roleName);
    	
    }
    /**
     * Looks the role up by NAME on every call, then adds one AaaAuthorizedRole row for the
     * account. mapRoleForUsers calls it once per unmapped account, so the role query repeats for
     * each of them. A null account id or role name does nothing. Failures are logged with the
     * exception text only.
     */
    private static void mapRoleToAccount(Long accountId, String roleName)
    {
        try
        {
            if(accountId != null && roleName != null)
            {
                Criteria cri = new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL);
                Row roleIdRow = (SyMUtil.getPersistence().get("AaaRole",cri)).getRow("AaaRole");
                Long roleId = (Long)roleIdRow.get("ROLE_ID");
                DataObject dataObject = new WritableDataObject();
                if(roleId != null)
                {
                    Row accAuthRow = new Row("AaaAuthorizedRole");
                    accAuthRow.set("ACCOUNT_ID", accountId);
                    accAuthRow.set("ROLE_ID", roleId);
                    dataObject.addRow(accAuthRow);
                }
                SyMUtil.getPersistence().add(dataObject);
            }
        }catch(Exception ex)
        {
            logger.log(Level.SEVERE,"Exception while Mapping role: "+roleName +" to account: "+accountId+" :"+ex);
        }
    }
        /**
         * Builds the role-name list in steps. First comes Patch_Edition_Role for a patch edition,
         * or else the remote-access roles that RAPUserHandler adds for the licensed product type.
         * Then every edition role is added, unless the edition is professional. In that case only
         * edition roles whose VERSION passes the filter against the EPR_FEATURE_VERSION parameter
         * are added, and none are added when that parameter is unset. A non-numeric parameter
         * throws NumberFormatException out of the method.
         */
        public static List<String> getEditionAndEnterpriseRoles() throws DataAccessException, Exception{
        List<String> editionandEnterpriseRoles=new ArrayList<String>();
        String addFeatureRolesVer = UserMgmtUtil.getUserMgmtParameter("EPR_FEATURE_VERSION");
        if(CustomerInfoUtil.isPMPOrPatchEdition()){
            editionandEnterpriseRoles.add("Patch_Edition_Role");
        }else if (CustomerInfoUtil.getInstance().isRAP()) {
            String productType = LicenseProvider.getInstance().getProductType();
            RAPUserHandler.getRemoteAccessRolesBasedOnLicense(productType,editionandEnterpriseRoles);
        }
        boolean isProfEdition = LicenseProvider.getInstance().isProfessionalEdition();
        if(!isProfEdition){
            List<String> featureRoleNames = getEnterpriseRoleNames(null);
            editionandEnterpriseRoles.addAll(featureRoleNames);
        }
        else if(addFeatureRolesVer!=null){
            Criteria cri = new Criteria(Column.getColumn("AaaRoleEdition", "VERSION"), Integer.parseInt(addFeatureRolesVer), 4);
            List<String> featureRoleNames = getEnterpriseRoleNames(cri);
            editionandEnterpriseRoles.addAll(featureRoleNames);
        }
        return editionandEnterpriseRoles;
        }
    /**
     * Writes a new user's rows in order: DCLoginExtn with the scope and creator, then the role
     * through setRoleForUser, then the customer mapping, then custom groups, or remote offices
     * only when no groups are given. role_ID is read with get and must be a numeric string; the
     * other keys are optional. A missing currentUserID becomes 0, which
     * addOrUpdateUserInDCLoginExtn treats as no creator.
     */
    protected void addUserInDCCoreTables(final Long loginID, final JSONObject addUserJObj) throws Exception {
		final String roleID = (String) addUserJObj.get("role_ID");
		final String[] cgList = (String[]) addUserJObj.opt("cgList");
		final String[] roList = (String[]) addUserJObj.opt("roList");
		final Object sCustomerIDs = addUserJObj.opt("sCustomerIDs");
		Long creatorUserID = addUserJObj.optLong("currentUserID");
		Long userID = getDCUserID(loginID);
		Integer computerScope = addUserJObj.optInt("scope", 0);

		addOrUpdateUserInDCLoginExtn(loginID, computerScope, creatorUserID);

		setRoleForUser(loginID, Long.parseLong(roleID));

		// sCustomerIDs may arrive as a comma-separated String or as an ArrayList, and each form
		// goes to its own addCustomersToUserMapping overload; any other type fails the cast.
		if( (sCustomerIDs != null) && (!sCustomerIDs.equals("")) ){
			if (sCustomerIDs instanceof String) {
				CustomerInfoUtil.getInstance().addCustomersToUserMapping(userID, (String) sCustomerIDs);
			} else {
				CustomerInfoUtil.getInstance().addCustomersToUserMapping(userID, (ArrayList) sCustomerIDs);
			}
		}
		if ((cgList != null) && cgList.length > 0) {
			setCustomGroupForUser(loginID, cgList);
		} else if ((roList != null) && roList.length > 0) {
			setRemoteOfficeForUser(loginID, roList);
		}
	}
    
    /**
     * Inserts a DCLoginExtn row without checking for an existing one; addOrUpdateUserInDCLoginExtn
     * is the variant that updates in place. Creation and modified times come from two separate
     * clock reads. Failures are logged and rethrown.
     */
    public void addUserInDCLoginExtn(final Long loginID, final Integer computerScope) throws Exception {
        try {
            final DataObject addDO = new WritableDataObject();
            final Row aaaLoginExtn = new Row("DCLoginExtn");
            aaaLoginExtn.set("LOGIN_ID", loginID);
            aaaLoginExtn.set("CREATION_TIME", new Long(System.currentTimeMillis()));
            aaaLoginExtn.set("MODIFIED_TIME", new Long(System.currentTimeMillis()));
            aaaLoginExtn.set("SCOPE", computerScope);
            addDO.addRow(aaaLoginExtn);
            SyMUtil.getPersistence().add(addDO);
        } catch (final Exception ex) {
            logger.log(Level.SEVERE, " Exception while adding customer-user relation in DB ...", ex);
            throw ex;
        }
    }
    
    /**
     * Inserts the login's DCLoginExtn row when none exists. Otherwise it updates SCOPE,
     * MODIFIED_TIME and, when known, MODIFIED_BY_USER_ID, leaving CREATION_TIME and
     * CREATED_BY_USER_ID as they were. A user id of 0 means unknown and becomes null, so no
     * by-user column is written. The id argument itself must not be null, because longValue is
     * called on it first.
     */
    public void addOrUpdateUserInDCLoginExtn(final Long loginID, final Integer computerScope, Long userCreatorOrModifiedID) throws DataAccessException {
        try {
            if(userCreatorOrModifiedID.longValue() == 0L){
                userCreatorOrModifiedID = null;
            }
            final Criteria criteria = new Criteria(Column.getColumn("DCLoginExtn", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            final DataObject dataObject = SyMUtil.getPersistence().get("DCLoginExtn", criteria);
            if (dataObject.isEmpty()) {
                Row row = new Row("DCLoginExtn");
                row.set("LOGIN_ID", loginID);
                row.set("CREATION_TIME", new Long(System.currentTimeMillis()));
                row.set("MODIFIED_TIME", new Long(System.currentTimeMillis()));
                if(userCreatorOrModifiedID != null){
                    row.set("CREATED_BY_USER_ID", userCreatorOrModifiedID);
                    row.set("MODIFIED_BY_USER_ID", userCreatorOrModifiedID);
                }
                row.set("SCOPE", computerScope);
                dataObject.addRow(row);
                SyMUtil.getPersistence().add(dataObject);
            } else {
                Row row = dataObject.getRow("DCLoginExtn");
                row.set("SCOPE", computerScope);
                row.set("MODIFIED_TIME", new Long(System.currentTimeMillis()));
                if(userCreatorOrModifiedID != null){
                    row.set("MODIFIED_BY_USER_ID", userCreatorOrModifiedID);
                }
                dataObject.updateRow(row);
                SyMUtil.getPersistence().update(dataObject);
            }
        } catch (final DataAccessException ex) {
            logger.log(Level.SEVERE, " Exception while adding customer-user relation in DB ...", ex);
            throw ex;
        }
    }
    
    /**
     * Rewrites a user's rows. It writes the extension row, sets the role only when roleChanged is
     * true, and replaces customers when sCustomerIDs is given. It then deletes all group, office
     * and resource mappings and rebuilds them from cgList and roList, applying both when both are
     * given. oldRoleID is read before setRoleForUser runs, so the final check compares the
     * previously stored role with the new one.
     */
    protected void updateUserInDCCoreTables(JSONObject modifyUserJObj) throws Exception {
        final Long loginID = (Long) modifyUserJObj.get("loginID");
        final String roleID = modifyUserJObj.optString("role_ID", null);
        final Long oldRoleID = getRoleIdForUser(loginID);
        final String[] cgList = (String[]) modifyUserJObj.opt("cgList");
        final String[] roList = (String[]) modifyUserJObj.opt("roList");
        final Object sCustomerIDs = modifyUserJObj.opt("sCustomerIDs");
        final Integer computerScope = modifyUserJObj.optInt("scope", 0);
        final Long modifierUserID = modifyUserJObj.optLong("currentUserID");

        addOrUpdateUserInDCLoginExtn(loginID, computerScope, modifierUserID);

        // role_ID is parsed only when roleChanged is the text true, in any case, and it must then
        // be present and numeric.
        if( modifyUserJObj.optString("roleChanged").equalsIgnoreCase("true") ) {
            setRoleForUser(loginID, Long.parseLong(roleID));
        }

        // The old customer mapping is removed before the new one is added, so the given ids
        // replace the mapping rather than extend it.
        if( (sCustomerIDs != null) && (!sCustomerIDs.equals("")) ){
            Long userID = getDCUserID(loginID);
            CustomerInfoUtil.getInstance().removeUserFromCustomerMapping(userID);
            if(sCustomerIDs instanceof String){
                CustomerInfoUtil.getInstance().addCustomersToUserMapping(userID, (String)sCustomerIDs);
            }
            else{
                CustomerInfoUtil.getInstance().addCustomersToUserMapping(userID, (ArrayList)sCustomerIDs);
            }
        }

        // Deleting first makes the lists given here replace the old mappings. When cgList and
        // roList are both empty, the user is left with no group or office mappings.
        deleteUserCGAndResourceMapping(loginID);

        if( (cgList != null) && (cgList.length != 0) ) {
            setCustomGroupForUser(loginID, cgList);
        }

        if( (roList != null) && (roList.length != 0) ) {
            setRemoteOfficeForUser(loginID, roList);
        }

        // A real role change clears the login's HomePageSummaryDisplayOrder rows. An unchanged or
        // absent role_ID leaves them.
        if( (roleID!= null) && ((oldRoleID.longValue()) != (Long.parseLong(roleID)))) {
            final Criteria deleteDisplayOrderCri = new Criteria(new Column("HomePageSummaryDisplayOrder", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
            SyMUtil.getPersistence().delete(deleteDisplayOrderCri);

        }
    }
    
    /**
     * Fills a UserEvent for a new user and hands it to the added-user listeners. scopeList must be
     * a JSON array of numeric strings; when it is missing or malformed, the error is logged and
     * the event goes out without a scope list. Under isMSP, sCustomerIDs is read with get and must
     * be present: "4,9" becomes [4, 9], and an empty string gives an empty list.
     */
    protected static void handleUserAddedListeners(final Long loginID, final JSONObject addUserJObj) throws Exception {
		final String userName = (String) addUserJObj.get("userName");
		final String roleID = (String) addUserJObj.get("role_ID");
		Integer computerScope = addUserJObj.optInt("scope", 0);

		final UserEvent userEvent = new UserEvent();
		try{
		JSONArray scopeListStr= (JSONArray) addUserJObj.get("scopeList");
		ArrayList<Long> scopeList= new ArrayList<Long>();
		for(int i=0; i< scopeListStr.length(); i++){
			String scopeStr = scopeListStr.getString(i);
			Long scope = Long.parseLong(scopeStr);
			scopeList.add(scope);
		}
		userEvent.scopeList= (List<Long>)scopeList;
		} catch (Exception exp) {
		logger.log(Level.SEVERE, exp.getMessage());
	}

		userEvent.userID = DMUserHandler.getUserID(loginID);
		userEvent.loginID = loginID;
		userEvent.userName = userName;
		userEvent.isAdminUser = DCCoreUserHandler.isDefaultAdministratorRole(roleID);
		userEvent.isUserRoleChanged = false;
		userEvent.scope = computerScope;
		if (CustomerInfoUtil.getInstance().isMSP()) {
			List<Long> custList = new ArrayList<Long>();
			if ((addUserJObj.get("sCustomerIDs") != null) && (!addUserJObj.getString("sCustomerIDs").equals(""))) {
				String[] custArray = addUserJObj.getString("sCustomerIDs").split(",");
				for (String custId : custArray) {
					custList.add(Long.parseLong(custId));
				}
			}
			userEvent.managedCustomers = custList;
		}
		UserListenerHandler.getInstance().invokeUsedAddedListeners(userEvent);
	}
    
	/**
	 * Builds the modified-user event from the request and the stored state. The role stored at
	 * call time counts as the old role, and isUserRoleChanged is true only when role_ID is given
	 * and differs from it. The new scope list is cgList, or else roList, parsed to longs. Under
	 * isMSP, sCustomerIDs must be present, and an empty string falls back to the customers now
	 * mapped to the login.
	 */
	protected static void handleUserModifiedListeners(JSONObject modifyUserJObj) throws Exception {
		Long loginID = (Long) modifyUserJObj.get("loginID");

		Long oldUserID = getDCUserID(loginID);
		final Long oldRoleID = getRoleIdForUser(loginID);

		String[] oldMappedArray = (String[]) modifyUserJObj.opt("oldMappedList");
		ArrayList<String> oldMappedList = new ArrayList<String>();
		if ((oldMappedArray != null) && (oldMappedArray.length > 0)) {
			oldMappedList = new ArrayList<String>(Arrays.asList(oldMappedArray));
		}
		ArrayList<String> newList = new ArrayList<String>();
		final String[] cgList = (String[]) modifyUserJObj.opt("cgList");
		final String[] roList = (String[]) modifyUserJObj.opt("roList");
		if ((cgList != null) && (cgList.length > 0)) {
			newList = new ArrayList<String>(Arrays.asList(cgList));
		} else if ((roList != null) && (roList.length > 0)) {
			newList = new ArrayList<String>(Arrays.asList(roList));
		}

		final String userName = (String) modifyUserJObj.get("userName");
		final String roleID = modifyUserJObj.optString("role_ID", null);
		Integer computerScope = modifyUserJObj.optInt("scope", 0);

		UserEvent userEvent = new UserEvent();
		getDCUserID(loginID);
		userEvent.loginID = loginID;
		userEvent.isPreviouslyManagingAllComputers = modifyUserJObj.optBoolean("isPreviouslyManagingAllComputers", false);
		userEvent.userID = oldUserID;
		userEvent.isUserRoleChanged = (roleID == null ? Boolean.FALSE :((oldRoleID.longValue()) != (Long.parseLong(roleID)) ? Boolean.TRUE : Boolean.FALSE));
		userEvent.userName = userName;
		userEvent.scope = computerScope;
		// When no new role is sent, the stored role decides isAdminUser.
		userEvent.isAdminUser = DCCoreUserHandler.isDefaultAdministratorRole(roleID == null ? String.valueOf(oldRoleID) : roleID);
		// Scope counts as changed when the two id lists differ as sets. Old [1,2] and new [2,1]
		// contain each other and give false; old [1,2] and new [1] give true.
		userEvent.isUserScopeChanged = oldMappedList.containsAll(newList) ? (newList.containsAll(oldMappedList) ? Boolean.FALSE : Boolean.TRUE) : Boolean.TRUE;

		ArrayList<Long> scopeList= new ArrayList<Long>();
		for(String scopeStr : newList){
			Long scope = Long.parseLong(scopeStr);
			scopeList.add(scope);
		}
		userEvent.scopeList= (List<Long>)scopeList;

		if (CustomerInfoUtil.getInstance().isMSP()) {
			List<Long> custList = new ArrayList<Long>();
			if ((modifyUserJObj.get("sCustomerIDs") != null) && (!modifyUserJObj.getString("sCustomerIDs").equals(""))) {
				String[] custArray = modifyUserJObj.getString("sCustomerIDs").split(",");
				for (String custId : custArray) {
					custList.add(Long.parseLong(custId));
				}
			} else {
				custList = getCustomerIdsForLoginID(userEvent.loginID);
			}
			userEvent.managedCustomers = custList;
		}

		UserListenerHandler.getInstance().invokeuserModifiedListeners(userEvent);
	}
    
    /**
     * Same lookup as getCustomerIdsForLoginID, with each id turned into its decimal string. A
     * failure during the lookup leaves the result empty.
     */
    public static ArrayList<String> getCustomerMappingDetailsInString(Long loginID){
        ArrayList<String> customerIdsList = new ArrayList<String>();
        try{
            ArrayList<Long> customerIdsListForUser = new ArrayList<>();
            Long userId = DCCoreUserHandler.getDCUserID(loginID);		
		List<HashMap> customerList = CustomerInfoUtil.getInstance().getCusIdsForUserIdScope(userId, 0);
		for(int i=0; i< customerList.size(); i++){
			customerIdsListForUser.add((Long)customerList.get(i).get("CUSTOMER_ID"));
		}
                for (Long customerId : customerIdsListForUser) {
                    customerIdsList.add(customerId+"");
                }
            }catch(Exception e){
                logger.log(Level.SEVERE,"Exception while getting the customers mapped with user:",e);
            }
        return customerIdsList;
    }

    /**
     * Resolves the login to its user id, then collects CUSTOMER_ID from each map that
     * getCusIdsForUserIdScope returns for that user with scope argument 0. Failures are logged and
     * the ids read so far are returned.
     */
    public static ArrayList<Long> getCustomerIdsForLoginID(Long loginID){
        ArrayList<Long> customerIdsListForUser = new ArrayList<>();
        try{
            Long userId = DCCoreUserHandler.getDCUserID(loginID);		
		List<HashMap> customerList = CustomerInfoUtil.getInstance().getCusIdsForUserIdScope(userId, 0);
		for(int i=0; i< customerList.size(); i++){
			customerIdsListForUser.add((Long)customerList.get(i).get("CUSTOMER_ID"));
		}
                
            }catch(Exception e){
                logger.log(Level.SEVERE,"Exception while getting the customers mapped with user:",e);
            }
        return customerIdsListForUser;
    }
    
    /**
     * Takes every detail as an argument instead of reading it, then notifies the deleted-user
     * listeners. isAdminUser is decided from the role id passed in.
     */
    protected static void handleUserDeletedListeners(Long loginID, Long userID, Long roleID, HashMap userContactInfo, List customersForUser, List<Long> apiKeyIds) throws Exception {
		UserEvent userEvent = new UserEvent();
		userEvent.loginID = loginID;
		userEvent.userID = userID;
		userEvent.isAdminUser = DCCoreUserHandler.isDefaultAdministratorRole(roleID);
		userEvent.userContactInfo = userContactInfo;
		userEvent.managedCustomers = customersForUser;
		userEvent.apiKeyIds = apiKeyIds;
		UserListenerHandler.getInstance().invokeuserDeletedListeners(userEvent);
	}
    
    /**
     * Admin-deletion event: isAdminUser is always true here, and the user id is resolved from the
     * login through DMUserHandler at call time.
     */
    protected static void handleAdminUserDeletedListeners(Long loginID, HashMap userContactInfo) throws Exception {
    	UserEvent userEvent = new UserEvent();
    	userEvent.userID = DMUserHandler.getUserID(loginID);
    	userEvent.loginID=loginID;
    	userEvent.isAdminUser = true;
    	userEvent.userContactInfo = userContactInfo;
        UserListenerHandler.getInstance().invokeAdminUserDeletedListeners(userEvent);
    }
     
    /**
     * Adds an AaaUserStatus STATUS of ACTIVE to the caller's criteria, or uses that alone when the
     * criteria is null, and reports whether any login row matches. Because of the inner join, a
     * login with no status row never counts. Failures give false.
     */
    public static boolean isUserAvailable(Criteria criteria){
        SelectQuery userDetailsSelect = new SelectQueryImpl(Table.getTable("AaaLogin"));
        Join userStatusJoin = new Join("AaaLogin", "AaaUserStatus",
                    new String[] { "USER_ID" }, new String[] { "USER_ID" },
                    Join.INNER_JOIN);
        userDetailsSelect.addJoin(userStatusJoin);
        Criteria activeCriteria = new Criteria(
                    Column.getColumn("AaaUserStatus", "STATUS"), "ACTIVE",
                    QueryConstants.EQUAL, Boolean.FALSE);
        criteria = criteria != null ? criteria.and(activeCriteria) : activeCriteria;
        userDetailsSelect.setCriteria(criteria);
        userDetailsSelect.addSelectColumn(Column.getColumn(null, "*"));
        try {
            DataObject userDetailsDo = SyMUtil.getPersistence().get(
                        userDetailsSelect);
            return ((userDetailsDo != null) && !userDetailsDo.isEmpty());
        }
            catch (Exception e) {
            logger.log(Level.SEVERE,"Exception in isUserAvailable : "+e);
            return Boolean.FALSE;
        }
    }
        
    /**
     * Delegates to getUsersForResourceID with false, the flag value that asks for user ids.
     */
    public static List getUserIDsForResourceID(Long resourceID,List aaaRoleNameList){
        return getUsersForResourceID(resourceID, aaaRoleNameList, false);
    }

    /**
     * Delegates to getUsersForResourceID with true, the flag value that asks for login ids.
     */
    public static List getLoginIDsForResourceID(Long resourceID,List aaaRoleNameList){
        return getUsersForResourceID(resourceID, aaaRoleNameList, true);
    }
	
	/**
	 * Finds the branch offices that hold any of the resources and returns one Hashtable per office
	 * row, with REMOTE_OFF_ID and REMOTE_OFF_NAME. When nothing matches, or the read fails, the
	 * result is null rather than an empty list.
	 */
	public static List getBranchOfficeDetailsForResourceList(ArrayList resourceList)	{
		List roList = null;
		try {
			SelectQuery roQuery = new SelectQueryImpl( Table.getTable("BranchOfficeDetails"));
			roQuery.addJoin(new Join("BranchOfficeDetails", "BranchMemberResourceRel", new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"},Join.INNER_JOIN));
			Criteria resourceCriteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN);
			roQuery.setCriteria(resourceCriteria);
			roQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "*"));
			DataObject dobj = SyMUtil.getPersistence().get(roQuery);
			if(!dobj.isEmpty()) {
				roList = new ArrayList();
				Iterator iterator = dobj.getRows("BranchOfficeDetails");	
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Hashtable roHash = new Hashtable();
					roHash.put("REMOTE_OFF_ID",row.get("BRANCH_OFFICE_ID"));
			        roHash.put("REMOTE_OFF_NAME",row.get("BRANCH_OFFICE_NAME"));
			        roList.add(roHash);
			   }
			}
		}
		catch( Exception e ) {
			logger.log( Level.WARNING, "Error in getting the RO list of resource IDs", e );
		}
		return roList;
	}
	
	/**
	 * The left join with AaaLogin.USER_ID equal to null keeps users that have no login row left.
	 * The inner join keeps only users with a status row, and three fixed FIRST_NAME values are
	 * excluded. Unlike many lookups here, failures are rethrown after logging.
	 */
	public static ArrayList<Long> getDeletedUsersID() throws Exception
	{
		ArrayList<Long> deletedUsersID = new ArrayList<Long>();
		ArrayList<String> excludeNameList = new ArrayList<String>();
	    excludeNameList.add("DC-SYSTEM-USER");
	    excludeNameList.add("SDP-SYSTEM-USER");
	    excludeNameList.add("dummy");
		 try
		 {
			 SelectQuery selectQuery= new SelectQueryImpl(Table.getTable("AaaUser"));
			 selectQuery.addJoin(new Join("AaaUser","AaaLogin",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.LEFT_JOIN));
			 selectQuery.addJoin(new Join("AaaUser","AaaUserStatus",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN));
		       		 
		 
		 
			 Criteria deletedCriteria = new Criteria(Column.getColumn("AaaLogin","USER_ID"),null,QueryConstants.EQUAL);
			selectQuery.setCriteria(deletedCriteria.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), excludeNameList.toArray(), QueryConstants.NOT_IN)));
			selectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
		 
			 
			 DataObject dobj = SyMUtil.getPersistence().get(selectQuery);
				if(!dobj.isEmpty()) {
					Iterator iterator = dobj.getRows("AaaUser");	
					while(iterator.hasNext()) {
						Row row = (Row) iterator.next();
						deletedUsersID.add((Long)row.get("USER_ID"));
						
				   }
				}

		 }
		 catch( Exception e )
		 {
			 logger.log( Level.WARNING, "Error in getting the RO list of resource IDs", e );
			 throw e;
		 }
		 return deletedUsersID;
	}

	/**
	 * Lists offices whose HAS_MASTERAGENT is true. A login that manages all computers sees them
	 * all. Any other login sees only offices in its UserRemoteOfficeMapping, reached through the
	 * member table, so for that login an office with no members cannot match. Returns null on no
	 * match or on failure.
	 */
	public static List getBranchOfficesWithDSForTech(Long loginID) throws Exception {
		List roList = null;
        try {
			SelectQuery sq = new SelectQueryImpl( Table.getTable("BranchOfficeDetails"));
			sq.addJoin(new Join("BranchOfficeDetails", "BranchMemberResourceRel",new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
			Criteria crit = new Criteria(Column.getColumn("BranchOfficeDetails", "HAS_MASTERAGENT"), Boolean.TRUE, QueryConstants.EQUAL);
			//restrict to the user's mapped offices unless all computers are managed
			if(!isUserManagingAllComputers(loginID)){
				sq.addJoin(new Join("BranchMemberResourceRel", "UserRemoteOfficeMapping", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
				Criteria loginCrit = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL);
				crit = crit.and(loginCrit);
			}
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "*"));

			DataObject dobj = SyMUtil.getPersistence().get(sq);
			if( !dobj.isEmpty() ) {
				roList = new ArrayList();
				Iterator iterator = dobj.getRows("BranchOfficeDetails");	
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Hashtable roHash = new Hashtable();
					roHash.put("REMOTE_OFF_ID",row.get("BRANCH_OFFICE_ID"));
			        roHash.put("REMOTE_OFF_NAME",row.get("BRANCH_OFFICE_NAME"));
			        roList.add(roHash);
			    }
			}
		}
		catch( Exception e ) {
			logger.log( Level.WARNING, "Error in getting the RO list for user!", e );
		}
		return roList;
	}
	/**
	 * The inner join keeps only offices with at least one member resource. The member must also be
	 * among getMappingResources for the login only when the login does not manage all computers
	 * and is mapped to custom groups. Other logins get the HAS_MASTERAGENT filter alone. Returns
	 * null on no match or on failure.
	 */
	public static List getBranchOfficesWithDSForCGTech(Long loginID) throws Exception {
		List roList = null;
        try {
			SelectQuery sq = new SelectQueryImpl( Table.getTable("BranchOfficeDetails"));
			sq.addJoin(new Join("BranchOfficeDetails", "BranchMemberResourceRel",new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
			Criteria crit = new Criteria(Column.getColumn("BranchOfficeDetails", "HAS_MASTERAGENT"), Boolean.TRUE, QueryConstants.EQUAL);
			//restrict to the user's mapped resources unless all computers are managed
			if(!isUserManagingAllComputers(loginID)){
				if(isUserMappedWithCustomGroup(loginID)){
				ArrayList resourceList = getMappingResources(loginID);
				crit = crit.and(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), resourceList.toArray(), QueryConstants.IN);
				}
			}
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn("BranchOfficeDetails", "*"));
			DataObject dobj = SyMUtil.getPersistence().get(sq);
			if( !dobj.isEmpty() ) {
				roList = new ArrayList();
				Iterator iterator = dobj.getRows("BranchOfficeDetails");	
				while(iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Hashtable roHash = new Hashtable();
					roHash.put("REMOTE_OFF_ID",row.get("BRANCH_OFFICE_ID"));
			        roHash.put("REMOTE_OFF_NAME",row.get("BRANCH_OFFICE_NAME"));
			        roList.add(roHash);
			    }
			}
		}
		catch( Exception e ) {
			logger.log( Level.WARNING, "Error in getting the RO list for CG tech!", e );
		}
		return roList;
	}
	
	
	
	/**
	 * Collects the user ids of active logins that hold the named user-management role and are
	 * mapped to any customer that getCustomers returns.
	 */
	public static ArrayList<Long> getAllUserIdsInRoleForLoggedInUserManagedCustomers(String roleName){
            
            SelectQuery selectQuery = new SelectQueryImpl(new Table("AaaLogin"));
            final Join userLoginJoin = new Join("AaaLogin", "UsersRoleMapping", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN);
            final Join rolesJoin = new Join("UsersRoleMapping", "UMRole", new String[] { "UM_ROLE_ID" }, new String[] { "UM_ROLE_ID" }, Join.INNER_JOIN);
            final Join loginUserCustomerJoin = new Join("AaaLogin", "LoginUserCustomerMapping", new String[] { "USER_ID" }, new String[] { "DC_USER_ID" }, Join.INNER_JOIN);

            selectQuery.addJoin(userLoginJoin);
            selectQuery.addJoin(rolesJoin);
            selectQuery.addJoin(loginUserCustomerJoin);

            selectQuery = ApiFactoryProvider.getAuthUtilAccessAPI().getActiveUsersCriteria(selectQuery);
            final Criteria CustomerIdListCriteria = new Criteria(Column.getColumn("LoginUserCustomerMapping", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomers(), QueryConstants.IN);
            final Criteria roleCriteria = new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"), roleName, QueryConstants.EQUAL);
            final Criteria CustomerIdListRoleCriteria = CustomerIdListCriteria.and(roleCriteria);
            // getActiveUsersCriteria may have set criteria on the query. Reading it back and
            // and-ing it in keeps that filter, since setCriteria below replaces whatever was
            // there.
            final Criteria activeUsersCriteria = selectQuery.getCriteria();
            Criteria criteria = CustomerIdListRoleCriteria;
            if (activeUsersCriteria != null) {
            criteria = criteria.and(activeUsersCriteria);
            }
            selectQuery.setCriteria(criteria);
            
            selectQuery.addSelectColumn(new Column("AaaLogin", "*"));
            
            ArrayList<Long> userList = new ArrayList<Long>();
            try{
                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                Iterator loginRows = dataObject.getRows("AaaLogin");                
                while(loginRows.hasNext()){                    
                    Row loginrow = (Row)loginRows.next();
                    userList.add((Long)loginrow.get("USER_ID"));
                }                                
            }catch( Exception ex ){
                logger.log(Level.WARNING, "getAllUserIdsInRoleForLoggedInUserManagedCustomers : ",ex);
            }
                        
        return userList;
}
	public static boolean isBranchOfficeApplicableForUser(Long loginId, Long branchOfficeId){
		final String methodName = "isBranchOfficeApplicableForUser"; // No I18N
		boolean branchOfficeApplicable = false;
		try {

			if (isUserInRole(loginId, "All_Managed_Computer")) {
				branchOfficeApplicable = true;	
			} else if(isUserMappedWithRO(loginId)) {
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserRemoteOfficeMapping"));
				selectQuery.addSelectColumn(Column.getColumn("UserRemoteOfficeMapping", "*"));
				Criteria boCriteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "BRANCH_OFFICE_ID"),branchOfficeId, QueryConstants.EQUAL);
				Criteria loginIdCriteria = new Criteria(Column.getColumn("UserRemoteOfficeMapping", "LOGIN_ID"),loginId, QueryConstants.EQUAL);
				selectQuery.setCriteria(boCriteria.and(loginIdCriteria));
				final DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
				if(dataObject!= null && !dataObject.isEmpty()){
					Row userRemOffcMappingRow = dataObject.getRow("UserRemoteOfficeMapping"); 
					if(userRemOffcMappingRow!= null){
						branchOfficeApplicable = true;	
					}
				}
			}
		}
		catch( Exception exp ) {
        	logger.log( Level.SEVERE,"Exception occurred in Class :: DCCoreUserHandler. Method :: "+methodName+".  Exception is "+ exp.getMessage());
        }
		return branchOfficeApplicable;
	}
	

    /** Logins with their users and accounts (AaaLogin joined to AaaUser and AaaAccount), all columns; the caller sets the criteria. */
    public static SelectQuery getLoginUserDetailsQuery() {
        // Inner joins drop logins that lack a user or an account row; getLoginDO adds its own
        // joins and criteria on top of this query.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
        selectQuery.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        selectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
        selectQuery.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        return selectQuery;
    }

    /** Logins with their accounts (AaaLogin joined to AaaAccount), all columns; the caller sets the criteria. */
    public static SelectQuery getLoginAccountQuery() {
        // Inner join: a login without an account row is left out.
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
        selectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        selectQuery.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        return selectQuery;
    }

    /** Grants the named role to every account that does not hold it yet. */
    public static void mapRoleForUsers(String roleName) {
        try {
            Row roleRow = SyMUtil.getPersistence().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL)).getRow("AaaRole");
            if (roleRow == null) {
                logger.log(Level.WARNING, "No role named {0} to map to the users", roleName);
                return;
            }
            Long roleId = (Long) roleRow.get("ROLE_ID");
            // Reads every account and every existing grant of the role once, then adds rows only
            // for the accounts not yet granted, so a second run adds nothing. Each grant goes
            // through mapRoleToAccount as one add per account.
            DataObject accountDO = SyMUtil.getPersistence().get("AaaAccount", (Criteria) null);
            DataObject mappedDO = SyMUtil.getPersistence().get("AaaAuthorizedRole", new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL));
            List mappedAccounts = DBUtil.getColumnValuesAsList(mappedDO.getRows("AaaAuthorizedRole"), "ACCOUNT_ID");
            Iterator accounts = accountDO.getRows("AaaAccount");
            while (accounts.hasNext()) {
                Long accountId = (Long) ((Row) accounts.next()).get("ACCOUNT_ID");
                if (!mappedAccounts.contains(accountId)) {
                    mapRoleToAccount(accountId, roleName);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while mapping the role " + roleName + " to the users", ex);
        }
    }

    /** Takes the named role from every account that holds it. */
    public static void deleteRoleForUsers(String roleName) {
        try {
            Row roleRow = SyMUtil.getPersistence().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL)).getRow("AaaRole");
            if (roleRow != null) {
                // Deletes by ROLE_ID alone, so the role leaves every account in one delete call.
                // An unknown role name deletes nothing.
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleRow.get("ROLE_ID"), QueryConstants.EQUAL));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while removing the role " + roleName + " from the users", ex);
        }
    }

    /** The names of the roles of the product's editions (AaaRoleEdition) under the criteria; all of them for a null criteria. */
    public static List<String> getEnterpriseRoleNames(Criteria criteria) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaRole"));
        selectQuery.addJoin(new Join("AaaRole", "AaaRoleEdition", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("AaaRole", "*"));
        selectQuery.setCriteria(criteria);
        DataObject roleDO = SyMUtil.getPersistence().get(selectQuery);
        List<String> roleNames = new ArrayList<String>();
        // Names follow the order of the rows in the returned object; no sort is applied.
        Iterator rows = roleDO.getRows("AaaRole");
        while (rows.hasNext()) {
            roleNames.add((String) ((Row) rows.next()).get("NAME"));
        }
        return roleNames;
    }

    /**
     * Gives the login the user-management role: its UsersRoleMapping, and in its account the roles
     * of the role's modules (UMRoleModuleRelation, UMModule) in place of those of any other module.
     * Roles that no module grants stay.
     */
    public static void setRoleForUser(Long loginID, long umRoleID) throws Exception {
        // Step one adds the login's UsersRoleMapping row, or repoints the existing one at the new
        // role, and saves it before any account grant changes.
        DataObject mappingDO = SyMUtil.getPersistence().get("UsersRoleMapping", new Criteria(Column.getColumn("UsersRoleMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
        Row mappingRow = mappingDO.getRow("UsersRoleMapping");
        if (mappingRow == null) {
            mappingRow = new Row("UsersRoleMapping");
            mappingRow.set("LOGIN_ID", loginID);
            mappingRow.set("UM_ROLE_ID", umRoleID);
            mappingDO.addRow(mappingRow);
        } else {
            mappingRow.set("UM_ROLE_ID", umRoleID);
            mappingDO.updateRow(mappingRow);
        }
        SyMUtil.getPersistence().update(mappingDO);

        DataObject accountDO = SyMUtil.getPersistence().get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
        Row accountRow = accountDO.getRow("AaaAccount");
        // Without an AaaAccount row there is nothing to grant roles to, so the method stops after
        // the mapping.
        if (accountRow == null) {
            logger.log(Level.WARNING, "No account for login {0}; only its role mapping is set", loginID);
            return;
        }
        Long accountId = (Long) accountRow.get("ACCOUNT_ID");
        // allModuleRoles holds every ROLE_ID that any module grants, and newRoles holds those of
        // the modules linked to the new role. Removing every module-granted role before adding
        // newRoles turns a role change into a replace. Moving from a role with modules A and B to
        // one with B and C leaves the account with B's and C's roles, while roles outside every
        // module survive.
        DataObject moduleDO = SyMUtil.getPersistence().get("UMModule", (Criteria) null);
        List allModuleRoles = DBUtil.getColumnValuesAsList(moduleDO.getRows("UMModule"), "ROLE_ID");
        SelectQuery roleQuery = new SelectQueryImpl(Table.getTable("UMModule"));
        roleQuery.addJoin(new Join("UMModule", "UMRoleModuleRelation", new String[]{"UM_MODULE_ID"}, new String[]{"UM_MODULE_ID"}, Join.INNER_JOIN));
        roleQuery.addSelectColumn(Column.getColumn("UMModule", "*"));
        roleQuery.setCriteria(new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_ROLE_ID"), umRoleID, QueryConstants.EQUAL));
        List newRoles = DBUtil.getColumnValuesAsList(SyMUtil.getPersistence().get(roleQuery).getRows("UMModule"), "ROLE_ID");
        // Skips the delete when no module grants any role, so no IN criteria is built over an
        // empty list.
        if (!allModuleRoles.isEmpty()) {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), allModuleRoles.toArray(), QueryConstants.IN)));
        }
        DataObject authDO = new WritableDataObject();
        // The HashSet drops a role id that two of the new role's modules both grant, so each role
        // is added once.
        for (Object roleId : new HashSet(newRoles)) {
            Row authRow = new Row("AaaAuthorizedRole");
            authRow.set("ACCOUNT_ID", accountId);
            authRow.set("ROLE_ID", roleId);
            authDO.addRow(authRow);
        }
        // Adds nothing when the new role has no modules, leaving the account with only its
        // non-module roles.
        if (!authDO.isEmpty()) {
            SyMUtil.getPersistence().add(authDO);
        }
    }

    /** Stores one setting (a UserSettings column) of the user, adding the user's settings row when there is none. */
    public static void updateUserSettings(Long userID, String settingName, String value) {
        try {
            // settingName is used directly as the UserSettings column name, so it must name a real
            // column. The row is looked up by USER_ACCOUNT_ID using the given user id. Failures
            // are logged, not thrown.
            DataObject settingsDO = SyMUtil.getPersistence().get("UserSettings", new Criteria(Column.getColumn("UserSettings", "USER_ACCOUNT_ID"), userID, QueryConstants.EQUAL));
            Row settingsRow = settingsDO.getRow("UserSettings");
            if (settingsRow == null) {
                settingsRow = new Row("UserSettings");
                settingsRow.set("USER_ACCOUNT_ID", userID);
                settingsRow.set(settingName, value);
                settingsDO.addRow(settingsRow);
            } else {
                settingsRow.set(settingName, value);
                settingsDO.updateRow(settingsRow);
            }
            SyMUtil.getPersistence().update(settingsDO);
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while saving the setting " + settingName + " of user " + userID, ex);
        }
    }

    /** The id (as text) of the user-management role of the name; null when there is no such role. */
    public static String getRoleID(String roleName) throws DataAccessException {
        DataObject roleDO = SyMUtil.getPersistence().get("UMRole", new Criteria(Column.getColumn("UMRole", "UM_ROLE_NAME"), roleName, QueryConstants.EQUAL, false));
        // Returns the first matching UM_ROLE_ID as text; an id of 3, for example, becomes "3".
        return roleDO.isEmpty() ? null : String.valueOf(roleDO.getFirstValue("UMRole", "UM_ROLE_ID"));
    }

    /** The ids of the roles (AaaRole) that the modules of the user-management role grant. */
    public static List<Long> getRoleList(String umRoleID) throws DataAccessException {
        SelectQuery roleQuery = new SelectQueryImpl(Table.getTable("UMModule"));
        roleQuery.addJoin(new Join("UMModule", "UMRoleModuleRelation", new String[]{"UM_MODULE_ID"}, new String[]{"UM_MODULE_ID"}, Join.INNER_JOIN));
        roleQuery.addSelectColumn(Column.getColumn("UMModule", "*"));
        // umRoleID must be numeric text, or Long.valueOf throws NumberFormatException. The HashSet
        // removes duplicates when modules share a role, so the order of the result is not defined.
        roleQuery.setCriteria(new Criteria(Column.getColumn("UMRoleModuleRelation", "UM_ROLE_ID"), Long.valueOf(umRoleID), QueryConstants.EQUAL));
        return new ArrayList<Long>(new HashSet<Long>(DBUtil.getColumnValuesAsList(SyMUtil.getPersistence().get(roleQuery).getRows("UMModule"), "ROLE_ID")));
    }

    /**
     * The customers (ids parted by commas) a user of the role manages: every customer for the
     * Administrator role, else the customers given.
     */
    public static String getCustomerIdListForRole(String umRoleID, String customerIDs) {
        // Example: for the Administrator role with customers 3 and 7, the result is "3,7" whatever
        // customerIDs held. For any other role, customerIDs comes back unchanged, null included.
        if (!isDefaultAdministratorRole(umRoleID)) {
            return customerIDs;
        }
        StringBuilder allCustomers = new StringBuilder();
        for (Long customerID : CustomerInfoUtil.getInstance().getCustomers()) {
            if (allCustomers.length() > 0) {
                allCustomers.append(',');
            }
            allCustomers.append(customerID);
        }
        return allCustomers.toString();
    }

    /** Whether an active login of the name (in the domain; "-" local when none is given) exists. */
    public static boolean isUserAccountAvailable(String userName, String domainName) {
        // Only a Java null domain becomes the dash. Unlike getLoginDO(String, String), the text
        // null is searched as given.
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName == null ? "-" : domainName, QueryConstants.EQUAL, false));
        return isUserAvailable(criteria);
    }

    /** Whether more than one login holds the administrators' Common_Write role, so one of them may go. */
    public static boolean isOtherAdministratorAvailable() {
        return getLoginIDsForAAARoleName("Common_Write").size() > 1;
    }

    /** The ids of the roles of the product's editions (AaaRoleEdition) under the criteria; all of them for a null criteria. */
    public static List<Long> getEnterpriseRoleIds(Criteria criteria) throws DataAccessException {
        DataObject editionDO = SyMUtil.getPersistence().get("AaaRoleEdition", criteria);
        // Reads AaaRoleEdition alone, without touching AaaRole, and takes ROLE_ID from each row,
        // so a role listed under several editions appears once per row.
        return DBUtil.getColumnValuesAsList(editionDO.getRows("AaaRoleEdition"), "ROLE_ID");
    }

    /** Grants every role of the product's editions to every account. */
    public static void mapEnterpriseRoleForExistingUsers() {
        try {
            // Failures for one role are caught inside mapRoleForUsers, so the loop goes on to the
            // next. Each role costs its own full pass over the accounts.
            for (String roleName : getEnterpriseRoleNames(null)) {
                mapRoleForUsers(roleName);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while mapping the enterprise roles to the users", ex);
        }
    }

    /** Takes every role of the product's editions from every account. */
    public static void deleteEnterpriseRoleForExistingUsers() {
        try {
            // Collects the edition role ids with no filter and deletes all their grants in one
            // call through the list overload.
            deleteEnterpriseRoleForExistingUsers(getEnterpriseRoleIds(null));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while removing the enterprise roles from the users", ex);
        }
    }

    /** Takes the roles (AaaRole ids) from every account. */
    public static void deleteEnterpriseRoleForExistingUsers(List<Long> roleIds) throws DataAccessException {
        // A null or empty list deletes nothing, which also keeps the IN criteria from being built
        // over an empty array.
        if (roleIds != null && !roleIds.isEmpty()) {
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleIds.toArray(), QueryConstants.IN));
        }
    }

    /** The summary group of the role (RoleSummaryGroupMapping.SUMMARYGROUP_ID); null when the role has none. */
    public static Object getSummaryGroupID(String umRoleID) throws Exception {
        // umRoleID must be numeric text; otherwise Long.valueOf throws and the exception leaves
        // the method. When the role has several mapping rows, the first row's value is returned.
        DataObject mapping = SyMUtil.getPersistence().get("RoleSummaryGroupMapping", new Criteria(Column.getColumn("RoleSummaryGroupMapping", "UM_ROLE_ID"), Long.valueOf(umRoleID), 0));
        return mapping.isEmpty() ? null : mapping.getFirstValue("RoleSummaryGroupMapping", "SUMMARYGROUP_ID");
    }
}
