package com.me.dc.credential.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lookups of stored credentials (table Credential) shared by the credential API and the
 * configurations that use credentials.
 */
public class CredentialDAOUtilCore {

    private static final Logger LOGGER = Logger.getLogger("AdminLogger");

    /** The credential's name; null when there is no such credential (or the lookup fails). */
    public String getCredentialName(Long credentialID) {
        if (credentialID == null) {
            return null;
        }
        try {
            DataObject dobj = SyMUtil.getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
            if (dobj != null && !dobj.isEmpty()) {
                return (String) dobj.getFirstRow("Credential").get("CREDENTIAL_NAME");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while getting the name of credential " + credentialID, ex);
        }
        return null;
    }

    /**
     * Whether a credential with this id is stored and active (CRD_STATUS 1); when a UUID is given
     * it must be the credential's UUID as well. A failed lookup counts as inactive.
     */
    public boolean isCredentialActive(long credentialID, String credentialUUID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Credential", "CRD_STATUS"), 1, QueryConstants.EQUAL));
            if (credentialUUID != null && !credentialUUID.trim().isEmpty()) {
                criteria = criteria.and(new Criteria(Column.getColumn("Credential", "CREDENTIAL_UUID"), credentialUUID.trim(), QueryConstants.EQUAL));
            }
            DataObject dobj = SyMUtil.getPersistence().get("Credential", criteria);
            return dobj != null && !dobj.isEmpty();
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Exception while checking whether credential " + credentialID + " is active", ex);
            return false;
        }
    }

    /**
     * The query listing credentials with their details, one row per credential: the Credential
     * columns, IS_ROOT and DOMAINRESOURCE_ID of the managed domain it serves (left join), that
     * domain's DOMAIN_NETBIOS_NAME, and USER_ID and FIRST_NAME of the user who created it.
     * Criteria are the caller's to set.
     */
    public SelectQuery getCredentialSelectQuery() {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Credential"));
        query.addJoin(new Join("Credential", "ManagedDomainCredentialRel", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ManagedDomainCredentialRel", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Credential", "UserCredentialMapping", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("UserCredentialMapping", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        for (String column : new String[]{"CREDENTIAL_ID", "CREDENTIAL_UUID", "CREDENTIAL_NAME", "CRD_USERNAME", "CREDENTIAL_TYPE", "REMARKS", "LAST_MODIFIED_TIME", "ADDED_TIME", "CUSTOMER_ID", "CRD_STATUS"}) {
            query.addSelectColumn(Column.getColumn("Credential", column));
        }
        query.addSelectColumn(Column.getColumn("ManagedDomainCredentialRel", "IS_ROOT"));
        Column domainID = Column.getColumn("ManagedDomainCredentialRel", "RESOURCE_ID");
        domainID.setColumnAlias("DOMAINRESOURCE_ID");
        query.addSelectColumn(domainID);
        query.addSelectColumn(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"));
        query.addSelectColumn(Column.getColumn("UserCredentialMapping", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("Credential", "CREDENTIAL_ID"), true));
        return query;
    }

    /**
     * Narrows the criteria to what the login may see: administrators see every credential of the
     * criteria, any other user only the credentials it created (UserCredentialMapping). The query
     * must join UserCredentialMapping, as {@link #getCredentialSelectQuery()} does.
     */
    public Criteria setCriteriaBasedOnUserRole(Long loginID, Criteria criteria) {
        if (loginID != null && DMUserHandler.isUserInAdminRole(loginID)) {
            return criteria;
        }
        Long userID = loginID == null ? null : DMUserHandler.getUserIdForLoginId(loginID);
        Criteria userCriteria = new Criteria(Column.getColumn("UserCredentialMapping", "USER_ID"), userID == null ? Long.valueOf(-1L) : userID, QueryConstants.EQUAL);
        return criteria == null ? userCriteria : criteria.and(userCriteria);
    }

    /**
     * Whether the credential belongs to the customer and the login may manage it: administrators
     * may manage every credential of the customer, any other user only those it created.
     */
    public boolean isCustomerandUserAuthorisedForCredential(Long credentialID, Long customerID, Long loginID) throws Exception {
        if (credentialID == null || loginID == null) {
            return false;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("Credential"));
        query.addJoin(new Join("Credential", "UserCredentialMapping", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("Credential", "*"));
        query.addSelectColumn(Column.getColumn("UserCredentialMapping", "*"));
        Criteria criteria = new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
        if (customerID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Credential", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        }
        query.setCriteria(setCriteriaBasedOnUserRole(loginID, criteria));
        DataObject dobj = SyMUtil.getPersistence().get(query);
        Row row = dobj == null || dobj.isEmpty() ? null : dobj.getFirstRow("Credential");
        return row != null;
    }
}
