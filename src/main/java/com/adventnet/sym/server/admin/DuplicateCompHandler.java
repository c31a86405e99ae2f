/*
 * Finds managed computers that appear more than once and removes the extra copies. One query loads
 * the managed computers, and each computer's last agent contact is read. A lowercased key of
 * customer, domain and name then decides whether the computer repeats one seen earlier. The kept
 * map holds the current winner for each key, the contact map caches contact times for the
 * comparison, and the losers collect in duplicates, which are removed in one call at the end.
 */
package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Computers managed twice: two managed computers of one customer with the same name in the same
 * domain (Resource NAME and DOMAIN_NETBIOS_NAME). The copy whose agent contacted the server last
 * (AgentContact.LAST_CONTACT_TIME; the newer resource on a tie) stays managed, the others leave
 * management as SoMUtil.removeComputers does.
 */
public class DuplicateCompHandler {

    private static final Logger logger = Logger.getLogger(DuplicateCompHandler.class.getName());
    /**
     * Created lazily by the synchronized getInstance, so one handler serves every caller.
     */
    private static DuplicateCompHandler handler = null;

    public static synchronized DuplicateCompHandler getInstance() {
        if (handler == null) {
            handler = new DuplicateCompHandler();
        }
        return handler;
    }

    /** Removes from management every duplicate copy of a managed computer; answers the resource ids removed. */
    public List<Long> removeDuplicateComputer() throws Exception {
        // managedCriteria has no customer filter, so computers of all customers are read and the
        // customer id is carried in the key instead.
        DataObject computers = SyMUtil.getPersistence().get(SoMCoreUtil.managedComputerQuery(SoMCoreUtil.managedCriteria()));
        Map<String, Long> kept = new HashMap<String, Long>();
        Map<Long, Long> contact = new HashMap<Long, Long>();
        List<Long> duplicates = new ArrayList<Long>();
        Iterator rows = computers.getRows("Resource");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long resourceID = (Long) row.get("RESOURCE_ID");
            // Cached before the comparison below, so both ids that isNewer looks up are present:
            // the current one from this pass and the kept one from its own earlier pass.
            contact.put(resourceID, lastContactTime(resourceID));
            // Lowercasing makes names that differ only in case collide; customer 1, domain CORP
            // and name PC1 give the key 1\corp\pc1.
            String key = (row.get("CUSTOMER_ID") + "\\" + row.get("DOMAIN_NETBIOS_NAME") + "\\" + row.get("NAME")).toLowerCase();
            Long other = kept.get(key);
            if (other == null) {
                kept.put(key, resourceID);
            } else if (isNewer(resourceID, other, contact)) {
                // The earlier winner is displaced, so it becomes the duplicate.
                duplicates.add(other);
                kept.put(key, resourceID);
            } else {
                duplicates.add(resourceID);
            }
        }
        if (!duplicates.isEmpty()) {
            logger.log(Level.INFO, "Removing the duplicate computers {0}", duplicates);
            SoMUtil.getInstance().removeComputers(duplicates.toArray(), null);
        }
        return duplicates;
    }

    private static boolean isNewer(Long resourceID, Long other, Map<Long, Long> contact) {
        int byContact = contact.get(resourceID).compareTo(contact.get(other));
        // Equal contact times fall back to the larger resource id: with times 100 and 100 and ids
        // 7 and 9, id 9 is kept.
        return byContact != 0 ? byContact > 0 : resourceID.compareTo(other) > 0;
    }

    private static Long lastContactTime(Long resourceID) throws Exception {
        DataObject dataObject = SyMUtil.getPersistence().get("AgentContact", new Criteria(Column.getColumn("AgentContact", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        Object time = dataObject.isEmpty() ? null : dataObject.getFirstValue("AgentContact", "LAST_CONTACT_TIME");
        return time == null ? -1L : ((Number) time).longValue();
    }
}
