/*
 * Supplies the choices for a user-management filter with one group, "userRole" (shown as "Role").
 * fetchValuesForFilter wraps the result of fetchUserRoleList in that group. fetchUserRoleList
 * reads role id/name pairs through the persistence layer. Both methods log failures and return
 * what they have built, so callers get an empty or partial filter instead of an exception.
 */
package com.me.dc.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.v1.model.DCLiteFilter;
import com.me.dc.common.api.v1.model.DCLiteFilterGroup;
import com.me.dc.common.api.v1.model.DCLiteFilterValue;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

public class UserMgmtLiteFilterFetchValueImpl implements DCLiteFilterFetchValue
{
    private static String sourceClass = UserMgmtLiteFilterFetchValueImpl.class.getName();
    private static Logger logger = Logger.getLogger(sourceClass);
    /**
     * Key of the single filter group, used as the group's identifier in the returned filter.
     */
    public static final String USER_ROLE = "userRole";

    @Override
    public DCLiteFilter fetchValuesForFilter(String filterName, DCUser dcUser, MultivaluedMap paramMap)
    {
        // Created before the try so that even after a failure the caller gets a filter carrying
        // the requested name, possibly without groups.
        DCLiteFilter dcLiteFilter = new DCLiteFilter(filterName);
        try
        {
            List<DCLiteFilterGroup> filterGroupList = new ArrayList<DCLiteFilterGroup>();

            List<DCLiteFilterValue> userRoleVal= fetchUserRoleList(dcUser);
            DCLiteFilterGroup roleGroup = new DCLiteFilterGroup(USER_ROLE);
            roleGroup.setDisplayName("Role");
            roleGroup.setValues(userRoleVal);
            filterGroupList.add(roleGroup);

            dcLiteFilter.setFilterGroups(filterGroupList);

            return dcLiteFilter;
        } catch (Exception e) {
            // The exception is not rethrown; the filter returned below may have no groups set.
            logger.log(Level.SEVERE, "Exception while fetching values for Filter: "+filterName, e);
        }
        return dcLiteFilter;
    }

    public List<DCLiteFilterValue> fetchUserRoleList(DCUser dcUser){
        List<DCLiteFilterValue> userRoleList = new ArrayList<DCLiteFilterValue>();

        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UMRole"));
            Column keyCol= Column.getColumn("UMRole", "UM_ROLE_ID");
            Column valueCol= Column.getColumn("UMRole", "UM_ROLE_NAME");
            selectQuery.addSelectColumn(keyCol);
            selectQuery.addSelectColumn(valueCol);
            // The inner join on UM_ROLE_ID keeps only roles mapped to at least one user, so a role
            // with no users is never offered.
            selectQuery.addSelectColumn(new Column("UsersRoleMapping", "*"));
            selectQuery.addJoin(new Join("UMRole", "UsersRoleMapping", new String[]{"UM_ROLE_ID"},new String[]{"UM_ROLE_ID"}, Join.INNER_JOIN));
            // Distinct results, with UMRole rows read separately from the mapping rows below, give
            // one value per role even when several users share it.
            selectQuery.setDistinct(Boolean.TRUE);
            DataObject dobj = SyMUtil.getPersistenceLite().get(selectQuery);
            // No assigned roles, or no UMRole rows in the result, yields an empty list, not null.
            if (dobj.isEmpty() || !dobj.containsTable("UMRole"))
            {
                return userRoleList;
            }

            Iterator iterator = dobj.getRows("UMRole");
            while (iterator.hasNext()){
                Row row = (Row) iterator.next();
                // Each value pairs the Long role id as the key with the role name as display text,
                // for example key 3 shown as the name stored for that id.
                Long roleID = (Long) row.get("UM_ROLE_ID");
                String roleName = (String) row.get("UM_ROLE_NAME");
                DCLiteFilterValue<Long, String> dcLiteFilterValue = new DCLiteFilterValue<>();
                dcLiteFilterValue.setKey(roleID);
                dcLiteFilterValue.setDisplayName(roleName);
                userRoleList.add(dcLiteFilterValue);
            }

            return userRoleList;
        } catch (Exception e) {
            // A failure during iteration leaves the roles added so far in the list returned below.
            logger.log(Level.SEVERE, "Exception while fetching values for fetchUserRoleList: ", e);
        }
        return userRoleList;
    }

}
