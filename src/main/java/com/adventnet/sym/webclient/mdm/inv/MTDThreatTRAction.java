/*
 * Limits a device table to rows whose ManagedDevice.MANAGED_STATUS equals 2, and after the rows
 * are fetched loads per-device risk and agent status so the cell transformer can render those
 * columns. setCriteria ANDs its condition onto any existing criteria and then delegates to the
 * superclass. postModelFetch collects the fetched resource ids, queries the handler for the
 * CHECKPOINT type, and stores both result maps on the request under TRANSFORMER_PRE_DATA.
 */
package com.adventnet.sym.webclient.mdm.inv;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.webclient.mdm.MDMEmberTableRetrieverAction;
import com.me.devicemanagement.framework.webclient.common.DMWebClientCommonUtil;
import com.me.mdm.server.mtd.datahandler.MTDIntegrationDataHandler;
import com.me.mdm.server.mtd.datahandler.model.MTDIntegrationModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MTDThreatTRAction extends MDMEmberTableRetrieverAction
{

    private static final Logger LOGGER = Logger.getLogger("MTDLogger");

    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {

        try
        {
            Criteria finalCriteria = selectQuery.getCriteria();
            Criteria enrolledCriteria = new Criteria(new Column("ManagedDevice", "MANAGED_STATUS"), new Integer(2), QueryConstants.EQUAL,false);
            if(finalCriteria != null){
                selectQuery.setCriteria(finalCriteria.and(enrolledCriteria));
            }else{
                selectQuery.setCriteria(enrolledCriteria);
            }
        }
        catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception in MTDTr Action ", e);
        }
        // Runs even when building the criteria failed, so the superclass still applies its own
        // criteria.
        super.setCriteria(selectQuery, viewCtx);
    }

    @Override
    public void postModelFetch(ViewContext viewContext)
    {
        DMWebClientCommonUtil dmWebClientCommonUtil = new DMWebClientCommonUtil();
        // These are the resource ids of the rows just fetched, and only these devices are looked
        // up.
        ArrayList<Long> deviceList = (ArrayList<Long>) dmWebClientCommonUtil.getColumnValues(viewContext,"Resource.RESOURCE_ID");
        MTDIntegrationDataHandler mtdIntegrationDataHandler = MTDIntegrationDataHandler.getInstance(MTDIntegrationModel.TYPE.CHECKPOINT);
        try
        {
            HashMap transformData = new HashMap();
            // The keys MTD_RISK_MAP and MTD_AGENT_MAP match the names MTDTransformer looks up for
            // each cell.
            transformData.put("MTD_RISK_MAP", mtdIntegrationDataHandler.getDeviceRiskStatus(deviceList));
            transformData.put("MTD_AGENT_MAP", mtdIntegrationDataHandler.getDeviceMTDAgentStatus(deviceList));
            viewContext.getRequest().setAttribute("TRANSFORMER_PRE_DATA", transformData);
        }
        catch (DataAccessException e)
        {
            // On failure the request attribute is not set, and rendering goes on without the maps.
            LOGGER.log(Level.SEVERE, "Exception in MTDTr Action ", e);
        }
    }
}
