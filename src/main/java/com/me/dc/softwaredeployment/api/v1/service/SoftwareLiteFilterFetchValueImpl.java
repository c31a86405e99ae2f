/*
 * Builds the choices for the named lite filters of software deployment screens.
 * fetchValuesForFilter switches on the filter name. The domain filter gets a flat list, and the
 * domain/branch-office and domain/custom-group filters get two labelled groups of values mapped to
 * the user by DCGeneralLiteFilterValueFetchImpl. The policy filter lists the auto-update policies
 * through fetchAutoUpdatePolicyList. An unknown name, or any exception while fetching, yields a
 * filter that carries only its name.
 */
package com.me.dc.softwaredeployment.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.swpackage.AutoUpdatePolicyHandler;
import com.me.dc.common.api.v1.model.DCLiteFilter;
import com.me.dc.common.api.v1.model.DCLiteFilterGroup;
import com.me.dc.common.api.v1.model.DCLiteFilterValue;
import com.me.dc.common.api.v1.service.DCGeneralLiteFilterValueFetchImpl;
import com.me.dc.common.api.v1.service.DCLiteFilterFetchValue;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MultivaluedMap;

public class SoftwareLiteFilterFetchValueImpl implements DCLiteFilterFetchValue {
    private static Logger logger = Logger.getLogger("ConfigLogger");
    /**
     * These constants are the exact filter names the switch matches; any other string falls
     * through to the empty filter.
     */
    public static final String DOMAIN_BRANCH_OFFICE_FILTER = "domainBranchFilter";
    public static final String DOMAIN_CUSTOMGROUP_FILTER = "domainCGFilter";
    public static final String DOMAIN_FILTER = "domainFilter";
    public static final String POLICY_FILTER = "policyFilter";

    @Override
    public DCLiteFilter fetchValuesForFilter(String filterName, DCUser dcUser, MultivaluedMap paramMap) {
        DCGeneralLiteFilterValueFetchImpl generalLiteFilterImpl = new DCGeneralLiteFilterValueFetchImpl();
        try {
            // A null filterName makes the string switch throw NullPointerException, which the
            // catch below logs, so the empty filter is returned.
            switch (filterName) {
                case DOMAIN_FILTER: {
                    List<DCLiteFilterValue> DomainOnlyFilterValue = generalLiteFilterImpl.fetchUserMappedDomainValues(dcUser);
                    // The domain-only filter uses the constructor that takes values directly, so
                    // its result is a single flat list rather than groups.
                    return new DCLiteFilter(filterName, "domain", I18N.getMsg("dc.inv.common._DomainName"), DomainOnlyFilterValue);
                }
                case DOMAIN_BRANCH_OFFICE_FILTER: {
                    List<DCLiteFilterValue> domainFilterValue = generalLiteFilterImpl.fetchUserMappedDomainValues(dcUser);
                    List<DCLiteFilterValue> branchFilterValue = generalLiteFilterImpl.fetchUserMappedBranchOfficeValue(dcUser);

                    DCLiteFilter dcLiteFilter = new DCLiteFilter(filterName);
                    //Domains group

                    DCLiteFilterGroup domainGroup = new DCLiteFilterGroup("domain");
                    DCLiteFilterGroup branchGroup = new DCLiteFilterGroup("branchOffice");

                    List<DCLiteFilterGroup> filterGroupList = new ArrayList<>();

                    domainGroup.setDisplayName(I18N.getMsg("dc.inv.common._DomainName"));
                    domainGroup.setValues(domainFilterValue);


                    branchGroup.setDisplayName(I18N.getMsg("dc.common.REMOTE_OFFICE"));
                    branchGroup.setValues(branchFilterValue);

                    // Domain values always come first in the group list, then branch offices.
                    filterGroupList.add(domainGroup);
                    filterGroupList.add(branchGroup);

                    dcLiteFilter.setFilterGroups(filterGroupList);
                    return dcLiteFilter;
                }
                case DOMAIN_CUSTOMGROUP_FILTER: {
                    List<DCLiteFilterValue> domainFilterValue = generalLiteFilterImpl.fetchUserMappedDomainValues(dcUser);
                    List<DCLiteFilterValue> cgFilterValue = generalLiteFilterImpl.fetchUserMappedCustomGroups(dcUser);

                    DCLiteFilter dcLiteFilter = new DCLiteFilter(filterName);
                    //Domains group

                    DCLiteFilterGroup domainGroup = new DCLiteFilterGroup("domain");
                    DCLiteFilterGroup customGroup = new DCLiteFilterGroup("customGroup");

                    List<DCLiteFilterGroup> filterGroupList = new ArrayList<>();

                    domainGroup.setDisplayName(I18N.getMsg("dc.inv.common._DomainName"));
                    domainGroup.setValues(domainFilterValue);


                    customGroup.setDisplayName(I18N.getMsg("dc.admin.cg.CG"));
                    customGroup.setValues(cgFilterValue);

                    // Custom groups follow the same order as the branch-office case: domain group
                    // first, then custom groups.
                    filterGroupList.add(domainGroup);
                    filterGroupList.add(customGroup);

                    dcLiteFilter.setFilterGroups(filterGroupList);
                    return dcLiteFilter;
                }
                case POLICY_FILTER: {
                        List<DCLiteFilterValue> autoUpdatePolicyList = fetchAutoUpdatePolicyList();
                        // POLICY_FILTER is passed as both the filter name and the second
                        // constructor argument, whatever name was asked for.
                        DCLiteFilter filter_asstes_type = new DCLiteFilter(POLICY_FILTER, POLICY_FILTER, I18N.getMsg("dc.sd.package.autoupdate_auto_update_policy"),autoUpdatePolicyList);
                        return filter_asstes_type;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception in Fetching/Constructing Values for  Config Filter : " + filterName, ex);
        }
        // Reached for any name not in the switch and after any caught exception, so callers always
        // get a non-null filter.
        return new DCLiteFilter(filterName);
    }
    /**
     * Turns the handler's policy map into filter values, one per entry of "autoUpdatePolicies", in
     * the order the list holds them, pairing policyId with policyName.
     */
    public List<DCLiteFilterValue> fetchAutoUpdatePolicyList() throws Exception{
        List<DCLiteFilterValue> autoUpdatePolicyList = new ArrayList<>();
        HashMap policyMap = AutoUpdatePolicyHandler.getInstance().getAutoUpdatePolicesList();
        // If the key is missing the list is null and the loop throws NullPointerException, and a
        // list of another type throws ClassCastException. Both propagate to the caller, where
        // fetchValuesForFilter logs them and returns the empty filter.
        ArrayList<HashMap> policyList = (ArrayList) policyMap.get("autoUpdatePolicies");
        for(HashMap policyDetails : policyList){
            DCLiteFilterValue policyValue = new DCLiteFilterValue(policyDetails.get("policyId"),policyDetails.get("policyName"));
            autoUpdatePolicyList.add(policyValue);
        }
        return autoUpdatePolicyList;
    }
}
