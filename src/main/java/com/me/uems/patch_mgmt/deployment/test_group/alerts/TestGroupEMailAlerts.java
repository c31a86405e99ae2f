/*
 * Builds the data for a test-group patch e-mail alert and writes its PDF attachments.
 * createEmailAlertDO is the entry point: it clears the attachment list, then getLatestDBData loads
 * the collection's row and joined label, and adds PatchReportDetails name/value rows for the mail
 * template. For failed deployments and approved patches it calls generatePDFFile. That method
 * renders a report view to a PDF under the installation directory as a chosen user, and prepends
 * the path to the shared comma-separated pdfFile string. The inherited fields pdfFile and
 * mailSubject carry results from one call to the next, so the reset in createEmailAlertDO must
 * come before any PDF is generated.
 */
package com.me.uems.patch_mgmt.deployment.test_group.alerts;

import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.patch.util.PatchConfigUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.DCUserAuditUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertData;
import com.me.devicemanagement.framework.server.alerts.DCEMailAlertMetaData;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.schedulereport.ScheduleReportUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TestGroupEMailAlerts extends DCEMailAlertData {
	
	/**
	 * Holds the folder path that generatePDFFile overwrites on every call, so its value reflects
	 * the most recent PDF generated.
	 */
	DCEMailAlertMetaData mAlertMetaData= null;
    private static Logger logger = Logger.getLogger("emailalerts");
    private static String sourceClass = "TestGroupEMailAlerts";
    
    /**
     * Only creates the metadata holder; all alert data is built later by createEmailAlertDO.
     */
    public TestGroupEMailAlerts(){
    	this.mAlertMetaData = new DCEMailAlertMetaData();
    }

    String[] attachFile = null;

    @Override
    public DataObject createEmailAlertDO(JSONObject jsonObj, DataObject dataObject) {
        String methodName = "createEmailAlertDO";
        try {
            // Resets the attachment list so paths appended by generatePDFFile in an earlier alert
            // are not sent again.
            this.pdfFile = "";
            // The passed DataObject is replaced, not filled; a failure inside getLatestDBData
            // makes it null, and that null is returned as is.
            dataObject = getLatestDBData(jsonObj, dataObject);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for JSONObject " + jsonObj,e);
        }
        return dataObject;
    }
    
    @Override
	public boolean generateXMLDataFile(String fileName,DataObject dataObject){
	    boolean generated = false;
		try{
			if(dataObject != null){
    			Do2XmlConverter.transform(dataObject, fileName, true);
                generated = true;
    		}
		}
		catch(Exception exp){
			exp.printStackTrace();
		}
		return generated;
	}


    /**
     * Builds a new DataObject for one collection from jsonObj, which must hold collectionID, an
     * Object[] approvedList of Long ids, an Integer deployFailedCount and a Long lastApprovedTime.
     * Any exception, including a failed cast, is logged and turns the result into null. As side
     * effects it sets mailSubject and may append PDF paths to pdfFile.
     */
    public DataObject getLatestDBData(JSONObject jsonObj, DataObject dataObject) {
        String methodName = "getLatestDBData";
        Long collectionID = null;
        try{
            // The incoming dataObject argument is discarded here; the query below then replaces
            // this empty object again.
            dataObject = SyMUtil.getPersistence().constructDataObject();
            collectionID= (Long) jsonObj.getLong("collectionID");
            Object[] approvedPatchesList = (Object[])  jsonObj.get("approvedList");
            Integer deployFailedCount = (Integer) jsonObj.get("deployFailedCount");
            Long lastApprovedTime = (Long) jsonObj.get("lastApprovedTime");

            // The inner joins chain Collection to ConfigurationParams, so only a collection that
            // has config data through CfgDataToCollection returns a row with its LABEL.
            SelectQuery sq = new SelectQueryImpl(Table.getTable("Collection"));
            Join cfgDataJoin = new Join("Collection", "CfgDataToCollection",
                    new String[] { "COLLECTION_ID" }, new String[] { "COLLECTION_ID" }, Join.INNER_JOIN);
            sq.addJoin(cfgDataJoin);
            Join configDataJoin = new Join("CfgDataToCollection", "ConfigData",
                    new String[] { "CONFIG_DATA_ID" }, new String[] { "CONFIG_DATA_ID" }, Join.INNER_JOIN);
            sq.addJoin(configDataJoin);
            Join confParamsJoin = new Join("ConfigData", "ConfigurationParams",
                    new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" }, Join.INNER_JOIN);
            sq.addJoin(confParamsJoin);
            sq.addSelectColumn(Column.getColumn("Collection", "COLLECTION_ID"));
            sq.addSelectColumn(Column.getColumn("Collection", "PLATFORM_ID"));
            sq.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
            sq.addSelectColumn(Column.getColumn("Collection", "CREATION_TIME"));
            sq.addSelectColumn(Column.getColumn("Collection", "MODIFIED_TIME"));
            sq.addSelectColumn(Column.getColumn("ConfigurationParams", "LABEL"));

            Criteria collCrit = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"),collectionID,QueryConstants.EQUAL);
            sq.setCriteria(collCrit);

            dataObject = SyMUtil.getPersistence().get(sq);
            // Replaces the epoch-millisecond times with readable date strings before the rows
            // reach the template.
            dataObject = changeLongToDate(dataObject, "Collection","CREATION_TIME");
            dataObject = changeLongToDate(dataObject, "Collection","MODIFIED_TIME");

            // Adding data in PatchReportDetails.
            Row collRow = dataObject.getFirstRow("Collection");
            // The plain name is read here, before setTestGroupDetailsLink rewrites COLLECTION_NAME
            // into an HTML link, so TEST_GROUP keeps the bare name.
            String collName = (String)collRow.get("COLLECTION_NAME");
            int platformID = (int) collRow.get("PLATFORM_ID");
            // Platform id 2 maps to Mac, 3 to Linux, and any other value falls back to Windows.
            String platform = "Windows";
            if (platformID == 2) {
                platform = "Mac";
            } else if(platformID == 3){
                platform = "Linux";
            }
            this.updatePatchReportDO("TEST_GROUP", collName, dataObject);
            this.updatePatchReportDO("PLATFORM", platform, dataObject);

            Integer approvedCount = approvedPatchesList.length;
            // -1 marks that nothing was approved yet, and the template then gets "0"; otherwise
            // the time is formatted with Date.toString.
            if(lastApprovedTime !=-1) {
                String lastAppTime = new Date(lastApprovedTime).toString();
                this.updatePatchReportDO("LAST_APPROVED_TIME", lastAppTime, dataObject);
            } else {
                this.updatePatchReportDO("LAST_APPROVED_TIME", "0", dataObject);
            }

            int serverPort = ApiFactoryProvider.getUtilAccessAPI().getWebServerPort();
            String serverName = ApiFactoryProvider.getUtilAccessAPI().getServerName();
            String baseURLStr = PatchUtil.getInstance().getBaseServerUrl();

            // HTML footer that links back to the server's base URL, stored as a template
            // parameter.
            String footerTag = "<span style=\"color:#999;font:13px Lato;\">This is an auto-generated mail from <a href='"+baseURLStr +"'> "+I18N.getMsg("dc.common.MANAGEENGINE_DESKTOP_CENTRAL", new Object[0])+"</a>.</span></br>";
            this.updatePatchReportDO("FOOTERTAG", footerTag, dataObject);


            Long curTime = System.currentTimeMillis();
            String reportedTime = new Date(curTime).toString();
            this.updatePatchReportDO("COMPLETIONTIME", reportedTime, dataObject);

            // Server name and port are both added only when a server name is known, so the
            // template gets both or neither.
            if(serverName!=null)
            {
                this.updatePatchReportDO("SERVER_NAME", serverName,dataObject);
                this.updatePatchReportDO("SERVER_PORT", Integer.toString(serverPort),dataObject);

            }

            Long userId = DCUserAuditUtil.getInstance().getUserIdForCollection(collectionID);

            String configName = ConfigUtil.getCollectionName(collectionID);
            // The clickable test-group link is added only when a user is recorded for the
            // collection; otherwise the name stays plain text and a warning is logged.
            if(userId != null){
                setTestGroupDetailsLink(dataObject, collectionID, userId);
            }else{
                SyMLogger.warning(logger, sourceClass, "TestGroupEMailAlerts", "User is null for this action :: "+userId+"and collectionID :: "+collectionID);
            }
            // Localized subject followed by the collection name from ConfigUtil, e.g. "<subject> -
            // Group A".
            mailSubject = I18N.getMsg("dc.alerts.config_report_sub", new Object[0])+" - "+configName;

            // Filter shared by both PDF calls; each call adds its own key first and removes it
            // afterwards, so the second report does not inherit the first one's filter.
            JSONObject filter = new JSONObject();
            filter.put("collId",collectionID);

            Long viewID = null;
            // A failed-patch PDF is made only when at least one deployment failed; view 81013
            // replaces 81003 when DS direct download is enabled.
            if (deployFailedCount > 0) {
                this.updatePatchReportDO("DEPLOY_FAILED_COUNT", deployFailedCount.toString(), dataObject);
                filter.put("isFailedView",true);
                viewID = 81003L;
                if(PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
                    viewID = 81013L;
                }

                this.generatePDFFile(collectionID, viewID, filter);
                filter.remove("isFailedView");
            }

            String patchList = "";
            patchList = "";
            // Joins the approved ids with commas, e.g. [101L, 205L] gives "101,205"; each element
            // must be a Long or the cast throws.
            for (int i=0; i< approvedPatchesList.length; i++) {
                if ( patchList.equalsIgnoreCase("")) {
                    patchList = ((Long)approvedPatchesList[i]).toString();
                } else {
                    patchList = patchList+","+((Long)approvedPatchesList[i]).toString();
                }

            }
            // The recently approved report (view 81005) is generated only for a non-empty list.
            // Because generatePDFFile prepends paths, this file comes first in pdfFile when both
            // reports are produced.
            if (approvedPatchesList.length > 0) {
                this.updatePatchReportDO("APPROVED_COUNT", approvedCount.toString(), dataObject);
                filter.put("patchList",patchList);
                this.generatePDFFile(collectionID, 81005L, filter);
                filter.remove("patchList");
            }
        }catch(Exception e){
            dataObject = null;
            SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for JSONObject " + jsonObj+" and collection Id  "+collectionID,e);
        }
        return dataObject;
    }

    /**
     * Renders view viewID for the collection into a PDF file and prepends its path to pdfFile. It
     * returns true only when the PDF was written. On any exception it logs, returns false and
     * leaves pdfFile unchanged. Login credentials and any customer thread setting made here are
     * cleared in the finally block whether or not it succeeds.
     */
    public boolean generatePDFFile(Long collectionID, Long viewID , JSONObject filters) {
        String methodName = "generatePDFFile";
        boolean generated = false;
        FileOutputStream fos=null;
        int configType = 1;
        ByteArrayOutputStream streamToWritePdf = null;

        try {
            SelectQuery queryTask = new SelectQueryImpl(Table.getTable("Collection"));
            Column clmCollId = Column.getColumn("Collection", "COLLECTION_ID");
            queryTask.addSelectColumn(clmCollId);
            queryTask.addSelectColumn(Column.getColumn("Collection", "COLLECTION_NAME"));
            queryTask.addSelectColumn(Column.getColumn("Collection", "COLLECTION_TYPE"));
            Criteria crtConfig = new Criteria(clmCollId, collectionID,QueryConstants.EQUAL);
            queryTask.setCriteria(crtConfig);
            DataObject dataObjectConfig = SyMUtil.getPersistence().get(queryTask);
            Iterator iterConfig = dataObjectConfig.getRows("Collection");

            SelectQuery queryView = new SelectQueryImpl(Table.getTable("ViewParams"));
            Column c1= Column.getColumn("ViewParams", "TITLE");
            Column c2= Column.getColumn("ViewParams", "VIEW_NAME");
            Column c3= Column.getColumn("ViewParams", "VIEW_ID");
            queryView.addSelectColumn(c1);
            queryView.addSelectColumn(c2);
            queryView.addSelectColumn(c3);
            Criteria cri1=new Criteria(c3,viewID,QueryConstants.EQUAL);
            queryView.setCriteria(cri1);
            DataObject dataObject = SyMUtil.getPersistence().get(queryView);
            Iterator iter = dataObject.getRows("ViewParams");

            String viewName="";
            String title="";
            Object viewid= 0;

            // If several ViewParams rows matched, the last one's values win; with none, viewName
            // stays empty and toolID becomes "0".
            while (iter.hasNext()) {
                Row tableRows = (Row) iter.next();
                viewName=(String)tableRows.get("VIEW_NAME");
                title=(String)tableRows.get("TITLE");
                viewid=tableRows.get("VIEW_ID");
            }

            title=I18N.getMsg(title, new Object[0]);
            String configName="";
            while (iterConfig.hasNext()) {
                Row tableRows = (Row) iterConfig.next();
                configName = (String) tableRows.get("COLLECTION_NAME");
                configType = (int) tableRows.get("COLLECTION_TYPE");
            }

            // Keeps only the part before the first underscore, e.g. "Group_1" becomes "Group".
            configName = configName.split("_")[0];

            // Server process\vmdr\temp_files\TestGroup\CollectionID\
            mAlertMetaData.folderName = "server_process"+File.separator+"vmdr"+File.separator+"temp_files"+File.separator+"TestGroup"+File.separator+collectionID.toString()+File.separator;
            // SAS setups write under the web application folder instead of the server_process temp
            // folder; both paths end in the collection id.
            if(CustomerInfoUtil.isSAS()){
                //webapps\DesktopCentral\
                mAlertMetaData.folderName =  "webapps"+ File.separator+"DesktopCentral"+ File.separator +"TestGroup"+File.separator+collectionID.toString()+File.separator;
            }

            String destinationFolder = SyMUtil.getInstallationDir()+File.separator+mAlertMetaData.folderName;
            String toolID = viewid.toString();
            PatchConfigUtil pAction= new PatchConfigUtil();

            Long user_id = DCUserAuditUtil.getInstance().getUserIdForCollection(collectionID);
            HttpReqWrapper requestWrapper = new HttpReqWrapper("/"+System.getProperty("contextDIR"));

            // The report is rendered as the user recorded for the collection. If that user's login
            // can no longer be found, the first default administrator-role user is used instead.
            if(user_id!=null){
                String [] loginDetails=ScheduleReportUtil.getInstance().getLoginName(user_id);
                if(loginDetails==null || loginDetails[0]==null){//Check if user has been deleted from admin if so then get another admin user_id.
                    List userList=DMUserHandler.getDefaultAdministratorRoleUserList();
                    Hashtable adminTable = (Hashtable) userList.get(0);
                    user_id =(Long)adminTable.get("USER_ID");
                    loginDetails = ScheduleReportUtil.getInstance().getLoginName(user_id);
                }

                if(loginDetails!=null){
                	
                    // Sets the session credentials used while rendering; flushCredentials in the
                    // finally block removes them again.
                    ApiFactoryProvider.getAuthUtilAccessAPI().setUserCredential(loginDetails[0], "system", loginDetails[1], user_id);
					Row userSettings = SyMUtil.getUserAccountSettings(user_id);
					// The user's own theme is used when set, and the global theme otherwise; if
					// the user has no settings row, no theme parameter is sent.
					if(userSettings != null)
					{
						String theme = (String)userSettings.get("THEME");
						if(theme != null){
							requestWrapper.setParameter("scheduleReportTheme",theme);
						}else{
							requestWrapper.setParameter("scheduleReportTheme", SyMUtil.getInstance().getTheme());
						}
					}
                }
                else{
                    requestWrapper.setParameter("scheduleReportTheme", SyMUtil.getInstance().getTheme());
                }
            }
            else{
                requestWrapper.setParameter("scheduleReportTheme", SyMUtil.getInstance().getTheme());
            }
            
            // The request parameters mimic an export of the patch view, with toolID and
            // selectedTreeElem both pointing at the resolved view id.
            requestWrapper.setParameter("toolID", toolID);
            requestWrapper.setParameter("collectionID", collectionID.toString());
            requestWrapper.setParameter("statusVal", "All");
            requestWrapper.setParameter("exportType", "pdf");
            requestWrapper.setParameter("selectedTreeElem", toolID);
            requestWrapper.setParameter("accessType", "2");
            requestWrapper.setParameter("isExport",  "true");

            requestWrapper.setParameter("selectedskin", "sdp-blue");
            requestWrapper.setParameter("selectedTab", "PatchMgmt");

            boolean isMsp = false;
            isMsp = CustomerInfoUtil.getInstance().isMSP();
            // For MSP setups, the customer of the collection is bound to the thread so the view
            // reads that customer's data; clearClientThreadSettings in the finally block undoes
            // it.
            if (isMsp) {
                Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForCollnID(collectionID);
                ScheduleReportUtil.setCustomerInfoThread(customerId);
            }

            String approveStatus = "";
            Boolean isFailedPatch= false;
            // When filters are given they must hold collId as a Long; patchList and isFailedView
            // are optional keys.
            if(filters!=null) {
                Long collId = (Long)filters.get("collId");
                requestWrapper.setParameter("collId", collId.toString());

                if (filters.has("patchList")) {
                    String patchList = (String)filters.get("patchList");
                    if(patchList!=null) {
                        requestWrapper.setParameter("patchList", patchList);
                    }
                }

                if (filters.has("isFailedView")) {
                    isFailedPatch = (Boolean)filters.get("isFailedView");
                }

            }

            // Server process\vmdr\temp_files\TestGroup\CollectionID\CollectionID_<type>Patches.pdf
            String pdfFileName = destinationFolder+collectionID+"_UnapprovedPatches.pdf";
            if(viewID==81005) {
                pdfFileName = destinationFolder+collectionID+"_RecentlyApprovedPatches.pdf";
            } else if (isFailedPatch) {
               requestWrapper.setParameter("installStatus", "1");
               pdfFileName = destinationFolder+collectionID+"_FailedPatches.pdf";
            }

            File pf =new File(pdfFileName);
            // Creates the per-collection folder on first use so the stream can be opened.
            if(!pf.getParentFile().exists()){
                pf.getParentFile().mkdirs();
            }

            fos= new FileOutputStream(pf);
            PDFUtil.generatePDF(viewName,requestWrapper,fos);
            // The newest path goes in front, e.g. after the failed and then the approved PDF,
            // pdfFile is "<approved path>,<failed path>".
            if(!pdfFile.equals(""))
            {
                pdfFile = pdfFileName+","+pdfFile;
            }
            else
            {
                pdfFile = pdfFileName;
            }
            generated = true;
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for collectionID " + collectionID,e);
        }
        finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                CustomerInfoThreadLocal.clearClientThreadSettings();
            }
            catch (Exception e) {
                SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for collectionID " + collectionID,e);
            }
            ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
        }

        return generated;
    }
    /**
     * Adds one PatchReportDetails row holding a name/value pair for the mail template. Nothing is
     * added when dataObject is null. Calling it twice with the same name adds two rows, and errors
     * are only printed.
     */
    public void updatePatchReportDO(String param,String value,DataObject dataObject){
        Row symParamRow = new Row("PatchReportDetails");
        try{
            if(dataObject != null){
                symParamRow = new Row("PatchReportDetails");
                symParamRow.set("PARAM_NAME", param);
                symParamRow.set("PARAM_VALUE", value);
                dataObject.addRow(symParamRow);
            }
        }
        catch(Exception exp){
            exp.printStackTrace();
        }
    }

    /**
     * Turns the epoch-millisecond value in convcolumnName of each row of tableName into its
     * Date.toString text, e.g. a stored time becomes a readable date string. The row is changed in
     * place and the same object is returned.
     */
    private DataObject changeLongToDate(DataObject dataObject,String tableName,String convcolumnName){
        String methodName = "changeLongToDate";
        try {

            Iterator rowIterator = dataObject.getRows(tableName);

            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                List columnNames = row.getColumns();
                Iterator columnIterator = columnNames.iterator();
                String dloadTime = "--";
                while (columnIterator.hasNext()) {
                    String columnName = (String) columnIterator.next();
                    if(columnName.equals(convcolumnName)){
                        Long columnContent = (Long) row.get(columnName);
                        dloadTime = new Date(columnContent).toString();
                        // A stored 0 is left as the number 0 rather than becoming the 1970 date
                        // string.
                        if(columnContent != 0) {
                            row.set(columnName, dloadTime);
                        }
                    }
                }
            }

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for tableName " + tableName+ " convcolumnName " + convcolumnName, e);
        }
        return dataObject;
    }

    /**
     * Wraps each non-empty COLLECTION_NAME in an HTML link that opens the test-group page for
     * collectionId. userId is only used in the error log.
     */
    private DataObject setTestGroupDetailsLink(DataObject dataObject,Long collectionId,Long userId){
        String methodName = "setTestGroupDetailsLink";
        try {

            Iterator rowIterator = dataObject.getRows("Collection");
            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                String configName = (String) row.get("COLLECTION_NAME");

                if(configName!=null && !configName.isEmpty()) {
                    String baseURLStr = PatchUtil.getInstance().getBaseServerUrl();
                    // The link uses the server's base URL and the collection id, e.g.
                    // "<base>/webclient#/uems/patch-mgmt/deployment/test-group/42".
                    String taskUrl = baseURLStr + "/webclient#/uems/patch-mgmt/deployment/test-group/" + collectionId;

                    configName = "<a href="+taskUrl+" target=\"_blank\">"+configName+"</a>";
                    row.set("COLLECTION_NAME", configName);
                }

            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, methodName, "Exception while getting the variables for collectionId " + collectionId + " userId "+ userId, e);
        }
        return dataObject;
    }
}
