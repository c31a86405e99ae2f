package com.adventnet.sym.webclient.configurations;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.admin.SoMWANUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Helpers of the target browser for the values a user enters, and the environments a configuration
 * can be targeted in: the managed domains (Active Directory domains and workgroups) and the remote
 * offices, each with the targets it offers when it is not an Active Directory domain (the
 * workgroup itself, the remote office itself) in the form of the AD objects ("name").
 */
public class BrowserUtil {

    private BrowserUtil() {
    }

    /** The comma separated values, each trimmed, without empty ones: "a, b,,c" gives [a, b, c]. */
    public static List getCommaSeparatedValues(String values) {
        List valueList = new ArrayList();
        if (values != null) {
            for (String value : values.split(",")) {
                if (!value.trim().isEmpty()) {
                    valueList.add(value.trim());
                }
            }
        }
        return valueList;
    }

    /** Adds every managed domain to the environments: its name and whether it is an Active Directory domain. */
    public static TreeMap getSOMEnvObject(TreeMap somEnvObject) {
        TreeMap envObject = somEnvObject == null ? new TreeMap() : somEnvObject;
        for (Object domain : SoMUtil.getInstance().getAllManagedDomains(null)) {
            Properties props = (Properties) domain;
            if (props.get("NAME") != null) {
                envObject.put(props.get("NAME"), Boolean.TRUE.equals(props.get("IS_AD_DOMAIN")));
            }
        }
        return envObject;
    }

    /** Adds every remote office domain to the environments: its branch label ("office (domain)") and the office's id. */
    public static LinkedHashMap getBranchEnvObject(LinkedHashMap branchEnvObject) {
        LinkedHashMap envObject = branchEnvObject == null ? new LinkedHashMap() : branchEnvObject;
        for (Object entry : SoMWANUtil.getInstance().getBranchToDomainRelList()) {
            Properties props = (Properties) entry;
            envObject.put(props.get("BRANCH_LABEL"), props.get("BRANCH_OFFICE_ID"));
        }
        return envObject;
    }

    /** The managed workgroup of that name as the target it offers ("name"); empty when there is no such workgroup. */
    public static List getThisWorkGroupList(String workgroupName) {
        List workgroups = new ArrayList();
        Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), workgroupName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("ManagedDomain", "IS_AD_DOMAIN"), Boolean.TRUE, QueryConstants.NOT_EQUAL));
        for (Object domain : SoMUtil.getInstance().getAllManagedDomains(criteria)) {
            Properties workgroup = new Properties();
            workgroup.put("name", ((Properties) domain).get("NAME"));
            workgroups.add(workgroup);
        }
        return workgroups;
    }

    /**
     * The remote office that the environment (a branch label, or the office's name) names, as the
     * target it offers ("name" and BRANCH_OFFICE_ID); empty when there is none.
     */
    public static List getBranchOfficeList(String envValue) {
        List offices = new ArrayList();
        List<Object> officeIDs = new ArrayList<Object>();
        for (Object entry : SoMWANUtil.getInstance().getBranchToDomainRelList()) {
            Properties props = (Properties) entry;
            boolean matches = envValue != null && (envValue.trim().equalsIgnoreCase((String) props.get("BRANCH_LABEL"))
                    || envValue.trim().equalsIgnoreCase((String) props.get("BRANCH_OFFICE_NAME")));
            if (matches && !officeIDs.contains(props.get("BRANCH_OFFICE_ID"))) {
                officeIDs.add(props.get("BRANCH_OFFICE_ID"));
                Properties office = new Properties();
                office.put("name", props.get("BRANCH_OFFICE_NAME"));
                office.put("BRANCH_OFFICE_ID", props.get("BRANCH_OFFICE_ID"));
                offices.add(office);
            }
        }
        return offices;
    }
}
