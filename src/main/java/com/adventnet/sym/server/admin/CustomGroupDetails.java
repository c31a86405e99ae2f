package com.adventnet.sym.server.admin;

/**
 * What a custom group is created from: its customer, name, description, type (GROUP_TYPE: 1
 * computers, 2 users), whether it can be edited, and either its members (resourceIds) or, for a
 * criteria group, its criteria (criteriaParams: "andOr,columnID,comparator,value$" for each
 * criterion).
 */
public class CustomGroupDetails {
    public Long customerId;
    public String groupName;
    public String groupDescription;
    public String description;
    public int groupType = 1;
    public int platformType;
    public int groupPlatformType;
    public boolean isEditable = true;
    public Long[] resourceIds;
    public String resourceIdStr;
    public String domainName;
    public boolean isCriteriaCG;
    public String criteriaParams;
    public boolean isDummyDomain;
    public boolean isAllComputerGroup;
    public boolean isStaticUniqueCG;
    public boolean isSecurityAddonFreeEditionCG;
    public boolean isMdmEnrolledMacCG;
}
