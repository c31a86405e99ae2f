/*
 * Turns stored App Guard policy rows into a WindowsAppGuardPayload and builds the matching removal
 * payload. For each policy row, createPayload follows the policy to its rule IDs and sorts the
 * network-limit values of those rules into lists by type. It then loads the App Guard
 * configuration row for the same rules and fills a network isolation payload. That payload's
 * replace-command items are copied into the App Guard payload along with the configuration values.
 */
package com.me.mdm.server.windows.profile.payload.transform;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.adventnet.sym.server.mdm.util.MDMUtil;
import com.me.mdm.server.windows.profile.payload.WindowsNetworkIsolationPayload;
import com.me.mdm.server.windows.profile.payload.WindowsPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

public class DO2WindowsAppGuardPayload extends DO2WindowsPayload
{
   
    /**
     * Reads the App Guard policy rows and returns one payload. The payload and the network
     * isolation helper are created once before the loop, so with several policy rows each pass
     * sets values on the same two objects. Any exception raised while reading rows is logged, and
     * the payload is returned filled only as far as it got.
     */
    @Override
    public WindowsPayload createPayload(DataObject dataObject)
    {
        WindowsAppGuardPayload appguardpayload = new WindowsAppGuardPayload();
        WindowsNetworkIsolationPayload windowsNetworkIsolationPayload = new WindowsNetworkIsolationPayload();
        try
        {
            Iterator iter = dataObject.getRows("WindowsAppGuardPolicy");
            while(iter.hasNext())
            {
                Row windowsAppGuardPolicyRow = (Row) iter.next();
                Long policyID = (Long) windowsAppGuardPolicyRow.get("POLICY_ID");

                // The corporate policy row is found by the same POLICY_ID, and its POLICY_ID then
                // selects the rule mappings. The rule IDs gathered here choose both the
                // network-limit rows and the configuration row below.
                Row corporatePolicyRow = dataObject.getRow("CorporatePolicy", new Criteria(Column.getColumn("CorporatePolicy", "POLICY_ID"), policyID, QueryConstants.EQUAL));
                Iterator ruleToPolicyItr = dataObject.getRows("RuleToPolicy", new Criteria(Column.getColumn("RuleToPolicy", "POLICY_ID"), corporatePolicyRow.get("POLICY_ID"), QueryConstants.EQUAL));
                List<Long> ruleIds = new ArrayList<Long>();
                while(ruleToPolicyItr.hasNext())
                {
                    Row ruleToPolicyRow = (Row) ruleToPolicyItr.next();
                    Long ruleTypeValue = (Long) ruleToPolicyRow.get("RULE_ID");
                    ruleIds.add(ruleTypeValue);
                }
                List<String> domain_name = new ArrayList<String>();
                List<String> protected_domain_name = new ArrayList<String>();
                List<String> ip_range = new ArrayList<String>();
                List<String> enterprise_cloud_resources = new ArrayList<String>();
                List<String> internal_proxyservers = new ArrayList<String>();
                List<String> proxy_servers = new ArrayList<String>();
                List<String> neutral_resources = new ArrayList<String>();                
                // Fetches every network-limit row whose RULE_ID is among this policy's rules.
                // RULE_TYPE picks the list each VALUE goes into, and the default branch drops any
                // type outside 1 to 8.
                Iterator iterEnterpriseNetworkLimit = dataObject.getRows("EnterpriseNetworkLimit", new Criteria(Column.getColumn("EnterpriseNetworkLimit", "RULE_ID"), ruleIds.toArray(), QueryConstants.IN));
                String primary_domain_name = "";
                while(iterEnterpriseNetworkLimit.hasNext())
                {
                    Row enterpriseNetworkLimitRow = (Row) iterEnterpriseNetworkLimit.next();
                    Integer ruleType = (Integer) enterpriseNetworkLimitRow.get("RULE_TYPE");
                    String ruleValue = (String) enterpriseNetworkLimitRow.get("VALUE");
                    switch (ruleType)
                    {
                        case 1:
                            // Only one primary domain is kept: if several type 1 rows exist, the
                            // last one iterated wins.
                            primary_domain_name = ruleValue;
                            break;
                        case 2:
                            domain_name.add(ruleValue);
                            break;
                        case 3:
                            protected_domain_name.add(ruleValue);
                            break;
                        case 4:
                            enterprise_cloud_resources.add(ruleValue);
                            break;
                        case 5:
                            ip_range.add(ruleValue);
                            break;
                        case 6:
                            internal_proxyservers.add(ruleValue);
                            break;
                        case 7:
                            proxy_servers.add(ruleValue);
                            break;
                        case 8:
                            neutral_resources.add(ruleValue);
                            break;
                        default:
                            break;
                    }
                }
                // The primary domain is placed first in the domain list. For example, a type 2 row
                // "a.com" and a type 1 row "corp.com" give the list ["corp.com", "a.com"].
                if(!MDMStringUtils.isEmpty(primary_domain_name))
                {
                    domain_name.add(0, primary_domain_name);
                }               
                // A single configuration row is taken from this policy's rules. Its values are
                // passed to the App Guard setters below just as read.
                Row windowsAppGuardConfigRow = dataObject.getRow("WindowsAppGuardConfig", new Criteria(Column.getColumn("WindowsAppGuardConfig", "RULE_ID"), ruleIds.toArray(), QueryConstants.IN));
                Integer auditLevel = (Integer) windowsAppGuardConfigRow.get("PERFORM_AUDIT");
                Integer allowCameraMic = (Integer) windowsAppGuardConfigRow.get("ALLOW_CAMERA_MIC");
                Integer allowPersistence = (Integer) windowsAppGuardConfigRow.get("ALLOW_PERSISTENCE");
                Integer allowGPU = (Integer) windowsAppGuardConfigRow.get("ALLOW_GPU");                
                Integer allowDefender = (Integer) windowsAppGuardConfigRow.get("ALLOW_APP_GUARD");
                Integer blockNonEnternrise = (Integer) windowsAppGuardConfigRow.get("BLOCK_NON_ENTERPRISE");
                String certs = (String) windowsAppGuardConfigRow.get("CERT_THUMBPRINTS");
                Integer clipboardType = (Integer) windowsAppGuardConfigRow.get("CLIPBOARD_TYPE");
                Integer clipboardSettings = (Integer) windowsAppGuardConfigRow.get("CLIPBOARD_SETTINGS");
                Integer printingSettings = (Integer) windowsAppGuardConfigRow.get("PRINT_SETTINGS");
                Integer saveFiletoHost = (Integer) windowsAppGuardConfigRow.get("SAVE_FILES");
                // Each isolation list is set only when it has entries, so an empty category adds
                // nothing to the isolation payload.
                if(enterprise_cloud_resources.size() > 0) {
                    windowsNetworkIsolationPayload.setEnterpriseCloudResources(enterprise_cloud_resources);
                }
                if(ip_range.size() > 0) {
                    windowsNetworkIsolationPayload.setEnterpriseIPRange(ip_range);
                }
                if(domain_name.size() > 0) {
                    windowsNetworkIsolationPayload.setEnterpriseNetworkDomainNames(domain_name);
                }
                if(neutral_resources.size() > 0) {
                    windowsNetworkIsolationPayload.setNeutralResources(neutral_resources);
                }
                if(internal_proxyservers.size() > 0) {
                    windowsNetworkIsolationPayload.setInternalProxyResources(internal_proxyservers);
                }
                if(proxy_servers.size() > 0) {
                    windowsNetworkIsolationPayload.setProxyServer(proxy_servers);
                }
                // Copies the isolation payload's replace-command request items into the App Guard
                // payload's replace command, so the App Guard payload carries the network entries
                // set just above.
                appguardpayload.getReplacePayloadCommand().setRequestItems(windowsNetworkIsolationPayload.getReplacePayloadCommand().getRequestItems());
                appguardpayload.setAuditLevel(auditLevel);
                // Certificate thumbprints are set only when the stored string is non-empty; the
                // other settings are passed on unconditionally.
                if (!MDMUtil.isStringEmpty(certs)) {
                    appguardpayload.setCerts(certs);
                }
                appguardpayload.setAllowMicCamera(allowCameraMic);
                appguardpayload.setAllowPersistence(allowPersistence);
                appguardpayload.setAllowGPU(allowGPU);
                appguardpayload.setAllowDefender(allowDefender);
                appguardpayload.setBlockNonEnterprise(blockNonEnternrise);
                appguardpayload.setClipboardType(clipboardType);
                appguardpayload.setClipboardSettings(clipboardSettings);
                appguardpayload.setPrintSettings(printingSettings);
                appguardpayload.setSaveFileToHost(saveFiletoHost);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "cannot configure windows EDP payload : ", e);
        }
        return appguardpayload;
    }

    /**
     * Builds a payload that only marks the App Guard settings for deletion; the data object is not
     * read.
     */
    @Override
    public WindowsPayload createRemoveProfilePayload(DataObject dataObject)
    {

        WindowsAppGuardPayload windowsAppGuardPayload = new WindowsAppGuardPayload();
        windowsAppGuardPayload.setDeletePayload();
        return windowsAppGuardPayload;
    }
}
