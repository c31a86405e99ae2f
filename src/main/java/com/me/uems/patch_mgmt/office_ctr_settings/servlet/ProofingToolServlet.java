/*
 * Handles agent POSTs that carry Office proofing-tool IDs as XML agent parameters and records each
 * ID not yet stored. doPost reads the XML body and, for the proofingToolUpdate action, hands it as
 * a string to updateO365ProofingTools. That method turns it into a DataObject, flattens it to
 * properties via convertDOToProps, and validates the comma-separated IDs. It then inserts the
 * missing rows, regenerates the Office CTR settings XML, and may trigger a re-download. Errors are
 * logged, not returned, so the response is never written.
 */
package com.me.uems.patch_mgmt.office_ctr_settings.servlet;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.patch.util.Utils;
import com.me.uems.patch_mgmt.common.factory.PatchAPIFactoryProvider;
import com.me.uems.patch_mgmt.office_ctr_settings.util.OfficeCTRUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

public class ProofingToolServlet extends HttpServlet{

    private static final Logger PM_LOGGER = Logger.getLogger("PatchManagementLogger");
    String sourceClass="ProofingToolServlet";
    
    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response) {
        try {
        final String actionToCall = request.getParameter("actionToCall");
            PM_LOGGER.log(Level.INFO, "ProofingToolServlet : actionToCall : "  +actionToCall);
            final SecurityRequestWrapper secureRequest = SecurityRequestWrapper.getInstance(request);
            // The XML body is read before the action is checked, so a body problem surfaces in the
            // catch below even for other actions.
            Element element = secureRequest.getXMLParameter("zoho-inputstream");
            
        // Any other action value is ignored silently after logging it above.
        if(actionToCall.equals("proofingToolUpdate")){
            Utils utils = new Utils();
            String strXml = utils.XMLElementToXMLString(element);
            updateO365ProofingTools(strXml);
        }
        }
        catch (Exception ex) {
            PM_LOGGER.log(Level.SEVERE,"Exception in ProofingToolServlet.doPost ",ex);
        }
    }
    
    /**
     * Builds a name-to-value map from every AgentParams row; a DataAccessException is logged and
     * the properties gathered so far are returned.
     */
    private Properties convertDOToProps(DataObject dataObject){
        String sourceMethod = "convertDOToProps";
        Properties props = new Properties();
        try {
            Iterator iter = dataObject.getRows("AgentParams");
            while(iter.hasNext())
            {
                Row paramsRow = (Row)iter.next();
                String key = (String)paramsRow.get("PARAM_NAME");
                String value = (String)paramsRow.get("PARAM_VALUE");
                // If two rows share a PARAM_NAME, the later row's value replaces the earlier one.
                props.put(key, value);
            }
            } catch (DataAccessException ex) {
                SyMLogger.error(PM_LOGGER, sourceClass, sourceMethod,"Exception while converting agent-params-data to props",ex);
            }
        return props;
    }
    
    private void updateO365ProofingTools(String strXml){
        String sourceMethod = "updateO365ProofingTools";
        try {
            // The posted XML is parsed as a DataObject; an empty result only logs and skips all
            // updates.
            DataObject agentParamsDO = SyMUtil.convertXMLToDO(strXml.getBytes());
            if(!agentParamsDO.isEmpty()){
            Properties props = convertDOToProps(agentParamsDO);
            SyMLogger.info(PM_LOGGER, sourceClass, sourceMethod, "AgentParams received : "+props);
            // A missing OFFICE_PROOFING_TOOL_ID throws here and is logged with the raw XML by the
            // outer catch.
            String[] ptIDs = props.get("OFFICE_PROOFING_TOOL_ID").toString().split(",");
            List proofingToolID = Arrays.asList(ptIDs);
            OfficeCTRUtil officeCTRUtil = OfficeCTRUtil.getInstance();
            // The check receives its own mutable copy of the IDs, separate from the fixed-size
            // list iterated below.
            if (officeCTRUtil.checkProofingToolList(new ArrayList<>(Arrays.asList(ptIDs)))){
                if(proofingToolID != null && !proofingToolID.isEmpty()){
                    Iterator ptIter = proofingToolID.iterator();
                    int newPt = 0;
                    while(ptIter.hasNext()){
                        // Each ID becomes a candidate row that is also the lookup key, so only IDs
                        // absent from O365CTRProofingTools are inserted. For example, posting
                        // "12,34" when 12 is already stored adds one row and leaves newPt at 1.
                        Row ptRow = new Row("O365CTRProofingTools");
                        ptRow.set("PROOFING_LANGUAGE_ID",ptIter.next());
                        DataObject ptDO = SyMUtil.getPersistence().get("O365CTRProofingTools",ptRow);
                        if(ptDO==null || ptDO.isEmpty()){
                            ptDO = SyMUtil.getPersistence().constructDataObject();
                            ptDO.addRow(ptRow);
                            SyMUtil.getPersistence().add(ptDO);
                            newPt++;
                        }
                    }
                    // The settings XML is regenerated after every valid post, even when nothing
                    // new was inserted.
                    officeCTRUtil.generateOfficeCTRSettingsXML();
                    // A re-download for new languages happens only if at least one row was added
                    // and re-download is enabled.
                    if(newPt>0){
                        if(officeCTRUtil.isReDownloadEnabled()){
                           PatchAPIFactoryProvider.getOfficeCTRSettingsAPI().reDownloadForNewLang();
                        }
                    }
                }else {
                  SyMLogger.info(PM_LOGGER, sourceClass, sourceMethod, "Proofing Tool IDs not posted from Agent. Ignoring Status");
                }
            }
            else {
                 SyMLogger.info(PM_LOGGER, sourceClass, sourceMethod, "Proofing Tool IDs posted are invalid.");
            }
            }
            else {
                SyMLogger.info(PM_LOGGER, sourceClass, sourceMethod, "Empty data is posted to agent-params-data queue");
            }
        } catch (Exception ex) {
            SyMLogger.error(PM_LOGGER, sourceClass, sourceMethod, "Caught exception while processing proofing tool data: "+strXml,ex);
        }
    }
}
