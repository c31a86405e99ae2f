/*
 * Windows flavour of the modern management integration. It narrows compatible-resource queries to
 * Windows 10 and Windows 11 computers before the parent class runs them. It hands managed-computer
 * details to the inherited device processing. It also turns a user-assignment JSON record into the
 * Properties a legacy agent command needs.
 */
package com.me.dc.integration.mdm.windows;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.me.dc.integration.mdm.ModernMgmtHandler;
import com.me.dc.integration.mdm.UEMConstants;

import java.nio.charset.Charset;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.catalina.util.URLEncoder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Windows - DC Modern Management integration handler
 */

public class WindowsModernMgmtHandler extends ModernMgmtHandler
{

    public WindowsModernMgmtHandler(Integer operationType)
    {
        // Fixes the platform to Windows modern management and passes the operation type through
        // unchanged.
        super(UEMConstants.MODERN_MGMT_WINDOWS, operationType);
    }

    @Override
    public JSONObject getModernMgmtCompatibleResources(Criteria smCriteria) throws DataAccessException,JSONException
    {
        // The asterisks make these LIKE patterns, so any OS name containing "Windows 10" or
        // "Windows 11" matches.
        Criteria osCriteria =new Criteria(Column.getColumn("Computer", "OS_NAME"),"*Windows 10*",QueryConstants.LIKE,false);
        osCriteria =  osCriteria.or(new Criteria(Column.getColumn("Computer", "OS_NAME"),"*Windows 11*",QueryConstants.LIKE,false));
        // With no caller criteria the OS filter is used alone; otherwise it is ANDed on, so the
        // caller's filter still applies but only Windows 10/11 rows remain.
        smCriteria = ((smCriteria == null) ? osCriteria : smCriteria.and(osCriteria));
        return super.getModernMgmtCompatibleResources(smCriteria);
    }

    @Override
    public JSONObject modernMgmtCapableResourceManaged(JSONObject managedComputerDetails){
        // Windows adds no step of its own here and uses the inherited processing.
        return processDevicesForModernMgmt(managedComputerDetails);
    }

    @Override
    public Properties getAssignUserPropertiesForLegacyAgent(JSONObject resourceUserAssignedDetails)
    {
        Properties commandProps = new Properties();
        // Every value is read before any property is set, so a missing key here usually yields an
        // empty Properties object.
        try
        {
            String serialNumber = resourceUserAssignedDetails.optString("SERIAL_NUMBER", null);
            Long customerID = resourceUserAssignedDetails.getLong("MDM_CUSTOMER_ID");
            String userName = resourceUserAssignedDetails.get("NAME").toString();
            String domainName = resourceUserAssignedDetails.get("DOMAIN_NETBIOS_NAME").toString();
            String emailAddress = resourceUserAssignedDetails.get("EMAIL_ADDRESS").toString();
            // Builds a user@domain name from the NetBIOS domain, e.g. "user" and "DOMAIN" give
            // "user@DOMAIN".
            String upn = userName + "@" + domainName;
            String zapiKey = resourceUserAssignedDetails.get("ZAPIKEY").toString();
            String templateToken = resourceUserAssignedDetails.get("TEMPLATE_TOKEN").toString();
            String serverURL = resourceUserAssignedDetails.get("ServerUrl").toString();

            commandProps.put("UserName",upn);
            commandProps.put("zapikey",zapiKey);
            commandProps.put("templateToken",templateToken);
            commandProps.put("Customer_id",customerID);
            // Only the serial number is URL-encoded as UTF-8; the other values are stored as read.
            commandProps.put("SerialNumber",new URLEncoder().encode(serialNumber, Charset.forName("UTF-8")));
            commandProps.put("MDMUserName", emailAddress);
            commandProps.put("ServerUrl",serverURL);
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception in Windows getAssignUserPropertiesForLegacyAgent()", ex);
        }
        // Returned even after an exception, so callers may receive empty or partly filled
        // properties.
        return commandProps;
    }

}
