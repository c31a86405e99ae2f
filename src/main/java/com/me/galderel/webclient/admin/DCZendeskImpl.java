/*
 * Looks up and removes mappings between Zendesk user ids and local login accounts, and reads
 * per-login API keys. getUserMappedToZendesk joins the mapping table to AaaLogin and copies the
 * login's name, domain and id into a Properties. fetchAPIKeyForTech queries APIKeyDetails by login
 * and service type. On a miss it asks isUserActiveForLoginIdCriteria whether the login is active,
 * and tries once more if so. Each method catches exceptions, logs them and returns an empty, null
 * or false result instead of throwing; no state is shared beyond the static logger.
 */
package com.me.galderel.webclient.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.onpremise.server.admin.DMZendeskAPI;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCZendeskImpl implements DMZendeskAPI {

    private static Logger logger = Logger.getLogger(DCZendeskImpl.class.getName());

    /**
     * Returns an empty Properties when no mapping matches or the query fails. Only the first
     * AaaLogin row is read, so if one Zendesk id is mapped more than once, whichever row comes
     * first is used.
     */
    @Override
    public Properties getUserMappedToZendesk(final Long zendeskUser) {
        Properties dcUserProps = new Properties();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("DCZendeskUserMapping"));
            // Selects all columns, including the joined AaaLogin columns read below.
            sq.addSelectColumn(Column.getColumn(null, "*"));

            //Adding Join for DCZendeskUserMapping and AaaLogin
            sq.addJoin(new Join("DCZendeskUserMapping", "AaaLogin", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
            sq.setCriteria(new Criteria(Column.getColumn("DCZendeskUserMapping", "ZENDESK_USER_ID"), zendeskUser, QueryConstants.EQUAL));
            DataObject dobj = DataAccess.get(sq);
            if (!dobj.isEmpty()) {
                Row zendeskUsersRow = dobj.getFirstRow("AaaLogin");
                // Properties refuses null values, which is why the optional DOMAINNAME and
                // LOGIN_ID are checked before being put; NAME is put unchecked.
                dcUserProps.put("loginName", zendeskUsersRow.get("NAME"));
                if (zendeskUsersRow.get("DOMAINNAME") != null) {
                    dcUserProps.put("domainName", zendeskUsersRow.get("DOMAINNAME"));
                }
                if (zendeskUsersRow.get("LOGIN_ID") != null) {
                    dcUserProps.put("userLoginId", zendeskUsersRow.get("LOGIN_ID"));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception while getting DC User details mapped with Zendesk User:", ex);
        }
        return dcUserProps;
    }

    /**
     * Passing true allows exactly one extra lookup when the first finds no key.
     */
    @Override
    public String fetchAPIKeyForTech(Long loginId, int serviceType) {
        return fetchAPIKeyForTech(loginId, serviceType, true);
    }

    /**
     * The recursive call passes false, so at most two queries run and a second miss returns null.
     * Example: active login 5 with no key for the service runs the key query, then the active
     * check (true), then the key query again, and returns null.
     */
    private String fetchAPIKeyForTech(Long loginId, int serviceType, boolean retryIfActive) {
        String apiKey=null;
        Row apiKeyDetails;
        Criteria apiKeyCrit;
        try{
            SelectQuery apiKeyDetailsSelect = new SelectQueryImpl(Table.getTable("APIKeyDetails"));
            apiKeyDetailsSelect.addSelectColumn(Column.getColumn("APIKeyDetails", "LOGIN_ID"));
            apiKeyDetailsSelect.addSelectColumn(Column.getColumn("APIKeyDetails", "APIKEY"));
            apiKeyDetailsSelect.addSelectColumn(Column.getColumn("APIKeyDetails", "SERVICE_TYPE"));
            
            Criteria loginIdCrit = new Criteria(Column.getColumn("APIKeyDetails", "LOGIN_ID"), loginId, QueryConstants.EQUAL, false);
            Criteria serviceTypeCrit = new Criteria(Column.getColumn("APIKeyDetails", "SERVICE_TYPE"), serviceType, QueryConstants.EQUAL, false);

            apiKeyCrit =  loginIdCrit.and(serviceTypeCrit);
            apiKeyDetailsSelect.setCriteria(apiKeyCrit);

            DataObject apiKeyDO = SyMUtil.getPersistence().get(apiKeyDetailsSelect);
            // A null DataObject and an empty one both count as no key.
            if(apiKeyDO != null && !apiKeyDO.isEmpty()){
                apiKeyDetails = apiKeyDO.getFirstRow("APIKeyDetails");
                apiKey = (String)apiKeyDetails.get("APIKEY");
                return apiKey;
            } else {
                //Check if the user ID is still in active state. 
                Criteria techIdCriteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL, false);
                if(retryIfActive && isUserActiveForLoginIdCriteria(techIdCriteria)){
                    // Retry once more if the user is active.
                    return fetchAPIKeyForTech(loginId, serviceType, false);
                }
                //Return NULL if the user is not in active state. 
            }
        }catch(Exception ex){
            // On any exception the method falls through and returns the still-null apiKey.
            logger.log(Level.SEVERE, "Exception while collecting api key details via API: ", ex);
        }
        return apiKey;
    }

    // Get the user details in active State only
    public boolean isUserActiveForLoginIdCriteria(Criteria criteria){
        SelectQuery userDetailsSelect = new SelectQueryImpl(Table.getTable("AaaLogin"));
        Join userStatusJoin = new Join("AaaLogin","AaaUserStatus",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN);
        userDetailsSelect.addJoin(userStatusJoin);
        Criteria activeCriteria = new Criteria(Column.getColumn("AaaUserStatus","STATUS"),"ACTIVE",QueryConstants.EQUAL,false);
        criteria = (criteria!=null)? criteria.and(activeCriteria):activeCriteria;
        userDetailsSelect.setCriteria(criteria);
        userDetailsSelect.addSelectColumn(Column.getColumn(null, "*"));
        try{
            DataObject userDetailsDo = SyMUtil.getPersistence().get(userDetailsSelect);
            if(userDetailsDo != null && !userDetailsDo.isEmpty()){
                return true;
            }
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception in isUserInActiveState : ",e);
        }
        // Boolean.FALSE is unboxed to the primitive false.
        return Boolean.FALSE;
    }

    /**
     * Reads the mapping rows for the login first and issues the delete only if any exist. The
     * delete uses a criteria on DCZendeskUserMapping.LOGIN_ID, so every row for that login
     * matches. Failures are logged at WARNING and not rethrown.
     */
    @Override
    public void deleteZendeskUserMappingForAdmin(Long loginId)
    {
        try
        {
            SelectQuery selectQuery=new SelectQueryImpl(Table.getTable("DCZendeskUserMapping"));
            selectQuery.addSelectColumn(Column.getColumn(null,"*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("DCZendeskUserMapping","LOGIN_ID"),loginId,QueryConstants.EQUAL));
            DataObject dataObject=SyMUtil.getPersistence().get(selectQuery);
            if(!dataObject.isEmpty())
            {
                Criteria criteria = new Criteria(new Column("DCZendeskUserMapping", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
				SyMUtil.getPersistence().delete(criteria);
            }
        }
        catch (Exception ex){
            logger.log(Level.WARNING,"Exception while deleting Zendesk User details for Admin User: " , ex);
        }
    }
}
