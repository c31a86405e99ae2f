package com.adventnet.sym.winaccess;

import com.me.devicemanagement.framework.server.exception.SyMException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * What a bulk read of a domain asks for, by object type (the resource types ADToDBUpdator reads: 1 computer,
 * 2 user, 4 site, 5 domain, 6 OU, 7 group, 9 container): the LDAP attributes to read and the LDAP search
 * filter. The attributes are those ADObjectsConvertor and the AD tables use (name, objectGUID,
 * distinguishedName, description, and per type the columns of ADUser, ADComputer, ADDomainPWDInfo); the
 * filters are the standard object classes of a directory. Inferred from DCADReportsHandler and the AD tables.
 */
public class ADAccessUtil {

    private static final List<String> COMMON_ATTRIBUTES = Arrays.asList("name", "objectGUID", "distinguishedName", "description", "whenCreated", "whenChanged");

    /** The attributes read for objects of that type; SyMException for a type that is not read. */
    public List getAttributes(int nResType) throws SyMException {
        List attributes = new ArrayList(COMMON_ATTRIBUTES);
        switch (nResType) {
            case 1:
                attributes.addAll(Arrays.asList("operatingSystem", "dNSHostName"));
                break;
            case 2:
                attributes.addAll(Arrays.asList("sAMAccountName", "displayName", "mail", "manager", "info", "lastLogonTimestamp",
                        "userAccountControl", "msNPAllowDialin", "pwdLastSet", "lockoutTime"));
                break;
            case 5:
                attributes.add("maxPwdAge");
                break;
            case 7:
                attributes.add("groupType");
                break;
            case 4:
            case 6:
            case 9:
                break;
            default:
                throw new SyMException(1001, "No AD attributes for the object type " + nResType);
        }
        return attributes;
    }

    /** The attributes read for users from one domain controller: the logon data each controller keeps for itself. */
    public List getADDCUserAttributes() throws SyMException {
        List attributes = new ArrayList(COMMON_ATTRIBUTES);
        attributes.addAll(Arrays.asList("sAMAccountName", "lastLogon", "logonCount", "badPwdCount", "badPasswordTime"));
        return attributes;
    }

    /** The LDAP search filter of objects of that type. */
    public String getADSearchFilter(int nResType) {
        switch (nResType) {
            case 1:
                return "(objectCategory=computer)";
            case 2:
                return "(&(objectCategory=person)(objectClass=user))";
            case 4:
                return "(objectClass=site)";
            case 5:
                return "(objectClass=domainDNS)";
            case 6:
                return "(objectClass=organizationalUnit)";
            case 7:
                return "(objectClass=group)";
            case 9:
                return "(objectClass=container)";
            default:
                return "(objectClass=*)";
        }
    }

    /** The filter of objects of that type changed at or after the time (milliseconds), for a delta read. */
    public String getADSearchFilterWithTime(int nResType, long nModifiedTime) {
        SimpleDateFormat generalizedTime = new SimpleDateFormat("yyyyMMddHHmmss'.0Z'");
        generalizedTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "(&" + getADSearchFilter(nResType) + "(whenChanged>=" + generalizedTime.format(new Date(nModifiedTime)) + "))";
    }
}
