// Stand-in for the maker's sign-in library: reads accounts and their roles from the database.
package com.adventnet.authentication.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads sign-in data through DataAccess queries: the AaaLogin, AaaAccount, AaaAccPassword and
 * AaaPassword rows of a login name's account, joined through AaaService to the named service and
 * limited to a domain only when one is given; a user's AaaUserStatus value; and the names of the
 * AaaRole rows that AaaAuthorizedRole links to an account.
 */
public class AuthDBUtil {

    /** The AaaLogin, AaaAccount, AaaAccPassword and AaaPassword rows of the login name's account of the service. */
    public static DataObject getAccountDO(String loginName, String serviceName) throws Exception {
        return getAccountDO(loginName, serviceName, null);
    }

    /** As getAccountDO(loginName, serviceName), limited to the domain when one is given. */
    public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaService", new String[]{"SERVICE_ID"}, new String[]{"SERVICE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaAccPassword", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccPassword", "AaaPassword", new String[]{"PASSWORD_ID"}, new String[]{"PASSWORD_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        query.addSelectColumn(Column.getColumn("AaaAccPassword", "*"));
        query.addSelectColumn(Column.getColumn("AaaPassword", "*"));
        Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("AaaService", "NAME"), serviceName, QueryConstants.EQUAL, false));
        if (domainName != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
        }
        query.setCriteria(criteria);
        return DataAccess.get(query);
    }

    /** The user's status (AaaUserStatus: ACTIVE, DISABLED ...); null when the user has none. */
    public static String getUserStatus(Long userId) throws Exception {
        DataObject status = DataAccess.get("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL));
        return status.isEmpty() ? null : (String) status.getFirstValue("AaaUserStatus", "STATUS");
    }

    /** The names of the roles that AaaAuthorizedRole grants the account. */
    public static List<String> getRoles(Long accountId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
        query.addSelectColumn(Column.getColumn("AaaRole", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
        DataObject roles = DataAccess.get(query);
        List<String> names = new ArrayList<>();
        Iterator it = roles.getRows("AaaRole");
        while (it.hasNext()) {
            names.add((String) ((Row) it.next()).get("NAME"));
        }
        return names;
    }
}
