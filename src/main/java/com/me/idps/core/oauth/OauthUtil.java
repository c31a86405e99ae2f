package com.me.idps.core.oauth;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The OAuth grants of the directory domains: the scopes each domain's sign-in was granted (DMDomainOAuthScope).
 * The grants are written when a sign-in at the outside sign-in service completes, which this server does not
 * reach; while the table is empty no scope is granted.
 */
public class OauthUtil {

    private static final Logger LOGGER = Logger.getLogger("IDPSLogger");

    private static final OauthUtil INSTANCE = new OauthUtil();

    public static OauthUtil getInstance() {
        return INSTANCE;
    }

    /** Whether the domain, of the directory kind, was granted every one of the scopes. */
    public boolean areScopesAvailable(Long domainId, int clientId, List<String> scopes) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DMDomainOAuthScope"));
            query.addJoin(new Join("DMDomainOAuthScope", "DMDomain", new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("DMDomainOAuthScope", "*"));
            query.setCriteria(new Criteria(Column.getColumn("DMDomainOAuthScope", "DOMAIN_ID"), domainId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("DMDomain", "CLIENT_ID"), clientId, QueryConstants.EQUAL))
                    .and(new Criteria(Column.getColumn("DMDomainOAuthScope", "SCOPE"), scopes.toArray(), QueryConstants.IN)));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            Set<Object> granted = new HashSet<>();
            Iterator iterator = dataObject.getRows("DMDomainOAuthScope");
            while (iterator.hasNext()) {
                granted.add(((Row) iterator.next()).get("SCOPE"));
            }
            return granted.containsAll(scopes);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while reading the OAuth scopes of domain " + domainId, ex);
            return false;
        }
    }
}
