/*
 * Answers the AD lookup interface from the Resource and ADResource rows kept for a domain, instead
 * of from a domain controller. Every call re-reads the domain's rows through getKeptObjects, which
 * turns each object into Properties with a canonical name derived from its DN. Hierarchy queries
 * then pass those rows through getObjectsUnder, which links objects by PARENT_GUID and walks down
 * level by level. Name searches filter the result through nameContains or a prefix test. Nothing
 * is cached between calls, and the singleton holds only the logger.
 */
package com.adventnet.sym.server.ldap;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.factory.DCADAccessAPI;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Reads the Active Directory objects that the server keeps (each a Resource row of the domain with
 * its ADResource row: GUID, DN, description and the GUID of its parent) in the form in which
 * DCADAccessAPI gives the objects read from a domain: Properties of the LDAP attributes objectGUID,
 * name, distinguishedName, canonicalName and description, with the object's domainName. Custom
 * groups are built from these kept objects instead of the domain controller.
 */
public class ADDBProvider implements DCADAccessAPI {

    private static Logger logger = SyMLogger.getADLogger();

    /**
     * Created lazily by getInstance; the object is stateless, so one instance serves every caller.
     */
    private static ADDBProvider adDBProvider = null;

    /**
     * Synchronized so that concurrent first calls share a single instance.
     */
    public static synchronized ADDBProvider getInstance() {
        if (adDBProvider == null) {
            adDBProvider = new ADDBProvider();
        }
        return adDBProvider;
    }

    /** The kept objects of the domain, of every type, in the order they were stored. */
    private List<Properties> getKeptObjects(String domainName, Criteria extra) throws SyMException {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
            // The inner join keeps only resources that have an ADResource row; Resource rows
            // without AD data never appear.
            query.addJoin(new Join("Resource", "ADResource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("Resource", "*"));
            query.addSelectColumn(Column.getColumn("ADResource", "*"));
            Criteria criteria = new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false);
            // The caller's extra criteria are ANDed with the domain match, so type, GUID or name
            // filters run in the database rather than in memory.
            query.setCriteria(extra == null ? criteria : criteria.and(extra));
            DataObject dataObject = SyMUtil.getPersistence().get(query);
            List<Properties> objects = new ArrayList<Properties>();
            Iterator rows = dataObject.getRows("Resource");
            while (rows.hasNext()) {
                Row resRow = (Row) rows.next();
                // Finds this resource's ADResource row within the fetched data, and skips the
                // resource if none is found.
                Row adRow = dataObject.getRow("ADResource", new Criteria(Column.getColumn("ADResource", "RESOURCE_ID"), resRow.get("RESOURCE_ID"), QueryConstants.EQUAL));
                if (adRow == null) {
                    continue;
                }
                Properties props = new Properties();
                put(props, "RESOURCE_ID", resRow.get("RESOURCE_ID"));
                put(props, "RESOURCE_TYPE", resRow.get("RESOURCE_TYPE"));
                put(props, "name", resRow.get("NAME"));
                put(props, "objectGUID", adRow.get("GUID"));
                put(props, "distinguishedName", adRow.get("DN"));
                put(props, "description", adRow.get("DESCRIPTION"));
                // Prefers the stored DNS domain name and falls back to the NetBIOS name when it is
                // absent.
                put(props, "domainName", adRow.get("DOMAIN_NAME") != null ? adRow.get("DOMAIN_NAME") : resRow.get("DOMAIN_NETBIOS_NAME"));
                put(props, "PARENT_GUID", adRow.get("PARENT_GUID"));
                put(props, "canonicalName", getCanonicalName((String) adRow.get("DN"), domainName));
                objects.add(props);
            }
            return objects;
        } catch (Exception ex) {
            // Every failure, including a bad cast, reaches callers as SyMException 1001 with the
            // cause attached.
            throw new SyMException(1001, ex);
        }
    }

    /**
     * Properties extends Hashtable, which throws on null values, so absent columns are simply left
     * out; readers must therefore expect missing keys.
     */
    private static void put(Properties props, String key, Object value) {
        if (value != null) {
            props.put(key, value);
        }
    }

    /** The canonical name of a DN: "OU=Sales,OU=East,DC=corp,DC=com" gives "corp.com/East/Sales"; the domain name when there is no DN. */
    static String getCanonicalName(String dn, String domainName) {
        if (dn == null || dn.trim().isEmpty()) {
            return domainName;
        }
        StringBuilder domain = new StringBuilder();
        List<String> path = new ArrayList<String>();
        // Splits only on commas not preceded by a backslash, so an escaped comma stays inside its
        // value, backslash included.
        for (String part : dn.split("(?<!\\\\),")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = part.substring(0, eq).trim();
            String value = part.substring(eq + 1).trim();
            if ("DC".equalsIgnoreCase(key)) {
                // DC parts are joined with dots in their DN order, while every other part is put
                // at the front of the path, which reverses it; for example, "CN=Bob,OU=IT,DC=lab"
                // gives "lab/IT/Bob".
                domain.append(domain.length() == 0 ? "" : ".").append(value);
            } else {
                path.add(0, value);
            }
        }
        // A DN without DC parts uses the given domain name as its root; for example, "OU=IT" in
        // domain LAB gives "LAB/IT".
        StringBuilder canonical = new StringBuilder(domain.length() == 0 ? domainName : domain.toString());
        for (String value : path) {
            canonical.append('/').append(value);
        }
        return canonical.toString();
    }

    /**
     * An object with no type yields -1, so it matches only a request for type -1.
     */
    private static int getType(Properties props) {
        Object type = props.get("RESOURCE_TYPE");
        return type == null ? -1 : ((Number) type).intValue();
    }

    /**
     * The objects of the type that stand under the parent (the top of the domain when parentGUID is
     * null: the objects whose parent is not kept), at most levels deep; levels below 1 for every depth.
     */
    private List<Properties> getObjectsUnder(List<Properties> objects, int objectType, String parentGUID, int levels) {
        // GUIDs are lower-cased so that parent links match whatever case they were stored in.
        Set<String> keptGUIDs = new HashSet<String>();
        Map<String, List<Properties>> children = new HashMap<String, List<Properties>>();
        for (Properties props : objects) {
            if (props.get("objectGUID") != null) {
                keptGUIDs.add(((String) props.get("objectGUID")).toLowerCase());
            }
        }
        for (Properties props : objects) {
            String parent = (String) props.get("PARENT_GUID");
            // A missing parent, or a parent that is not kept, files the object under "", so
            // orphans count as top-level objects.
            String key = (parent == null || !keptGUIDs.contains(parent.toLowerCase())) ? "" : parent.toLowerCase();
            List<Properties> list = children.get(key);
            if (list == null) {
                list = new ArrayList<Properties>();
                children.put(key, list);
            }
            list.add(props);
        }
        List<Properties> result = new ArrayList<Properties>();
        // A parentGUID that no kept object names has no children, so the result is empty.
        List<Properties> level = children.get(parentGUID == null ? "" : parentGUID.toLowerCase());
        Set<Object> seen = new HashSet<Object>();
        // Walks breadth-first; levels 1 returns only direct children, and 0 or less walks the
        // whole subtree.
        for (int depth = 1; level != null && !level.isEmpty() && (levels < 1 || depth <= levels); depth++) {
            List<Properties> next = new ArrayList<Properties>();
            for (Properties props : level) {
                // Marking objects as seen by RESOURCE_ID stops cyclic or repeated parent links
                // from visiting an object twice.
                if (!seen.add(props.get("RESOURCE_ID"))) {
                    continue;
                }
                // Objects of other types are not returned but are still descended into, so, for
                // example, users inside nested OUs are found.
                if (getType(props) == objectType) {
                    result.add(props);
                }
                String guid = (String) props.get("objectGUID");
                if (guid != null && children.get(guid.toLowerCase()) != null) {
                    next.addAll(children.get(guid.toLowerCase()));
                }
            }
            level = next;
        }
        return result;
    }

    /**
     * Matches a case-insensitive substring; a null or blank search matches every named object, and
     * objects without a name are dropped.
     */
    private static List<Properties> nameContains(List<Properties> objects, String searchValue) {
        List<Properties> result = new ArrayList<Properties>();
        String search = searchValue == null ? "" : searchValue.trim().toLowerCase();
        for (Properties props : objects) {
            String name = (String) props.get("name");
            if (name != null && name.toLowerCase().contains(search)) {
                result.add(props);
            }
        }
        return result;
    }

    private static Criteria typeCriteria(int objectType) {
        return new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), objectType, QueryConstants.EQUAL);
    }

    @Override
    public List getADObjects(String domainName, int objectType, String parentGUID, List attributes, int searchLevel) throws SyMException {
        return getObjectsUnder(getKeptObjects(domainName, null), objectType, parentGUID, searchLevel);
    }

    @Override
    public List getADObjects(String domainName, int objectType, String parentGUID, List attributes, boolean isExcludeSubOU) throws SyMException {
        // Excluding sub-OUs limits the walk to direct children; otherwise the whole subtree below
        // the parent is searched.
        return getObjectsUnder(getKeptObjects(domainName, null), objectType, parentGUID, isExcludeSubOU ? 1 : 0);
    }

    /** The kept objects whose name holds the search key; searchByFields names the type of object searched for, every type when null. */
    @Override
    public List searchAndFetchADObject(String domainName, Integer searchByFields, List returnFields, String searchKey) throws SyMException {
        // No hierarchy walk is done here, so the search covers the whole kept domain.
        return nameContains(getKeptObjects(domainName, searchByFields == null ? null : typeCriteria(searchByFields)), searchKey);
    }

    @Override
    public List searchAndFetchADObject(String domainName, String parentGUID, int objectType, List attributes, String searchValue, boolean isExcludeSubOU) throws SyMException {
        return nameContains(getObjectsUnder(getKeptObjects(domainName, null), objectType, parentGUID, isExcludeSubOU ? 1 : 0), searchValue);
    }

    @Override
    public int getADObjectCount(String domainName, int objectType, String parentGUID) throws SyMException {
        // Counts only direct children of the parent, never deeper levels.
        return getObjectsUnder(getKeptObjects(domainName, null), objectType, parentGUID, 1).size();
    }

    @Override
    public Properties getThisADObjectByGUID(String domainName, String guid, int objectType, List attributes) throws SyMException {
        // GUID and type are both matched in the query; if several rows match, the first is
        // returned.
        List<Properties> objects = getKeptObjects(domainName, typeCriteria(objectType).and(new Criteria(Column.getColumn("ADResource", "GUID"), guid, QueryConstants.EQUAL, false)));
        return objects.isEmpty() ? null : objects.get(0);
    }

    @Override
    public Properties getThisADObjectByName(String domainName, String name, int objectType, List attributes) throws SyMException {
        List<Properties> objects = getKeptObjects(domainName, typeCriteria(objectType).and(new Criteria(Column.getColumn("Resource", "NAME"), name, QueryConstants.EQUAL, false)));
        return objects.isEmpty() ? null : objects.get(0);
    }

    /** The kept objects of the type whose name starts with the filter ("All" for every one). */
    @Override
    public List<Properties> getADObjectByCharacter(String domainName, int objectType, List<String> attributes, String filterString) throws SyMException {
        // A null filter or "All" returns every object of the type; otherwise the test is a
        // case-insensitive prefix match on the name.
        List<Properties> result = new ArrayList<Properties>();
        for (Properties props : getKeptObjects(domainName, typeCriteria(objectType))) {
            String name = (String) props.get("name");
            if (filterString == null || "All".equalsIgnoreCase(filterString) || (name != null && name.toLowerCase().startsWith(filterString.toLowerCase()))) {
                result.add(props);
            }
        }
        return result;
    }

    /** The kept members (ADGroupMemberRel) of the target type of the domain's group with that name. */
    @Override
    public List getGroupMemberDetails(String domainName, String groupName, int targetType, Long customerId) throws SyMException {
        // An unknown group name gives an empty list rather than null or an exception.
        Properties group = getThisADObjectByName(domainName, groupName, 7, null);
        List<Properties> members = new ArrayList<Properties>();
        if (group == null) {
            return members;
        }
        try {
            DataObject relDO = SyMUtil.getPersistence().get("ADGroupMemberRel", new Criteria(Column.getColumn("ADGroupMemberRel", "GROUP_RESOURCE_ID"), group.get("RESOURCE_ID"), QueryConstants.EQUAL));
            Set<Object> memberIDs = new HashSet<Object>();
            Iterator rows = relDO.getRows("ADGroupMemberRel");
            while (rows.hasNext()) {
                // IDs are normalised to long so that Integer and Long column values compare equal
                // in the set.
                memberIDs.add(((Number) ((Row) rows.next()).get("MEMBER_RESOURCE_ID")).longValue());
            }
            // Members that are not kept, or not of the target type, are dropped.
            for (Properties props : getKeptObjects(domainName, typeCriteria(targetType))) {
                if (memberIDs.contains(((Number) props.get("RESOURCE_ID")).longValue())) {
                    members.add(props);
                }
            }
        } catch (Exception ex) {
            throw new SyMException(1001, ex);
        }
        return members;
    }

    /** The GUID of the kept domain object (resource type 5); null when the domain is not kept. */
    @Override
    public String getDomainGUID(String domainName, Long customerId) throws SyMException {
        // The customer filter is optional; without it the first kept domain object of that name,
        // from any customer, is used.
        Criteria criteria = typeCriteria(5);
        if (customerId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        List<Properties> objects = getKeptObjects(domainName, criteria);
        return objects.isEmpty() ? null : (String) objects.get(0).get("objectGUID");
    }

    @Override
    public boolean isValidADObjectName(String domainName, String objectName, int objectType) throws SyMException {
        // A name counts as valid only when a kept object of that type has it; objects present only
        // in the live directory are not seen.
        return getThisADObjectByName(domainName, objectName, objectType, null) != null;
    }
}
