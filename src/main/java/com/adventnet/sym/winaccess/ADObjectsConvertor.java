package com.adventnet.sym.winaccess;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Turns Active Directory objects as read from a domain (Properties of their LDAP attributes) into
 * the rows the server stores them in: a Resource row (NAME from "name", the domain, the resource
 * type) and an ADResource row (GUID from "objectGUID", DN from "distinguishedName", DESCRIPTION from
 * "description").
 */
public class ADObjectsConvertor {

    /** The rows of the objects, object by object: each element the list of one object's rows (ADResource, Resource). */
    public List convertToListOfRows(String domainNetBIOSName, int resourceType, List adObjects) {
        List objectRows = new ArrayList();
        if (adObjects != null) {
            for (Object adObject : adObjects) {
                Properties props = (Properties) adObject;
                List rows = new ArrayList();
                Row adResourceRow = new Row("ADResource");
                adResourceRow.set("GUID", props.get("objectGUID"));
                adResourceRow.set("DN", props.get("distinguishedName"));
                adResourceRow.set("DESCRIPTION", props.get("description"));
                rows.add(adResourceRow);
                Row resourceRow = new Row("Resource");
                resourceRow.set("NAME", props.get("name") != null ? props.get("name") : props.get("NAME"));
                resourceRow.set("DOMAIN_NETBIOS_NAME", domainNetBIOSName);
                resourceRow.set("RESOURCE_TYPE", resourceType);
                rows.add(resourceRow);
                objectRows.add(rows);
            }
        }
        return objectRows;
    }

    /**
     * The rows of users read from one domain controller: as convertToListOfRows gives them for users (type 2),
     * with an ADUser row holding their last logon on that controller ("lastLogon", a Windows file time of
     * 100-nanosecond steps since 1601, stored in milliseconds; left out when the controller has none).
     */
    public List convertDCUserData(String domainNetBIOSName, ArrayList adObjects) {
        List objectRows = convertToListOfRows(domainNetBIOSName, 2, adObjects);
        for (int i = 0; i < objectRows.size(); i++) {
            Object lastLogon = ((Properties) adObjects.get(i)).get("lastLogon");
            if (lastLogon != null && !lastLogon.toString().trim().isEmpty() && Long.parseLong(lastLogon.toString().trim()) > 0) {
                Row userRow = new Row("ADUser");
                userRow.set("LAST_LOGON", Long.parseLong(lastLogon.toString().trim()) / 10000L - 11644473600000L);
                ((List) objectRows.get(i)).add(userRow);
            }
        }
        return objectRows;
    }
}
