/*
 * Builds the model for one summary table in the PDF report, choosing its content by the dataType
 * in the template's data config. Each recognized type fills renderData from the utility for the
 * collection ID in the metadata, and every type except collectionData also adds a header list. The
 * column order is then derived from the type, the render data and, for categoryData only, the
 * category map. DeploymentTSSummaryTableTemplateRenderer consumes the returned map.
 */
package com.me.uems.patch_mgmt.deployment.troubleshooting.reports.pdf.dataprovider;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.ems.report.pdf.PDFException;
import com.me.ems.report.pdf.PDFViewContext;
import com.me.ems.report.pdf.template.dataprovider.TemplateDataProvider;
import com.me.uems.patch_mgmt.deployment.troubleshooting.api.v1.model.DeploymentTSReportStatus;
import com.me.uems.patch_mgmt.deployment.troubleshooting.constants.DeploymentTSConstants;
import com.me.uems.patch_mgmt.deployment.troubleshooting.util.DeploymentTroubleshootingUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentTSSummaryDataProvider extends TemplateDataProvider {

    private Logger logger = Logger.getLogger("PatchManagementLogger");

    @Override
    public Object fetchModel(PDFViewContext context, HashMap templateConfig) throws PDFException {
        String sourceMethod = "fetchModel";
        Long collectionID = (Long) context.getPdfMeta().get("collectionID");
        DeploymentTSReportStatus  deploymentTSReportStatus= (DeploymentTSReportStatus) context.getPdfMeta().get("reportStatus");
        HashMap dataContext = (HashMap) templateConfig.get("data");
        // This runs outside the try, so a missing dataType entry throws a NullPointerException
        // that is not wrapped.
        String dataType = dataContext.get("dataType").toString();
        // Stays null unless the type is categoryData, and is passed as null to the column-order
        // call for every other type.
        HashMap categoryData = null;
        HashMap data = new HashMap();
        try {
            Long loginId = (ApiFactoryProvider.getAuthUtilAccessAPI()).getLoginID();
            // The four checks are case-insensitive and mutually exclusive; an unknown type matches
            // none of them, so renderData stays absent and null is passed on below.
            if (dataType.equalsIgnoreCase("collectionData")) {
                data.put("renderData", DeploymentTroubleshootingUtil.getInstance().getTroubleShootCollectionDetails(collectionID));
                // Only collectionData carries the report status, so only that summary table
                // advances report progress when it is rendered.
                data.put("reportStatus",deploymentTSReportStatus);
            }
            if (dataType.equalsIgnoreCase("categoryData")) {
                categoryData = DeploymentTroubleshootingUtil.getInstance().getTroubleShootCategoryData(collectionID, loginId);
                data.put("renderData", categoryData);
                data.put("headerData", DeploymentTroubleshootingUtil.getInstance().getTroubleShootHeaders("categoryData"));
            }
            if (dataType.equalsIgnoreCase("preDeploymentSummaryData")) {
                data.put("renderData", DeploymentTroubleshootingUtil.getInstance().getTroubleShootSummaryData(collectionID, loginId, DeploymentTSConstants.EPM_PRE_DEPLOYMENT_TYPE));
                data.put("headerData", DeploymentTroubleshootingUtil.getInstance().getTroubleShootHeaders("preDeploymentSummaryData"));
            }
            if (dataType.equalsIgnoreCase("postDeploymentSummaryData")) {
                data.put("renderData", DeploymentTroubleshootingUtil.getInstance().getTroubleShootSummaryData(collectionID, loginId, DeploymentTSConstants.EPM_POST_DEPLOYMENT_TYPE));
                data.put("headerData", DeploymentTroubleshootingUtil.getInstance().getTroubleShootHeaders("postDeploymentSummaryData"));
            }
            // Runs for every type after the branches above, because the renderer builds its rows
            // from orderData.
            data.put("orderData", DeploymentTroubleshootingUtil.getInstance().getTroubleShootExportColumnOrder(dataType, (HashMap) data.get("renderData"), categoryData));
            data.put("dataType", dataType);
            logger.log(Level.INFO, "Deployment TS Report=> Collection Id :" + collectionID + " summary data type:" + dataType);
            return data;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred in method" + sourceMethod);
            throw new PDFException("Exception in getting data for data type" + dataType, e);
        }

    }

}
