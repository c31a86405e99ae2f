/*
 * Renders the agent status and risk status cells of a device table from per-device maps prepared
 * before rendering, keyed by the row's Resource.RESOURCE_ID. renderCell lets the default
 * transformer render first, then acts only on the two matching column names. For render type 4 it
 * attaches a JSON payload with the status code. For any other render type it replaces the cell
 * value with a localized label.
 */
package com.adventnet.sym.webclient.mdm.inv;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.mdm.server.mtd.datahandler.MTDIntegrationDataHandler;
import com.me.mdm.webclient.transformer.TransformerUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MTDTransformer extends DefaultTransformer 
{

    private Logger logger = Logger.getLogger(MTDTransformer.class.getName());

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception
    {
        try
        {
            // Default rendering runs first, so cells in other columns, and these cells when an
            // exception occurs below, keep its output.
            super.renderCell(tableContext);
            ViewContext vc =tableContext.getViewContext();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnalias = tableContext.getPropertyName();
            Boolean isExport = Boolean.FALSE;
            int reportType = tableContext.getViewContext().getRenderType();
            // A null resource id fails the unboxing and throws. The exception is caught and
            // logged, and the default rendering stays.
            long resourceIdforCheck = (Long) tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID");
            // Only render type 4 counts as non-export and gets the JSON payload; every other type
            // gets text.
            if (reportType != 4)
            {
                isExport = Boolean.TRUE;
            }
            tableContext.getViewContext().getUniqueId();
            tableContext.getPropertyValue();
            if (columnalias.equals("MTDStatus.AgentStatus"))
            {
                MTDIntegrationDataHandler.AgentStatus agentStatus = getDeviceAgentStatus(vc, resourceIdforCheck);
                if(!isExport)
                {
                    JSONObject payloadData = new JSONObject();
                    // The payload carries the enum's agentType field rather than a label.
                    payloadData.put("agentStatus", agentStatus.agentType);
                    columnProperties.put("PAYLOAD",payloadData);
                }else
                {
                    // Any agent status without a case below keeps the "--" key.
                    String value = "--";
                    switch(agentStatus)
                    {
                        case NONE: value = "--";
                            break;
                        case ACTIVE: value = "dc.wc.inv.common.Active";
                            break;
                        case INACTIVE: value = "mdm.mtd.chkpt.status.Inactive";
                            break;
                        case PROVISIONED: value = "mdm.mtd.chkpt.status.provisioned";
                            break;
                    }
                    // The chosen value is a message key, which I18N localizes before it is stored.
                    columnProperties.put("VALUE",I18N.getMsg(value));
                }

            }
            if (columnalias.equals("MTDStatus.RiskStatus"))
            {
                MTDIntegrationDataHandler.RiskStatus riskStatus = getDeviceRiskStatus(vc, resourceIdforCheck);
                if(!isExport)
                {
                    JSONObject payloadData = new JSONObject();
                    // The payload carries the enum's type field rather than a label.
                    payloadData.put("riskStatus", riskStatus.type);
                    columnProperties.put("PAYLOAD",payloadData);
                }else
                {
                    // Any risk status without a case below is shown with the LOW key.
                    String value = "dc.common.LOW";
                    switch(riskStatus)
                    {
                        case NONE: value = "mdm.common.none";
                            break;
                        case HIGH: value = "dc.rc.rdsperfTran.high";
                            break;
                        case MEDIUM: value = "dc.rc.rdsperfTran.medium";
                            break;
                        case LOW: value = "dc.common.LOW";
                            break;
                    }
                    columnProperties.put("VALUE",I18N.getMsg(value));
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Exception occurred in renderCell", (Throwable)e);
        }
    }

    /**
     * Returns NONE when the map is absent or has no entry for the device.
     */
    private MTDIntegrationDataHandler.RiskStatus getDeviceRiskStatus(ViewContext vc, Long resourceId) throws Exception
    {
        // The map is keyed by Long, which matches the boxed resourceId passed in.
        HashMap<Long, MTDIntegrationDataHandler.RiskStatus> hashMap = (HashMap<Long, MTDIntegrationDataHandler.RiskStatus>) TransformerUtil.getPreValuesForTransformer(vc, "MTD_RISK_MAP");
        return (hashMap != null && hashMap.get(resourceId) != null) ? hashMap.get(resourceId) : MTDIntegrationDataHandler.RiskStatus.NONE;
    }

    /**
     * Returns NONE when the map is absent or has no entry for the device.
     */
    private MTDIntegrationDataHandler.AgentStatus getDeviceAgentStatus(ViewContext vc, Long resourceId) throws Exception
    {
        HashMap<Long, MTDIntegrationDataHandler.AgentStatus> hashMap= (HashMap<Long, MTDIntegrationDataHandler.AgentStatus>) TransformerUtil.getPreValuesForTransformer(vc, "MTD_AGENT_MAP");
        return (hashMap != null && hashMap.get(resourceId) != null) ? hashMap.get(resourceId) : MTDIntegrationDataHandler.AgentStatus.NONE;
    }

}
