package com.me.galderel.server.mesolutions.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.inventory.SDPInvDataPopulator;
import com.adventnet.sym.server.mesolutions.notification.NotificationTaskUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtilAPI;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.util.ModifyMCColumnTrimUtils;
import com.me.galderel.server.authentication.DCUserHandler;
import com.me.galderel.server.mesolutions.util.factory.SolutionFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DMSecurityUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.reportcriteria.ReportCriteriaUtil;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil;
import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilder;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SolutionUtilImpl extends SolutionUtil implements SdpRequestConstants, SolutionUtilAPI {

    private static Logger sdpaccesslogger = Logger.getLogger("SDPAccessLog");

    private static String sourceClass = "SDPInvDataProcessor";

    @Override
    public void updatePasswordRule(){
        try {

            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaPasswordRule"));
            Criteria crit = new Criteria(Column.getColumn("AaaPasswordRule","NAME"),"Normal",0,false);
            sq.setCriteria(crit);
            sq.addSelectColumn(Column.getColumn(null, "*"));
            DataObject userNameDO =  SyMUtil.getPersistence().get(sq);
            if(userNameDO.size("AaaPasswordRule")>0)
            {
                Row passRow = userNameDO.getRow("AaaPasswordRule");
                Integer minLength = (Integer) passRow.get("MIN_LENGTH");
                if(minLength.intValue() > 1)
                {
                    passRow.set("MIN_LENGTH", new Integer(1));
                    userNameDO.updateRow(passRow);
                    SyMUtil.getPersistence().update(userNameDO);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    @Override
    public void updateSDPPropertyForTracking() {
        Properties props = new Properties();
        String sdp=getSDPPropertyForTracking();
        // The value must be non-null, because Properties rejects null values.
        props.setProperty("sdp", sdp);
        com.me.devicemanagement.onpremise.server.util.SyMUtil.writeInstallProps(props);
    }
    /**
     * Persists the plugin state based on plugin state
     * @param pname
     * @param isPlugInMode
     */
    @Override
    public void addOrUpdatePluginParams(String pname, String isPlugInMode) {
        boolean isSDPDCpluginMode = Boolean.FALSE;
        // The stored parameter is read before setIntegrationMode runs, so it reflects the state
        // before this change.
        String integParam = (String)getPluginParams().get(pname);
        // Only "true", in any case, enables plugin mode. Null or any other value disables it.
        if(isPlugInMode != null && isPlugInMode.equalsIgnoreCase("true"))
        {
            isSDPDCpluginMode = Boolean.TRUE;
        }

        if(isSDPDCpluginMode)
        {
            updatePasswordRule();
        }
        setIntegrationMode(isSDPDCpluginMode, integParam);
    }
    
    /**
    *
    * To Show Fullname based on pluginmode details
    */
    @Override
	public void updateColumnTrimStatusForPulgin(String isPlugInMode) {
		boolean isSDPDCpluginMode = Boolean.FALSE;
        if(isPlugInMode != null && isPlugInMode.equalsIgnoreCase("true"))
        {
            isSDPDCpluginMode = Boolean.TRUE;
        }
		
		// A null trim status falls into either branch below, so an unknown state is always set
		// explicitly. A known state is changed only when it disagrees with the requested mode.
		Boolean columntrimStatus = ReportCriteriaUtil.getTrimStatus();

		if (isSDPDCpluginMode) {
			if (columntrimStatus == null || !columntrimStatus) {
				// Remove the trim columns info from DB
				ModifyMCColumnTrimUtils.getInstance().removeAllViewTrimLength();
				// Update that we are showing the full name in MC in DB
				ReportCriteriaUtil.updateViewGlobalSettings(true);
			}
		}
		else{
			if(columntrimStatus ==null || columntrimStatus){
				// SDP plugin mode is off, so restore the old trim length values in MCViewTrim
				ModifyMCColumnTrimUtils.getInstance().restoreAllViewTrimLength();
				// Update that we are not showing the full name in MC in DB
				ReportCriteriaUtil.updateViewGlobalSettings(false);
			}
		}
	}

    /**
     * Asset data add to SDP queue
     * @param dcQData
     */
    @Override
    public synchronized void addSDPInvPostQueue(DCQueueData dcQData) {
        // The queue data's own type is passed along, so callers only need to fill in
        // queueDataType.
        addAssetDataToSDPQueue(dcQData, dcQData.queueDataType);
    }

    /**
     * Update Endpoint details to Service Desk Plus
     * @param baseURL
     * @param authKey
     */
    @Override
    public String updateDCServerDetailsToSDP(String baseURL, String authKey) throws Exception {
    	return SolutionFactoryProvider.getSolutionUtilImplObject().updateDCServerDetailsToSDP(baseURL, authKey);
    }


    @Override
    public void changeIntegratedUsers(Long appID) {
        try{
            Criteria criteria = new Criteria(new Column("IntegratedApplicationUsers", "APPLICATION_ID"), appID, 0);
            DataObject existingDO = DataAccess.get("IntegratedApplicationUsers", criteria);
            Long defaultAdminUVHLoginID = (Long) DBUtil.getUVHValue("AaaLogin:login_id:0");
            // Only rows with STATUS 1 are deleted as users. The default admin, whose login id is
            // read from the UVH key, goes through the admin-delete handling first when
            // hideDefaultAdmin returns true. An exception from any deletion skips the remaining
            // users and deleteIntegratedUsers, and is swallowed.
            if(!existingDO.isEmpty()){
                Iterator integratedUser = existingDO.getRows("IntegratedApplicationUsers");
                while(integratedUser.hasNext()) {
                    Row row = (Row) integratedUser.next();
                    Long loginID =  (Long) row.get("LOGIN_ID");
                    int status = Integer.valueOf(String.valueOf(row.get("STATUS")));
                    if((status) == 1){
                        JSONObject deleteUserJObj = new JSONObject();
                        deleteUserJObj.put("loginID", loginID);
                        deleteUserJObj.put("isPluginUser", false);
                        deleteUserJObj.put("fromSDP", true);
                        if(loginID.equals(defaultAdminUVHLoginID)){
                            boolean defaultadm=DMOnPremiseUserUtil.hideDefaultAdmin(loginID);
                            if(defaultadm){
                                Long userID = DMUserHandler.getDCUserID(loginID);
                                DCUserHandler.getInstance().handleAdminUserDelete(loginID, DMUserHandler.getUserContactProps(userID, new HashMap()));
                            }
                        }
                        DCUserHandler.getInstance().deleteUser(deleteUserJObj);
                    }
                }
            }
            // The integration's user mappings are removed even when no row had STATUS 1 or the
            // table had no rows for appID.
            SolutionUtil.getInstance().deleteIntegratedUsers(appID);
        } catch(Exception e){
            //Do nothing
        }
    }

     @Override
    public void createIntegrationApplication(String applicationName,int status){
        try {
            Column applicationNameCol = Column.getColumn("IntegrationApplications", "APPLICATIONNAME");
            Criteria integApplnCriteria = new Criteria(applicationNameCol, applicationName, 0, false);
            DataObject existingDO = DataAccess.get("IntegrationApplications", integApplnCriteria);
            if (existingDO.isEmpty()) {
                Row  row = new Row("IntegrationApplications");
                row.set("APPLICATIONNAME",applicationName);
                row.set("STATUS", 1);
                DataObject integrationDO = DataAccess.constructDataObject();
                integrationDO.addRow(row);
                DataAccess.update(integrationDO);
            }else{
                Row  row = existingDO.getFirstRow("IntegrationApplications");
                row.set("STATUS", status);
                existingDO.updateRow(row);
                DataAccess.update(existingDO);
                }
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Error occurred in while creating integration application createIntegrationApplications()", e);
        }
    }

        @Override
    public long getIntegratedApplicationId(String appName){
       Long appID=-1L;
        try {
            Criteria integApplnCriteria = new Criteria(Column.getColumn("INTEGRATIONAPPLICATIONS", "APPLICATIONNAME"), appName, 0, false);
            DataObject existingDO = DataAccess.get("INTEGRATIONAPPLICATIONS", integApplnCriteria);
            // Returns -1 when no application has this name, when its STATUS is not 1, or when the
            // lookup fails.
            if (!existingDO.isEmpty()) {
                Row  row = existingDO.getFirstRow("INTEGRATIONAPPLICATIONS");
                int status = Integer.valueOf(String.valueOf(row.get("STATUS")));
                if(status == 1){
                    appID = Long.parseLong(row.get("APPLICATION_ID").toString());
                    }
                }
        } catch(Exception e){
            logger.log(Level.SEVERE,"Error occurred while getting integrated application id");
        }
       return appID;
    }

    @Override
    public long getIntegratedApplicationId(String appName, boolean ignoreIntegrationStatus){
       return -1L;
    }


    /**
     * Get Endpoint access details to Service Desk Plus
     */
    @Override
    public HashMap getHowToAccessDC() {
        HashMap dcInfo = new HashMap();
        try {
            // Any failure yields an empty map instead of null.
            dcInfo = SolutionFactoryProvider.getSolutionUtilImplObject().getHowToAccessDC();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getHowToAccessDC", e);
        }
        return dcInfo;
    }

    @Override
    public  String encodeParameter(String param)
    {

        String encodedParam = "";
        try{
            // Null or empty input yields an empty string, never null. Form encoding turns spaces
            // into "+", so "a b&c" becomes "a+b%26c".
            if(param != null && !param.equals("")){
                encodedParam = URLEncoder.encode(param, "UTF-8");
            }
        }
        catch(Exception ex){
            logger.log(Level.WARNING, "encodeParameter Exception",ex);
        }
        return encodedParam;
    }

    @Override
    public boolean getResponseStatus(String responseText) {
        Properties responseProps = new Properties();
        getStatusProps(responseText, responseProps);
        String status = responseProps.getProperty("status");
        // The status match ignores case, so "success" and "SUCCESS" both count.
        if(status != null && status.equalsIgnoreCase("Success")) {
            return true;
        }
        String message = responseProps.getProperty("message");
        // This message is turned into an exception instead of false, so callers can tell an
        // unsupported operation apart from a plain failed request. Any other non-Success response
        // returns false.
        if(message != null && message.equalsIgnoreCase("Operation VALIDATE_KEY is not supported.")) {
            throw new RuntimeException("Operation VALIDATE_KEY is not supported.");
        }
        return false;
    }

    @Override
    public void getStatusProps(String responseText, Properties responseProps) {

        try {
            DocumentBuilder builder = DMSecurityUtil.getDocumentBuilder();
            Document document = builder.parse(new InputSource(new StringReader(responseText)));

            Element element = document.getDocumentElement();

            // A response with no "result" element throws here and ends in the catch. Any
            // properties read before the failure stay in responseProps, and the caller gets no
            // error.
            NodeList nodelist = element.getElementsByTagName("result").item(0).getChildNodes();
            for(int k = 0; k < nodelist.getLength(); k++) {
                String nodeValue = null;
                Node subNode = nodelist.item(k);
                String nodeName = subNode.getNodeName();
                nodeValue = subNode.getTextContent();
                // Every child node is stored by its node name, text nodes included. If a tag is
                // repeated, the last value wins.
                responseProps.put(nodeName, nodeValue);
            }
        }
        catch(Exception e) {
            logger.log(Level.WARNING, "getStatusProps Exception  parsing the text to XML  " + responseText, e);
        }

    }

    @Override
    public boolean isAuthuKeyAvailable() {
        try {
            String key = NotificationTaskUtil.getServiceDeskKey();
            // A key that is only whitespace counts as absent.
            if(key == null || key.trim().length() <= 0) {
                return false;
            }
            return true;
        }
        catch(Exception e) {
            logger.log(Level.WARNING, "getStatusProps Exception  parsing the text to XML  ", e);
        }
        return false;
    }

    private String getStringFromProperties(Properties propRequest,String key) {
        // A missing key yields the text "null", never null. This keeps the length calls in
        // doAccessLogTicketEntries from failing on absent properties.
        return propRequest.getProperty(key,"null");
    }

    @Override
    public void doAccessLogTicketEntries(Properties propRequest, boolean dataPosted) {
        doAccessFileHandling();
        String computerName = getStringFromProperties(propRequest, "asset");
        String feature = getStringFromProperties(propRequest, "feature");
        String domainName= getStringFromProperties(propRequest, "DOMAIN_NAME");
        String remotOfficeName= getStringFromProperties(propRequest, "site");
        String customerName= getStringFromProperties(propRequest, "account");
        Long customerId=CustomerInfoUtil.getInstance().getCustomerId(customerName);

        int lenIPAddress=6;
        int lenComputerName = 8;
        int lendomain = 6;
        int lenServiceTag = 8;
        int gaplen1=12;
        int gaplen2=6;

        String printstr = feature;
        // Each column is padded to its nominal length plus gaplen1. For "Asset" (5 chars), 6-5+12
        // = 13 spaces, so the next column starts at position 18. Values longer than the width get
        // no padding and shift later columns right.
        printstr = fillgaps(printstr, lenIPAddress-feature.length()+gaplen1) + computerName;
        printstr = fillgaps(printstr, lenComputerName-computerName.length()+gaplen1) + domainName;
        printstr = fillgaps(printstr, lendomain-domainName.length()+gaplen1) + remotOfficeName;
        // The office name is padded with the computer-name width, 8+12 = 20. The customer id also
        // uses 20, and the empty service tag slot gets 8+6 = 14 spaces before YES or NO.
        printstr = fillgaps(printstr, lenComputerName-remotOfficeName.length()+gaplen1) + customerId;
        // The customer id is read by name from the account property, and its text length sets the
        // padding.
        printstr = fillgaps(printstr, lenComputerName-customerId.toString().length()+gaplen1) + "";
        printstr = fillgaps(printstr, lenServiceTag-("".length())+gaplen2);
        if(dataPosted) {
            printstr += "YES";
        }else {
            printstr += "NO";
        }

        sdpaccesslogger.log(Level.INFO, printstr);
    }

    @Override
    public void doAccessLogEntriesforScanFailure(HashMap scanDetails) {
        try {
            String computerName=getStringFromHashmap(scanDetails, "computername");
            String errorMessage=getStringFromHashmap(scanDetails,"errorMessage");

            String domain=" ";
            String remotOfficeName="-1";
            String customerId="-1";
            String serviceTag="-1";
            // Writes the header first when needed, so the entry below never appears before it.
            doAccessFileHandling();
            int lenIPAddress=6;
            int lenComputerName = 8;
            int lendomain = 6;
            int lenServiceTag = 8;
            int gaplen1=12;
            int gaplen2=6;

            String printstr = "Asset";
            printstr = fillgaps(printstr, lenIPAddress-printstr.length()+gaplen1) + computerName;
            printstr = fillgaps(printstr, lenComputerName-computerName.length()+gaplen1) + domain;
            printstr = fillgaps(printstr, lendomain-domain.length()+gaplen1) + remotOfficeName;
            printstr = fillgaps(printstr, lenComputerName-remotOfficeName.length()+gaplen1) + customerId;
            // Unlike the ticket log, the customer id here uses gaplen2. For "-1", 8-2+6 = 12
            // spaces, so the column is 14 wide. The service tag is also 14 wide before the error
            // message.
            printstr = fillgaps(printstr, lenComputerName-customerId.length()+gaplen2) + serviceTag;
            printstr = fillgaps(printstr, lenServiceTag-serviceTag.length()+gaplen2)+errorMessage;
            sdpaccesslogger.log(Level.INFO, printstr);
        } catch(Exception ex) {
            logger.log(Level.SEVERE,"Error occurred while adding access log entry for sdp asset data posting",ex);
        }
    }

    private String getStringFromHashmap(HashMap map,String key) {
        return String.valueOf(map.get(key));
    }

    @Override
    public void doAccessLogEntries(JSONObject scanDetails, String remarks) {
        try {
            // Writes the header first when needed, so this entry follows the header and border.
            doAccessFileHandling();

            String accessHeaderOrder[] = {"ACTION", "ASSET_NAME", "AUDIT_ID", "SCAN_DATA_TYPE", "RESULT"};
            StringBuilder entryAssetDetails = new StringBuilder();
            StringBuilder exitAssetDetails = new StringBuilder();
            
            
            for (int index = 0; index < accessHeaderOrder.length; index++) {
                    String headerKey = accessHeaderOrder[index];
                    // remove() takes each fixed column out of scanDetails, so the keys loop
                    // further down prints only the leftover keys as "key:value; " pairs. This
                    // mutates the caller's JSONObject. A missing key comes back as the text
                    // "null", not the "--" placeholder, because only an empty string is swapped.
                    entryAssetDetails = fillgaps(String.valueOf(scanDetails.remove(headerKey)), (SDPInvDataPopulator.sdpAccessLogEntries.getInt(headerKey)), entryAssetDetails);
                }

            // The iterator is taken after the removals above, so fixed columns are not repeated in
            // the trailing remarks part.
            Iterator<String> scanData = scanDetails.keys();
            exitAssetDetails = exitAssetDetails.append(remarks).append(";   ");
            logger.log(Level.INFO, "scanDetails data : {0}", scanDetails.toString());
                
                
            while(scanData.hasNext()) {
                String headerKey = scanData.next();
                String dataValue = String.valueOf(scanDetails.get(headerKey));
                exitAssetDetails.append(headerKey).append(":").append(dataValue).append("; ");
            }
                // The fixed-width columns come first, then the remarks and the remaining key/value
                // pairs on the same log line.
                entryAssetDetails=entryAssetDetails.append(exitAssetDetails);           
            sdpaccesslogger.log(Level.INFO, entryAssetDetails.toString());
            
        } catch(Exception ex) {
            logger.log(Level.SEVERE,"Error occurred while adding access log entry for sdp asset data posting",ex);
        }
    }
    
    
    

    private String fillgaps(String strVal, int gaplen)
    {
        for(int i=0; i < gaplen; i++)
        {
            strVal += " ";
        }

        return strVal;
    }
    
    private StringBuilder fillgaps(String value,int length,StringBuilder finalString){
    	   // An empty value is written as "--", so a blank column still shows. The padding is then
    	   // computed from the "--" length.
    	   if(value==null || value.isEmpty()){
    	       value = "--";
    	    }
    	   finalString =finalString.append(value);  
    	   int gaplen=length-value.length();
    	   for(int i=0; i < gaplen; i++)
    	    {
    	        finalString=finalString.append(" ");
    	    }
   return finalString;
    }
    

    /**
     *This method is used to create the access file and write the headers
     */
    private void doAccessFileHandling(){
        String sourceMethod="doAccessFileHandling";
        try{

            String logFilePath="";
            boolean dataPresent=false;

            // The file is looked up under server.home, so that system property must be set for the
            // check to find it.
            logFilePath =System.getProperty("server.home")+"\\logs\\"+"sdpaccesslog0.txt";
            File file=new File(logFilePath);
            if(file.exists()){
                FileReader fileReader = new FileReader(file);
                LineNumberReader lineReader = new LineNumberReader(fileReader);
                String line="";
                int count=0;
                // A third line means a previous run already wrote the header and border plus at
                // least one entry. A file with two lines or fewer, or no file, gets the header and
                // border written again.
                while ((line = lineReader.readLine()) != null)
                {
                    if(count>=2)
                    {
                        dataPresent=true;
                        break;
                    }
                    count++;
                }
                lineReader.close();
                fileReader.close();
            }else{
                SyMLogger.info(logger, sourceClass, sourceMethod, "File does not exists!");
                dataPresent=false;
            }

            if(!dataPresent){

                String accessHeaderOrder[] = {"ACTION", "ASSET_NAME", "AUDIT_ID", "SCAN_DATA_TYPE", "RESULT", "REMARKS"};

                SyMLogger.info(logger, sourceClass, sourceMethod, "sdpaccesslog0.log -> DATA ABSENT");
                    StringBuilder headerString = new StringBuilder();
                    for (int index = 0; index < accessHeaderOrder.length; index++)
                    {
                        String headerKey = accessHeaderOrder[index];
                        // Column widths come from the same sdpAccessLogEntries map that
                        // doAccessLogEntries uses, so header and rows line up as long as both read
                        // it. REMARKS is padded here but never in entries, because remarks go
                        // last.
                        headerString = fillgaps(headerKey, (SDPInvDataPopulator.sdpAccessLogEntries.getInt(headerKey)), headerString);
                    }

                String headerBorder="---------------------------------------------------------------------------------------------------------------------------------------";
                sdpaccesslogger.log(Level.INFO, headerString.toString());
                sdpaccesslogger.log(Level.INFO, headerBorder);

            }
        }catch(Exception ex){
            SyMLogger.error(logger,sourceClass,sourceMethod,"Exception in doAccessFileHandling",ex);
        }
    }

    @Override
    public Map getValidationResultMap(String urlStr){
        Map resultMap=new HashMap();
        try {
            // A null URL returns an empty map without calling the factory implementation.
            if(urlStr != null) {
                resultMap = SolutionFactoryProvider.getSolutionUtilImplObject().getValidationResultMap(urlStr);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getValidationResultMap", e);
        }
        return resultMap;
    }

    @Override
    public void addWorklogEnrtyToSDP(HashMap logmap,HashMap resPropMap){
        try {
            // Failures are only logged here. The RDS history variant below passes its exceptions
            // to the caller instead.
            SolutionFactoryProvider.getSolutionUtilImplObject().addWorklogEnrtyToSDP(logmap, resPropMap);
        }
        catch(Exception e) {
            logger.log(Level.INFO, "Exception while addWorklogEnrtyToSDP", e);
        }
    }

    @Override
    public void addRDSHistoryToSDP(HashMap logmap,HashMap resPropMap) throws Exception{
        SolutionFactoryProvider.getSolutionUtilImplObject().addRDSHistoryToSDP(logmap, resPropMap);
    }

    /**
     * Post DC License Details to SDP
     */
    @Override
    public void postDCLicenseToSDP(){
        try{
            SolutionFactoryProvider.getSolutionUtilImplObject().postDCLicenseToSDP();
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception while postDCLicenseToSDP", e);
        }
    }

    /**
     * Postdata log entry update while posting data to SDP
     * @param resourceID
     * @param dataPostDescription
     * @param isDataPosted
     * @param isDiffData
     * @param isFullScanNeeded
     */
    @Override
    public void addOrUpdatePostTable(Long resourceID,String dataPostDescription,Boolean isDataPosted,Boolean isDiffData,Boolean isFullScanNeeded)
    {
        try{
            SolutionFactoryProvider.getSolutionUtilImplObject().addOrUpdatePostTable(resourceID, dataPostDescription, isDataPosted, isDiffData, isFullScanNeeded);
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception while addOrUpdatePostTable", e);
        }
    }
}
