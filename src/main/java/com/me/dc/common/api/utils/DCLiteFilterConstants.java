/*
 * Fixed string keys naming filter kinds, among them domain, branch office, custom group,
 * credential type, policy target and probe name. Java names and values differ in places, e.g.
 * SOM_POLICY_TARGET_FILTER holds "targetType".
 */
package com.me.dc.common.api.utils;

public class DCLiteFilterConstants {
  public static final String DOMAIN_FILTER = "domain";
  public static final String BRANCH_OFFICE_FILTER = "branchOffice";
  public static final String CUSTOM_GROUP_FILTER = "customGroup";
  public static final String DOMAIN_BRANCH_OFFICES_FILTER = "domainBranchOffice";
  public static final String CREDENTIAL_TYPE_FILTER = "credentialType";
  public static final String DOMAIN_NAME_FILTER = "domainName";
  public static final String AD_DOMAIN_BRANCH_OFFICES_FILTER = "adDomainBranchOffice";
  public static final String SOM_POLICY_TARGET_FILTER = "targetType";
  public static final String PROBE_NAME_FILTER = "probeNameFilter";
}
