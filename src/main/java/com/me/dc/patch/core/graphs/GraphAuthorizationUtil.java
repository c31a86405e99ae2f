/*
 * Decides whether the current user may see a given graph. A fixed map lists, for certain graph
 * ids, the roles that grant access, and holding any one of them is enough. Graph ids missing from
 * the map are open to every user. For a mapped id the user must hold a listed role, and
 * MSPCustomerService must report the current customer as accessible to that user. If a lookup
 * fails, unmapped ids are still allowed and mapped ids are denied.
 */
package com.me.dc.patch.core.graphs;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.me.dc.msp.api.v1.service.MSPCustomerService;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.uac.api.v1.service.DCCoreUserService;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class GraphAuthorizationUtil {

    public static Logger logger = Logger.getLogger(GraphDataProducer.class.getName());
    /**
     * Built once for each instance when it is constructed; it is never changed afterwards.
     */
    private final HashMap<String, List<String>> graphToRoleMap = initializeGraphToRoleMap();

    private HashMap<String, List<String>> initializeGraphToRoleMap() {

        HashMap<String, List<String>> graphToRoleMap = new HashMap<>();
        graphToRoleMap.put("network_scan_summary",new ArrayList<>(Arrays.asList("PatchMgmt_Read","VulnerabilityMgmt_Read")));
        graphToRoleMap.put("patch_status_summary",new ArrayList<>(Arrays.asList("PatchMgmt_Read","VulnerabilityMgmt_Read")));
        graphToRoleMap.put("system_health_summary",new ArrayList<>(Arrays.asList("PatchMgmt_Read","VulnerabilityMgmt_Read","Report_Read")));
        graphToRoleMap.put("apdDeploymentGraph",new ArrayList<>(Arrays.asList("PatchMgmt_Read")));
        graphToRoleMap.put("systemComplianceSummary",new ArrayList<>(Arrays.asList("PatchMgmt_Read","Report_Read")));
        graphToRoleMap.put("patch_config_execution_summary",new ArrayList<>(Arrays.asList("PatchMgmt_Read")));
        graphToRoleMap.put("severity_counts",new ArrayList<>(Arrays.asList("PatchMgmt_Read","VulnerabilityMgmt_Read")));
        graphToRoleMap.put("roComplianceSummary",new ArrayList<>(Arrays.asList("PatchMgmt_Read","Report_Read")));
        graphToRoleMap.put("agent_not_in_contact_summary",new ArrayList<>(Arrays.asList("PatchMgmt_Read")));
        graphToRoleMap.put("biosProtectedSummary", new ArrayList<>(Arrays.asList("PatchMgmt_Read")));
        graphToRoleMap.put("secPolicyPendingMacSystems", new ArrayList<>(Arrays.asList("PatchMgmt_Read")));
        graphToRoleMap.put("patchComplianceGraph",new ArrayList<>(Arrays.asList("PatchMgmt_Read","Report_Read")));
        graphToRoleMap.put("quarantine_compliance_summary",new ArrayList<>(Arrays.asList("VulnerabilityMgmt_Read")));
        graphToRoleMap.put("nwdevice_execution_status_summary",new ArrayList<>(Arrays.asList("NetworkDeviceMgmt_Read")));
        graphToRoleMap.put("network_device_scan_summary",new ArrayList<>(Arrays.asList("NetworkDeviceMgmt_Read")));
        graphToRoleMap.put("vulnerable_computers_dpo",new ArrayList<>(Arrays.asList("Common_Read")));
        return graphToRoleMap;

    }

    /**
     * Returns true for any graph id not in the map, even when the user lookups below fail.
     */
    public boolean checkIfValidUser(String graphId) {

        boolean validUser = true;

        try {

            Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
            Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            // The user record is fetched even for unmapped graphs. If that fetch throws, the catch
            // still grants access to an unmapped id.
            DCUser dcUser = DCCoreUserService.getInstance().getLoginDataForUser(loginId);
            
                if (graphToRoleMap.containsKey(graphId)) {
                    // Because of short-circuit evaluation, the customer-access check runs only
                    // when the role check has passed.
                    validUser = isUserInRole(graphId)&&MSPCustomerService.isCustomerAccessibileByUser(customerId, dcUser);
                }
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception occured while checking if valid user : " + e);
            // On failure, mapped graphs are denied and unmapped graphs stay allowed.
            validUser = !graphToRoleMap.containsKey(graphId);
        }

        return validUser;
    }

    private boolean isUserInRole(String graphId) {

        boolean userInRole = false;

        try {
            List<String> userRoles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
            List<String> graphAccessibleRoles = graphToRoleMap.get(graphId);
            // Keeps the graph's allowed roles that the user also holds. For example,
            // system_health_summary allows [PatchMgmt_Read, VulnerabilityMgmt_Read, Report_Read],
            // so a user with only [Report_Read] leaves [Report_Read] and passes.
            List<String> userApplicableRoles = graphAccessibleRoles.stream().filter(userRoles::contains).collect(Collectors.toList());
            if(!userApplicableRoles.isEmpty()) {
                userInRole = true;
            }
        } catch (Exception e) {
            // Any failure, such as the role lookup throwing, leaves the result false, so the graph
            // is denied.
            logger.log(Level.INFO,"Exception occured while checking if user is in role : " + e);
        }

        return userInRole;
    }

}
