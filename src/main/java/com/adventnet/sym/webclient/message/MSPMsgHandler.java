/*
 * Rewrites the MSP "allocated computer limit reached" message for the current customer, filling
 * its placeholders with a store link and, when more computers can be given out, a link to edit the
 * customer's limit. modifyMsgProperty edits a Properties bundle in place from the customer's
 * allocated count and the license totals. modifyMessageContent takes an i18n message map, removes
 * the first anchor from the content and turns its text into a link attribute aimed at the store
 * URL. Both build the store URL the same way, appending the did value as a query parameter.
 */
package com.adventnet.sym.webclient.message;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.me.dc.server.license.DCLicenseImplMSP;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public class MSPMsgHandler implements MsgHandler {

    private Logger logger = Logger.getLogger("MSPMsgHandler");

    @Override
    public Properties modifyMsgProperty(Properties msgProperties, Properties userDefined, HttpServletRequest request) throws Exception {

        try {
            long customerID = CustomerInfoUtil.getInstance().getCustomerId();

            // The customer's own allocated computer count; when it is zero the message only needs
            // the store link.
            int noOfAllocatedComp = ((Integer) DBUtil.getValueFromDB("ComputerLimitToCustomerMapping", "CUSTOMER_ID",
                                                                     customerID, "NO_OF_COMPUTERS")).intValue();

            String msgName = (String) msgProperties.get("MSG_NAME");
            String msgContent = (String) msgProperties.get("MSG_CONTENT");
            String storeUrl = I18N.getMsg(ProductUrlLoader.getInstance().getValue("store_url"));
            String didValue = SyMUtil.getDIDValue();
            storeUrl = storeUrl+"?did="+didValue;
            // Other messages, and free licenses, leave the properties untouched; a missing
            // MSG_NAME throws here and is caught below, so the bundle comes back unchanged.
            if (msgName.equalsIgnoreCase("MSP_ALLOCATED_LIMIT_REACHED_WRITE") && !LicenseProvider.getGeneralLicenseAPI().isFreeLicense()) {


                if (noOfAllocatedComp == 0) {
                    msgContent = msgContent.replace("{1}", "");
                    msgContent = msgContent.replace("{0}", storeUrl);
                } else {
                    String totalCmptrs = LicenseProvider.getInstance().getNoOfWorkstationEndpointLicense();
                    int totalNoOfCmptrs = 0;
                    // Under an evaluation license the total stays 0, so the remaining count
                    // computed below is zero or negative and the increase-limit link is still
                    // built.
                    if (!LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense()) {
                        totalNoOfCmptrs = Integer.parseInt(totalCmptrs);
                    }

                    DCLicenseImplMSP dcl = new DCLicenseImplMSP();
                    // The thread's skip-customer-filter value is saved and put back after the
                    // cross-customer total, so whatever that call leaves in the thread-local does
                    // not carry over to later work on this thread.
                    String previousCustomerFilterVal = CustomerInfoThreadLocal.getSkipCustomerFilter();
                    int totalnoOfAllocatedComp = dcl.getTotalComputersAllocated();
                    CustomerInfoThreadLocal.setSkipCustomerFilter(previousCustomerFilterVal);

                    String increaseLimit = "";
                    // Example: 100 licensed and 100 allocated to all customers gives 0, so no
                    // increase link is offered; 100 and 80 gives 20, so the edit link is offered
                    // followed by " or " before the store link.
                    int remainingCmptrs = totalNoOfCmptrs - totalnoOfAllocatedComp;
                    if (remainingCmptrs == 0 && !LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense()) {
                        increaseLimit = "";
                    } else {
                        // Points at this customer's edit page, where the limit can be raised.
                        String editLink = "/webclient#/uems/admin/customers/" + customerID + "/edit";


                        increaseLimit = I18N.getMsg("desktopcentral.admin.increase_computer_limit", new Object[]{
                                            editLink});
                    }

                    if (LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense()) {
                        // For evaluation licenses the "{1}" token plus the buy-additional-license
                        // text is swapped for the increase link, so no buying option is shown and
                        // "{0}" is not filled.
                        msgContent = msgContent.replace("{1}" + I18N.getMsg("desktopcentral.admin.buy_additional_license"), increaseLimit);
                    } else {
                        if (remainingCmptrs == 0) {
                            msgContent = msgContent.replace("{1}", increaseLimit);
                        } else {
                            msgContent = msgContent.replace("{1}", increaseLimit + " or ");
                        }
                        msgContent = msgContent.replace("{0}", storeUrl);

                    }
                }

                // Written back only on this path, so the bundle changes only for this message.
                msgProperties.put("MSG_CONTENT", msgContent);
            }
        } catch (Exception ex) {
            this.logger.log(Level.WARNING, "Exception in MSPMsgHandler", ex);
        }

        return msgProperties;
    }
    
     public Map modifyMessageContent(Row msgContentRow, Long userID, ArrayList<Long> customerIDList, MultivaluedMap<String,String> userDefinedAttributes) throws Exception {
        Map messageMap = MessageProvider.getInstance().getI18NMessageMap(msgContentRow);
        String messageName = (String) messageMap.get("name");
        String messageTitle = (String) messageMap.get("title");
        String messageContent = (String) messageMap.get("content");
        Map messageAttributeDetails = (Map) messageMap.get("messageAttributes");

        String customerID = CustomerInfoThreadLocal.getCustomerId();
        
        // A customer ID of "-1" hides every message; "all" hides only this one, since it concerns
        // a single customer.
        if("-1".equalsIgnoreCase(customerID)){
            return null;
        }
        else if("all".equalsIgnoreCase(customerID) && "MSP_ALLOCATED_LIMIT_REACHED_WRITE".equals(messageName)){
            return null;
        }
        if ("MSP_ALLOCATED_LIMIT_REACHED_WRITE".equals(messageName)){
            int indexOfOpenAnchorTag= messageContent.indexOf("<a>");
            int indexOfCloseAnchorTag= messageContent.indexOf("</a>");
            if (indexOfOpenAnchorTag != -1 && indexOfCloseAnchorTag != -1) {
                    // Example: "Buy <a>more</a> now" gives "<a>more</a>", where the +4 takes in
                    // "</a>"; the tags are then stripped to "more" and every copy of the anchor is
                    // removed, leaving "Buy  now".
                    String linkSubString = messageContent.substring(indexOfOpenAnchorTag, indexOfCloseAnchorTag + 4);
                    String replaceString = linkSubString;
                    linkSubString = linkSubString.replaceAll("<a>", "");
                    linkSubString = linkSubString.replaceAll("</a>", "");
                    messageContent = messageContent.replace(replaceString, "");
                    
                    String storeURL = I18N.getMsg(ProductUrlLoader.getInstance().getValue("store_url"));
                    String didValue = SyMUtil.getDIDValue();
                    storeURL = storeURL+"?did="+didValue;
                    // The anchor text becomes a "link" attribute that opens the did-tagged store
                    // URL in a new window.
                    messageAttributeDetails = MessageProvider.getInstance().getMessageAttributeMap(messageAttributeDetails,linkSubString,"link",storeURL,"_blank");
            }
             
        }

        // A new map holding the four keys is returned even when nothing was changed.
        Map messageContentMap = new HashMap();
        messageContentMap.put("name", messageName);
        messageContentMap.put("title", messageTitle);
        messageContentMap.put("content", messageContent);
        messageContentMap.put("messageAttributes", messageAttributeDetails);

        return messageContentMap;
    }
}
