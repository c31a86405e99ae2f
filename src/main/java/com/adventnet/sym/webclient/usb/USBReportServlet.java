/*
 * Receives USB usage reports and USB policy reports posted by agents and hands them to the
 * "usb-data" queue. doPost picks the path from the actionToCall parameter. For "1" it reads an XML
 * body, re-serialises it through preventXXE, extracts computer details from its AgentParams rows
 * and queues the XML with those details. For "2" it reads a JSON array body and queues it with
 * identifiers taken from request parameters. An XML report posted with status "failed" is not
 * queued; it becomes a fixed-width line in the USB access log, after a header is written when the
 * log file looks empty. The objUSBComputerDetails field is shared by all requests on the servlet
 * instance, so it is reset, filled and read back under a lock on the servlet.
 */
package com.adventnet.sym.webclient.usb;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.utils.XMLUtils;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class USBReportServlet extends HttpServlet {

    /**
     * General log for report handling; usbAccessLog below receives only the column header and the
     * one-line entries for failed reports.
     */
    Logger usbLog = Logger.getLogger("USBReportLogger");

    Logger usbAccessLog = Logger.getLogger("UsbAccessLogger");

    /**
     * Class name passed to SyMLogger as the source class in doAccessFileHandling.
     */
    String sourceClass = USBReportServlet.class.getName();

    /**
     * Scratch holder written by fillUSBComputerDetails; because one servlet instance serves every
     * request, processUSBReport replaces and reads it only inside synchronized(this) and then
     * works on a local reference.
     */
    ComputerDetails objUSBComputerDetails = new ComputerDetails();

    /**
     * Queue data type given to every policy report from action "2"; XML reports instead take their
     * type from the REPORT_TYPE agent parameter.
     */
    private static final int USB_DEVICE_POLICY_REPORT = 101;

    /**
     * Appends the whole of the reader's content to the caller's builder in 500-character chunks
     * and closes the reader; a null reader leaves the builder unchanged. Any read failure is
     * logged and rethrown as an IOException wrapping the cause.
     */
    public void readRequestData(Reader requestDataReader, StringBuilder strBuilder)
            throws ServletException, IOException
    {

        int iReadlen = 0;
        try{
            if(requestDataReader != null){
                char[] chBuf = new char[500];
                // read returns -1 only at end of stream, and each chunk appends only the iReadlen
                // characters actually filled, not the whole 500-character buffer.
                while( (iReadlen = requestDataReader.read(chBuf)) > -1){
                    strBuilder.append(chBuf, 0, iReadlen);
                }
            }
        } catch(Exception ex){
            usbLog.log(Level.SEVERE,"[readRequestData] : Exception occured while converting InputSource to DataObject. ",ex);
            throw new IOException(ex);
        } finally{
            if(requestDataReader != null){
                try{
                    requestDataReader.close();
                }catch(Exception ex){
                    usbLog.log(Level.SEVERE,"[readRequestData] : finally Exception occured while converting InputSource to DataObject. ",ex);
                }
            }
        }
    }
    
    /**
     * Parses the XML string with the builder from XMLUtils and writes the resulting DOM back out
     * with XMLUtils' transformer, so the caller gets the document as that parser produced it
     * rather than the raw text. If parsing or transforming throws, the error is logged and
     * whatever the writer holds is returned, normally an empty builder, which processUSBReport
     * treats as invalid data.
     */
    public StringBuilder preventXXE(String stringXML){
        StringWriter writer = new StringWriter();
        try{
            DocumentBuilder builder = XMLUtils.getDocumentBuilderInstance();
            Document targetdoc = builder.parse(new InputSource(new StringReader(stringXML)));
            // normalize merges adjacent text nodes and removes empty ones below the root before
            // the tree is serialised.
            targetdoc.getDocumentElement().normalize();
            
            DOMSource domSource = new DOMSource(targetdoc);
            StreamResult result  = new StreamResult(writer);
            
            Transformer transformer = XMLUtils.getTransformerInstance();
            transformer.transform(domSource, result);
        }catch(Exception e){
            usbLog.log(Level.SEVERE,"[preventXXE] : Exception occured while parsing xml string ",e);
        }
 
        return new StringBuilder(writer.toString());
    }
	
	/**
	 * Turns the AgentParams rows of the XML into fields of the objUSBComputerDetails field, so the
	 * caller must have placed a fresh instance there and hold the lock on the servlet. Null or
	 * empty XML is logged and leaves the instance untouched.
	 */
	public void fillUSBComputerDetails(HttpServletRequest request,String stringXML) {

		String ipAddr = request.getRemoteHost();
		usbLog.log(Level.INFO,"[FillUSBComputerDetails] : Received USB details from agent " + ipAddr);
		try{
                    if(stringXML == null || stringXML.isEmpty()){
                        usbLog.log(Level.INFO,"[FillUSBComputerDetails] : XMLData Empty");                        
                        return;
                    }

                    DataObject dataObject = SyMUtil.convertXMLToDO(stringXML.getBytes());
					Iterator iter = dataObject.getRows("AgentParams");
                    // Maps PARAM_NAME to PARAM_VALUE; a name repeated in a later row overwrites
                    // the earlier value.
                    TreeMap errMap = new TreeMap();
                    while(iter.hasNext()){
                    	Row dataRow = (Row)iter.next();
                        String paramName = (String)dataRow.get("PARAM_NAME");
                        String paramValue = (String)dataRow.get("PARAM_VALUE");
                        errMap.put(paramName, paramValue);
                    }
                    // Fields are filled in this order, so if a numeric parameter is missing or
                    // malformed the values assigned before it stay set while the later ones keep
                    // their defaults.
                    objUSBComputerDetails.strComputerName = (String)errMap.get("COMPUTER_NAME");
                    objUSBComputerDetails.strDomainName   = (String)errMap.get("DOMAIN_NETBIOS_NAME");
                    // Long.valueOf and Integer.valueOf throw NumberFormatException for a missing
                    // (null) or non-numeric value, for example when CUSTOMER_ID is absent; that
                    // lands in the catch below.
                    objUSBComputerDetails.lCustomerId     =Long.valueOf((String)errMap.get("CUSTOMER_ID"));
                    usbLog.log(Level.INFO,"=============USBUSAGE Report==============");
                    usbLog.log(Level.INFO,"Domain  : "+objUSBComputerDetails.strDomainName);
                    usbLog.log(Level.INFO,"Client  : "+objUSBComputerDetails.strComputerName);
                    usbLog.log(Level.INFO,"=============================================");
                    objUSBComputerDetails.strErrorCode    = (String)errMap.get("ERROR_CODE");
                    objUSBComputerDetails.strRemarks_en    = (String)errMap.get("REMARKS_EN");
                    objUSBComputerDetails.iReporttype     = Integer.valueOf((String)errMap.get("REPORT_TYPE")); 
					objUSBComputerDetails.lEventDateTime  = Long.valueOf((String)errMap.get("EVENT_TIME"));
					objUSBComputerDetails.strRemarks      = (String)errMap.get("REMARKS");
					objUSBComputerDetails.lResourceId     = Long.valueOf((String)errMap.get("RESOURCE_ID"));
					objUSBComputerDetails.lRemoteOfficeID = Long.valueOf((String)errMap.get("REMOTE_OFFICE_ID")); 
                }catch(Exception ex){
                    usbLog.log(Level.SEVERE,"[fillUSBComputerDetails] : Exception occured while updating ",ex);
                    // Rethrowing aborts processUSBReport before anything is queued or written to
                    // the access log.
                    throw new IllegalArgumentException("Unable to read USB computer details", ex);
                }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
        usbLog.log(Level.INFO,"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~`");
        usbLog.log(Level.INFO,"USB Servlet data post`");
        usbLog.log(Level.INFO,"~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~`");
        try {
            // Value "1" selects the XML usage report and "2" the JSON policy report; a missing or
            // other value does nothing and nothing is written to the response.
            String actionToCall = request.getParameter("actionToCall");
            if(actionToCall!=null) {
                switch(actionToCall) {
                    case "1":
                    	processUSBReport(request,response);
                        break;
                    case "2":
                        processUSBPolicyReport(request,response);
                        break;
                    default:
                        break;    
                }
            }
        }catch(Exception ex) {
            // Exceptions from either path are logged and swallowed, so none leaves doPost.
            usbLog.log(Level.SEVERE,"[doPost] : Exception occured while updating ",ex);
        }
    }
    
    /**
     * Reads the XML body, normalises it through preventXXE, extracts computer details and then
     * either records a failure line in the access log or queues the XML. All failures are logged
     * and swallowed; only a rejected file name produces an error response (403).
     */
    private void processUSBReport(HttpServletRequest request,HttpServletResponse response) {
    	usbLog.log(Level.INFO,"[processUSBReport] : Processing USB Report ");
        Reader reader = null;
        try {
            // Request metadata captured up front is carried into the queue entry; contentType
            // defaults to application/xml when the header is absent.
            String servletContext = request.getServletContext().getRealPath("");
            String requestURI = SecurityUtil.getNormalizedRequestURI(request);
            String contentType = request.getContentType() == null ? "application/xml" : request.getContentType();
            String operationValue = request.getParameter("actionToCall");

            reader = SYMClientUtil.getInstance().getProperEncodedReader(request, reader);

            USBQueueData objUsbQueueData = new USBQueueData();

            // The body is read once into the queue object's builder and then replaced by the
            // re-serialised form, so the queued XML is the parser's output.
            readRequestData(reader, objUsbQueueData.strXMLBuilder);
            objUsbQueueData.strXMLBuilder = preventXXE(objUsbQueueData.strXMLBuilder.toString());
            // An empty result means the body was empty or preventXXE failed to parse it; nothing
            // is queued in that case.
            if (objUsbQueueData.strXMLBuilder.length() == 0) {
                usbLog.log(Level.SEVERE,"[processUSBReport] : Invalid XML data received");
                return;
            }
            ComputerDetails objUSBComputerDetails;
            // Resetting, filling and reading back the shared field happen as one locked step, so a
            // concurrent request cannot swap its own details in between; after the block only the
            // local reference is used.
            synchronized (this) {
                this.objUSBComputerDetails = new ComputerDetails();
                fillUSBComputerDetails(request, objUsbQueueData.strXMLBuilder.toString());
                objUSBComputerDetails = this.objUSBComputerDetails;
            }
            usbLog.log(Level.FINEST,"[doPost] : XML Data"+objUsbQueueData.strXMLBuilder.toString());
            objUsbQueueData.objComputerDetails = objUSBComputerDetails;
            String status = request.getParameter("status");
            // A status of "failed" (any case, surrounding spaces ignored) sends the details to the
            // access log instead of the queue; any other or missing status is treated as success.
            if (status != null && status.trim().equalsIgnoreCase("failed")) {
                usbLog.log(Level.INFO,"Failure data Received");
                // Appending "" turns a null name or domain into the text "null", so the padding
                // arithmetic in doAccessLogEntries can call length on it.
                doAccessLogEntries(objUSBComputerDetails.lCustomerId +"", objUSBComputerDetails.lResourceId + "", objUSBComputerDetails.strComputerName +"", objUSBComputerDetails.strDomainName +"", status);
            }else{
                usbLog.log(Level.INFO,"Success data received.");
                DCQueueData qData = new DCQueueData();
                qData.queueDataType = objUSBComputerDetails.iReporttype;
                qData.postTime = System.currentTimeMillis();
                qData.queueData = objUsbQueueData.strXMLBuilder.toString();
                // Example: customer 5, computer PC1, domain WG and event time 1000 give
                // "5-PC1-WG-1000-<current millis>.txt"; the current time makes repeated reports of
                // the same event differ in name unless they arrive in the same millisecond.
                qData.fileName = objUSBComputerDetails.lCustomerId + "-"+objUSBComputerDetails.strComputerName + "-"+objUSBComputerDetails.strDomainName + "-"+objUSBComputerDetails.lEventDateTime + "-" + System.currentTimeMillis() + ".txt";
                qData.isAgentQueue = true;
                qData.servletContextPath = servletContext;
                qData.requestURI = requestURI;
                qData.contentType = contentType;
                qData.operationValue = operationValue;
                qData.customerID = objUSBComputerDetails.lCustomerId;
                qData.remoteOfficeID = objUSBComputerDetails.lRemoteOfficeID;
                // A file name flagged by FileUploadUtil is refused with 403 and not queued.
                if(qData.fileName != null && FileUploadUtil.hasVulnerabilityInFileName(qData.fileName)) {
                    usbLog.log(Level.SEVERE,"The file name contains vulnerable String: "+qData.fileName);
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Vulnerability in File name");
                    return;
                }
                DCQueueHandler.addToQueue("usb-data", qData);
            }
            usbLog.log(Level.INFO,"[doPost] : END ");

        } catch (Exception ex) {
            usbLog.log(Level.SEVERE,"[doPost] : Exception occured while updating ",ex);
        } finally {
            try {
                reader.close();
            } catch (Exception ex) {
                usbLog.log(Level.SEVERE,"[doPost] : Exception occured whiel closing reader ",ex);
            }
        }	
    }

    
    
    /**
     * This method processes the USB Policy Report Data
     * @param request
     * @param response 
     */
    private void processUSBPolicyReport(HttpServletRequest request,HttpServletResponse response) {
        // Identifiers come from query parameters rather than the body; customerId and remoffId
        // must be numeric, otherwise Long.valueOf throws and the report is dropped after logging.
        try{     
            JSONArray jsonArray = readUSBJSONData(request);
            String customerId = request.getParameter("customerId");
            String computerName = request.getParameter("computer");
            String domainName   = request.getParameter("domain");
            String resourceid   = request.getParameter("resourceid");
            String remoffId   = request.getParameter("remoffId");
            String servletContext = request.getServletContext().getRealPath("");
            String requestURI = SecurityUtil.getNormalizedRequestURI(request);
            String contentType = request.getContentType() == null ? "application/json" : request.getContentType();
            String operationValue = request.getParameter("actionToCall");
            // A null array (empty or unparsable body) or an empty one queues nothing and sends no
            // error.
            if(jsonArray!=null && jsonArray.length()>0){

                DCQueueData qData = new DCQueueData();
                qData.queueDataType = USB_DEVICE_POLICY_REPORT;
                qData.postTime = System.currentTimeMillis();
                qData.queueData = jsonArray.toString();
                // Example: customerId 5, resourceid 300, computer PC1 and domain WG give
                // "5-300-PC1-WG-<current millis>.txt"; missing parameters appear as the text
                // "null".
                qData.fileName = customerId+"-"+resourceid+"-"+computerName+"-"+domainName+"-" + System.currentTimeMillis() + ".txt";
                qData.customerID = Long.valueOf(customerId);  
                qData.remoteOfficeID = Long.valueOf(remoffId);  
                qData.isAgentQueue = true;
                qData.servletContextPath = servletContext;
                qData.requestURI = requestURI;
                qData.contentType = contentType;
                qData.operationValue = operationValue;
                // The report is queued only when FileUploadUtil reports no problem with the name;
                // otherwise the request gets 403.
                if(qData.fileName == null || !FileUploadUtil.hasVulnerabilityInFileName(qData.fileName)) {
                    DCQueueHandler.addToQueue("usb-data", qData);
                }else {
                    usbLog.log(Level.SEVERE," The file name contains vulnerable String: "+qData.fileName);
                    response.sendError(HttpServletResponse.SC_FORBIDDEN, "Vulnerability in File name");
                    return;
                }
            }
        } catch (Exception e) {
            usbLog.log(Level.SEVERE,"[doPost] : Exception occured while process processUSBPolicyReport ",e);
            e.printStackTrace();
        }
        
    }
    
    /**
     * Reads the whole body in 500-character chunks and parses it as a JSON array. Returns null
     * when the body is empty or when reading or parsing throws, for example when the body is a
     * JSON object rather than an array; errors are logged, not rethrown.
     */
    private JSONArray readUSBJSONData(HttpServletRequest request){
        Reader reader = null;
        JSONArray jsonArr = null;
        try{
            usbLog.log(Level.INFO, "Initiated reading USB Policy Report JSON");
            StringBuilder requestData = new StringBuilder();
            reader = SYMClientUtil.getInstance().getProperEncodedReader(request, reader);
            int readCount = 0;
            char[] chBuf = new char[500];

            while((readCount = reader.read(chBuf)) > -1){   // read the JSON body of the request
                requestData.append(chBuf, 0, readCount);
            }
            usbLog.log(Level.INFO, "USB Policy Report JSON Content: "+requestData.toString());
            if(requestData.length() > 0){
                jsonArr = new JSONArray(requestData.toString());
                usbLog.log(Level.FINE, "Completed reading USB Policy Report JSON");
            }
        }catch(Exception e){
            usbLog.log(Level.SEVERE, "Exception while reading USB Policy Report content : "+e);
        }finally{
            try{
                if(reader != null){
                    reader.close();
                }
            }catch(IOException e){
                usbLog.log(Level.SEVERE, "Exception while closing the reader object : "+e);
            }
        }
        return jsonArr;
    }
    
    public void doAccessFileHandling() {
        String sourceMethod = "doAccessFileHandling";
        try {
            boolean bRet = false;
            String logFilePath = System.getProperty("server.home") + "\\logs\\usbaccess0.txt";
            File file = new File(logFilePath);

            if (file.exists()) {
                FileReader fileReader = new FileReader(file);
                LineNumberReader lineReader = new LineNumberReader(fileReader);
                int count = 0;
                while (lineReader.readLine() != null) {
                    // Lines are counted until a third one is found: after two lines count is 2, so
                    // a third readLine that is not null sets bRet, while a file of exactly two
                    // lines ends the loop with bRet false.
                    if (count >= 2) {
                        bRet = true;
                        break;
                    }
                    count++;
                }

                lineReader.close();
                fileReader.close();
            }else{
                SyMLogger.info(usbLog, sourceClass, sourceMethod, "File does not exists!");
                bRet = false;
            }

            if(!bRet)
            {
                SyMLogger.info(usbLog, sourceClass, sourceMethod, "usbAccessLog.log -> DATA ABSENT");

                // Column headings are spaced to line up with the widths doAccessLogEntries pads
                // each value to.
                String line1 = "CUSTOMER_ID   RESOURCE_ID   COMPUTER            DOMAIN            STATUS";

                String line2 = "-----------   -----------   --------           --------           -------";

                usbAccessLog.log(Level.INFO, line1);
                usbAccessLog.log(Level.INFO, line2);
            }
        } catch (Exception ex) {
            SyMLogger.error(usbLog, sourceClass, sourceMethod, "Exception in doAccessFileHandling", ex);
        }
    }

    /**
     * Logs one fixed-width line for a failed report, calling doAccessFileHandling first so that a
     * header precedes the entries.
     */
    private void doAccessLogEntries(String customerId, String resourceId, String computerName, String domainName, String status) 
    {
        try {
            doAccessFileHandling();

            int len11 = 11;
            int len8 = 8;
            int len6 = 6;
            int gaplen12 = 12;
            int gaplen3 = 3;

            // Each value is padded to a column width of width plus gap: 14 for customer and
            // resource IDs, 20 for the computer name and 18 for the domain. Example: customer ID
            // "5" (length 1) gets 14 - 1 = 13 spaces. A value longer than its column gets no
            // padding and pushes the following columns right.
            String printstr = customerId;
            printstr = fillgaps(printstr, ((len11 + gaplen3) - (customerId.length())));
            printstr += resourceId;
            printstr = fillgaps(printstr, ((len11 + gaplen3) - (resourceId.length())));
            printstr += computerName;
            printstr = fillgaps(printstr, ((len8 + gaplen12) - (computerName.length())));
            printstr += domainName;
            printstr = fillgaps(printstr, (len6 - domainName.length()) + gaplen12);
            printstr += status;

            usbAccessLog.log(Level.INFO, printstr);
            
        }catch(Exception ex){
            usbLog.log(Level.WARNING,"Exception occurred while entering access log entries ",ex);
        }
    }

    /**
     * Appends gaplen spaces to strVal; a count of zero or less returns it unchanged.
     */
    private String fillgaps(String strVal, int gaplen) {
        try{
            for (int i = 0; i < gaplen; i++) {
                strVal = strVal + " ";
            }
        }catch(Exception ex){
            usbLog.log(Level.WARNING,"Exception occurred while filling gaps for access logs.. ",ex);
        }
        return strVal;
    }
}
