/*
 * Handles queued USB report items, taking one of two paths by queue data type. Type 101 carries a
 * JSON array of USB policy data, which is handed on to be stored against the queue item's customer
 * ID. Any other type is parsed as XML into a DataObject. The computer's details are filled in from
 * that DataObject before both are passed to USBDataPopulator. Every exception is logged and
 * swallowed, so processData always returns normally.
 */
package com.adventnet.sym.server.usb;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.usb.ComputerDetails;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.xml.sax.SAXParseException;

public class USBDataProcessor extends DCQueueDataProcessor {

    Logger logger = Logger.getLogger("USBReportLogger");
    Logger errlogger = Logger.getLogger("USBReportErrLogger");

    /**
     * Queue data type that selects the JSON policy-report path rather than the XML event path.
     */
    private static final int USB_DEVICE_POLICY_REPORT = 101;
    private static String sourceClass = "USBDataProcessor";
    

    /**
     * Encodes the text as UTF-8 bytes before parsing. Any failure is logged and then rethrown, so
     * the caller can still act on a SAXParseException.
     */
    private DataObject ConvertXMLtoDO(String strXMLBuilder) throws Exception {
        DataObject doXML = null;
        try {
            logger.log(Level.INFO, "Going to convert USB XML to Do");
            doXML = SyMUtil.convertXMLToDO(strXMLBuilder.getBytes(StandardCharsets.UTF_8));
            logger.log(Level.INFO, "Successfully Converted USB XML to Do");
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception while converting StringReader to DO. ", exp);
            throw exp;
        }
        return doXML;
    }

    /**
     * Copies the string and drops every character with a code below 32 or equal to 127. Tab, line
     * feed and carriage return are among the characters removed, while characters above 127 are
     * kept.
     */
    private String removeNonPrintableChar(String strReceivedXML) throws Exception {
        try {
            int size = strReceivedXML.length();
            errlogger.log(Level.INFO, "Enter into removeNonPrintableChar with size :" + size);
            StringBuilder builder = new StringBuilder(size);
            for (int i = 0; i < size; i++) {
                char c = strReceivedXML.charAt(i);
                int charCode = (int) c;
                if (charCode > 31 && charCode != 127) {
                    builder.append(c);
                }
            }
            errlogger.log(Level.WARNING, "[removeNonPrintableChar] : End of the function!!");
            return builder.toString();
        } catch (Exception ex) {
            errlogger.log(Level.SEVERE, "Exception while removing non-printable characters from XML.", ex);
            throw ex;
        }
    }

    @Override
    public void processData(DCQueueData qData) {
        DataObject usbXMLDo = null;

        try {
            logger.log(Level.INFO, "Entering to USB Queue ProcessData");
            // Queue payload is cast to String, so a payload of any other type throws
            // ClassCastException, which the outer catch logs.
            String strXML = (String) qData.queueData;
            int queueDataType = qData.queueDataType;
            
            if (queueDataType == USB_DEVICE_POLICY_REPORT) {
                JSONArray usbPloicyReportData = null;
                // A null or empty payload of this type is skipped without any logging. Errors here
                // are caught and logged in this block, so they never reach the outer handler.
                if (strXML != null && !strXML.equals("")) {
                    try {
                        usbPloicyReportData = convertUSBReportStringToJSON(strXML);
                        USBDataUtil.getInstance().addOrUpdateUSBPolicyForResource(usbPloicyReportData, qData.customerID);
                    } catch (Exception ee) {
                        errlogger.log(Level.WARNING, "Exception occurred while process the USB Policy Report data: " + usbPloicyReportData);
                        ee.printStackTrace();
                    }
                }
            } 
            else {
                
                // Retries only when the parser's message reports an invalid XML character, and
                // then after stripping control characters. Any other parse error is rethrown to
                // the outer catch. A second failure after stripping is handled there as well.
                try {
                    usbXMLDo = ConvertXMLtoDO(strXML);
                } catch (SAXParseException e) {
                    String exceptionMessage = e.getMessage();
                    errlogger.log(Level.WARNING, "SAXParse Exception occurs with the exp msg "+exceptionMessage +" for the usbXML : "+strXML+" Trace : "+e);
                    if (exceptionMessage.contains("An invalid XML character")) {
                        strXML = removeNonPrintableChar(strXML);
                        errlogger.log(Level.WARNING, "After parsing  Non Printable char"+ strXML);
                        usbXMLDo = ConvertXMLtoDO(strXML);
                    } else {
                        throw e;
                    }
                }

                // Filling the computer details must come before populating, because the populator
                // resolves the resource ID from these details.
                ComputerDetails objComputerDetails = new ComputerDetails();
                USBDataUtil.getInstance().fillUSBComputerDetails(usbXMLDo, objComputerDetails);
                USBDataPopulator.getInstance().populateUSBEventAndDetails(usbXMLDo, objComputerDetails);

            }
            logger.log(Level.INFO, "Exiting from ProcessData");
        } catch (Exception ex) {
            logger.log(Level.WARNING, "USB processData Exception", ex);
        }
    }

    /**
     * Parses the whole payload as a JSON array; text that is not an array throws JSONException,
     * which is logged and rethrown.
     */
    public JSONArray convertUSBReportStringToJSON(String strXML) throws Exception {

        String sourceMethod = "convertUSBReportStringToJSON";
        SyMLogger.debug(logger, sourceClass, sourceMethod, "Entered the function!!");
        try {
            // A null input is reported with a plain Exception, not a JSONException.
            if (strXML == null) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Converted USBPolicyReportData is null!!");
                throw new Exception("Converted InputSource is null!!");
            }

            JSONArray usbReportData = new JSONArray(strXML);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Successfully converted the USBPolicyReportData to JSONObject.");
            
            SyMLogger.debug(logger, sourceClass, sourceMethod, "Leaving the function!!");
            return usbReportData;
        } catch (JSONException exp) {
            SyMLogger.warning(logger, sourceClass, sourceMethod, "JSONException while converting USBPolicyReportData to JSONObject.");
            throw exp;
        } catch (Exception exp) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while converting USBPolicyReportData to JSONObject. ", exp);
            throw exp;
        }
    }

}
