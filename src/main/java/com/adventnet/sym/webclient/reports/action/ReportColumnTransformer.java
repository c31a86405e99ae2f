/*
 * Adjusts the rendered attributes of report table cells (VALUE, LINK, PAYLOAD) according to each
 * cell's column alias, after the parent transformer has done its own rendering. initCellRendering
 * queries domain controller resources once and keeps a name-to-ID map, which renderCell later uses
 * to attach resource IDs to the names in the dc_name column. checkIfColumnRendererable hides the
 * ach.remarks column in MSP setups or for users without the Tool_RDS_Write role, and renderCell
 * builds that column's remote connection link only when the same role is present. The static
 * helpers check deployment log files and build the log payload: a failed check turns the path into
 * a sentinel string or null, and getViewLogHTML maps each outcome to flags and error text.
 */
package com.adventnet.sym.webclient.reports.action;

import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.transformer.RolecheckerTransformer;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ReportColumnTransformer extends  RolecheckerTransformer {
	
     	private static Logger logger = Logger.getLogger(ReportColumnTransformer.class.getName());

     	/**
     	 * Sentinel values that can stand in place of a log file path; getViewLogHTML compares
     	 * against them case-insensitively to pick an error message.
     	 */
     	public static final String FILE_CHECKSUM_INVALID = "fileChecksumInvalid";
		public static final String FILE_SIZE_EXCEEDED = "fileSizeExceeded";
		public static final String FILE_SIZE_EMPTY = "fileSizeZero";
		
    	/**
    	 * Filled by initCellRendering and keyed by resource NAME, so duplicate names keep the last
    	 * ID read; nothing here clears it, so calling init again on the same instance adds to or
    	 * overwrites entries.
    	 */
    	public Map dcMap = new HashMap();

		public void initCellRendering(TransformerContext context) throws Exception{
			// The inner join keeps only resources that also have an ADDomainController row, so the
			// map holds domain controllers only.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Resource"));
			selectQuery.addJoin(new Join("Resource","ADDomainController",new String[] {"RESOURCE_ID"},new String[] {"RESOURCE_ID"},Join.INNER_JOIN));
			selectQuery.addSelectColumn(new Column("Resource", "RESOURCE_ID"));
			selectQuery.addSelectColumn(new Column("Resource", "NAME"));
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			// An empty result leaves dcMap unchanged, and dc_name lookups then yield null resource
			// IDs.
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("Resource");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();					
					String name = (String)row.get("NAME");
					Long resourceID = (Long) row.get("RESOURCE_ID");
					dcMap.put(name, resourceID);
				}
			}
			// The parent's initialisation runs only after the map is filled.
			super.initCellRendering(context);
		}
		/**
		 * Only ach.remarks gets extra checks here; every other column goes straight to the
		 * parent's decision.
		 */
		protected boolean checkIfColumnRendererable(TransformerContext tablecontext) throws Exception {
	
				String columnalais = tablecontext.getPropertyName();
				ViewContext vc = tablecontext.getViewContext();
				HttpServletRequest request = vc.getRequest();
				if(columnalais.equals("ach.remarks"))
				{
					// The Boolean is unboxed, so a null result from isMSP would throw instead of
					// being treated as false.
					Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
					if(isMSP){
						return false;
					}
					if(!request.isUserInRole("Tool_RDS_Write")){	//checking remote desktop write role
						return false;		
					}
				}
			return super.checkIfColumnRendererable(tablecontext);

		}
		/**
		 * The parent renders first so that elements already holds its attributes; the branches
		 * below then overwrite VALUE, drop LINK or add PAYLOAD per alias. Any exception is logged
		 * at WARNING and swallowed, leaving whatever attributes were set before it was thrown.
		 */
		public void renderCell(TransformerContext tablecontext){

				try{
					super.renderCell(tablecontext);
					HashMap elements = tablecontext.getRenderedAttributes();
					Object data = tablecontext.getPropertyValue();
					String columnalais = tablecontext.getPropertyName();
					ViewContext vc = tablecontext.getViewContext();
					

					if(data != null){

						logger.log(Level.FINEST, "Transforms Count Columns Unlinks if value is zero : "+data);		

						// An Integer count of zero loses its link, since there is nothing to drill
						// into; a non-zero count is stored as VALUE.
						if(data instanceof Integer){

							int value = (Integer)data;

							if(value == 0){
								elements.remove("LINK");
							}
							else{
								elements.put("VALUE",value);
							}
						}
					} 
					else if(tablecontext instanceof TableTransformerContext){

						// isInstance(0) autoboxes 0 to Integer, so this matches integer-typed
						// columns; for example, a null count is shown as an unlinked 0.
						if(((TableTransformerContext) tablecontext).getDataType().isInstance(0) ){

							data = new Integer(0);
							elements.remove("LINK");
							elements.put("VALUE",0);
						}
					}	
			
					if(columnalais==null){
						logger.log(Level.INFO, "column alias is null for view {0}", tablecontext.getViewContext().getUniqueId());
					}
					// The casts of associated values below unbox them, so a null associated value
					// throws NullPointerException, which the outer catch logs.
					if(columnalais.equals("resource.name"))
					{
						HttpServletRequest request = vc.getRequest();
						String view = request.getParameter("collectionDetails.viewName");
						String apdModule = request.getParameter("apdModule");
						String rowID = request.getParameter("rowID");
						String selectedTab = request.getParameter("selectedTab");
						String PATCH_TAB = request.getParameter("PATCH_TAB");
						String SW_TAB = request.getParameter("SW_TAB");
						String reportModule = request.getParameter("reportModule");
						String dcUserID = request.getParameter("dc_user_id");
						if(PATCH_TAB == null){
							PATCH_TAB = "";
						}
						if(reportModule == null){
							reportModule = "";
						}
						if(SW_TAB == null){
							SW_TAB = "";
						}
						if(apdModule == null){
							apdModule = "";
						}
						if(selectedTab == null){
							selectedTab = "";
						}
						long resourceID  =  (Long)tablecontext.getAssociatedPropertyValue("resource.resource_id");
						long collectionID  =  (Long)tablecontext.getAssociatedPropertyValue("c2r.collection_id");
						int config_id  = (Integer) tablecontext.getAssociatedPropertyValue("configdata.config_id");
						boolean isSingle  = (Boolean) tablecontext.getAssociatedPropertyValue("Collection.IS_SINGLE_CONFIG");
						String isExport = request.getParameter("isExport");
					    int resource_type = (Integer)tablecontext.getAssociatedPropertyValue("resource.resource_type");
					 
						if(data != null)
						{
							String name = (String)data;				
							int len = name.length();
							// Names over 25 characters use the TRIMMED_VALUE already in the map;
							// for example, a 30-character name shows that trimmed form.
							if(len > 25){
								name =  (String)elements.get("TRIMMED_VALUE");
							}
					
							// When the isExport parameter is present, VALUE is left as the parent
							// rendered it.
							if(isExport == null)
							{
	
								int status_id =  (Integer)tablecontext.getAssociatedPropertyValue("csd.status_id");
								String displayname = tablecontext.getDisplayName();
								// Only a column whose display name equals the localised
								// computer-name label gets the action payload from SYMClientUtil;
								// other columns get the plain or trimmed name.
								if(displayname.equals(I18N.getMsg("dc.common.COMP_NAME"))){
				
						                JSONObject payload = new JSONObject();
										
										SYMClientUtil.renderResourceActionEmber(tablecontext, elements, data, String.valueOf(resourceID),payload);
								}else{
									
									elements.put("VALUE",name);
								}
						     }	
						}
					}
					
					// Builds a remote connection link, but only for users holding the
					// Tool_RDS_Write role; otherwise VALUE stays as the parent rendered it.
					if(columnalais.equals("ach.remarks"))
					{
						HttpServletRequest request = vc.getRequest();
						if(request.isUserInRole("Tool_RDS_Write"))
						{	
							long resourceID  =  (Long)tablecontext.getAssociatedPropertyValue("resource.resource_id");
							int resource_type  =  ((Integer)tablecontext.getAssociatedPropertyValue("resource.resource_type")).intValue();
							String domainNetbiosName  = (String) tablecontext.getAssociatedPropertyValue("resource.domain_netbios_name");
							String resourceName = (String)data;
	
							// Type 2 (User in getADResourceType) takes the name from
							// ach.computer_name and type 1 (Computer) from resource.name; any
							// other type keeps the cell's own data.
							if(resource_type == 2){
								resourceName = (String) tablecontext.getAssociatedPropertyValue("ach.computer_name");
							}else if(resource_type == 1){
								resourceName = (String)tablecontext.getAssociatedPropertyValue("resource.name");
							}
							boolean isDemoMode = ApiFactoryProvider.getDemoUtilAPI().isDemoMode();
							// The name sits inside a single-quoted script string within a
							// double-quoted href, which is why it goes through
							// escapeForJsAttribute; the resource ID and demo flag are plain number
							// and boolean text.
							String value = "<span id=\""+resourceID+"connStatusDiv\"><a href=\"javascript:getRDSConnection('"+escapeForJsAttribute(resourceName)+"','"+isDemoMode+"','"+resourceID+"')\"><img width=\"20\" hspace=\"6\" height=\"20\" border=\"0\" align=\"absmiddle\" title=\"Connect Remotely\" alt=\"Connect Remotely\" name=\"rds\" src=\"/images/remoteDesktopSmall.gif\"/></a></span>";
							
								elements.put("VALUE",value);
						}
					}
					if(columnalais.equals("ach.last_retry_attempt"))
					{
						if(data != null)
						{			
							String remarks = (String) tablecontext.getAssociatedPropertyValue("ach.retry_status");
								// The retry status is used as a message key, and its localised
								// text replaces the cell value.
								elements.put("VALUE",I18N.getMsg(remarks));
						}
					}
					
					if(columnalais.equals("Resource.RESOURCE_TYPE")&& data!=null) 
					{
						// Maps the numeric AD resource type to its English label.
						String resourceType = getADResourceType(data);
						elements.put("VALUE",resourceType);
					}
					
					// Boolean columns show localised true or false text; any non-null value not
					// equal to Boolean true shows false, and a null value leaves VALUE untouched.
					if(columnalais.equals("ADUser.IS_DIALIN") || columnalais.equals("ADUserPWDInfo.IS_PWD_EXPIRED") || 
							columnalais.equals("ADUserPWDInfo.IS_PWD_REQUIRED") || columnalais.equals("ADUserPWDInfo.IS_PWD_NEVER_EXPIRES") || 
							columnalais.equals("ADUserPWDInfo.IS_PWD_CANT_CHANGE") || columnalais.equals("ADUserPWDInfo.IS_LOCKED") || columnalais.equals("ADUser.IS_DISABLED")
							|| columnalais.equals("ADComputer.IS_DISABLED"))
					{
						String value = "";

						if(data != null)
						{
							value = I18N.getMsg("dc.conf.usrmgm_det.false");
							if(data.equals(true)){

								value = I18N.getMsg("dc.conf.usrmgm_det.true");
							}
							elements.put("VALUE",value);
						}
					}
					
					if(columnalais.equals("ADDomainPWDInfo.MAX_PWD_AGE") && data!=null){
						long pwdLastSetDate  =  (Long) tablecontext.getAssociatedPropertyValue("ADUserPWDInfo.PWD_LAST_SET_DATE");
						String value = "";
						// VALUE becomes the day count from getDaysToPWDExpiry, which can be
						// negative once the password age has passed.
						value = getDaysToPWDExpiry(data, pwdLastSetDate);
							elements.put("VALUE",value);
					}
					
					// PAYLOAD is set even when data is null, carrying an empty domainControllers
					// list.
					if(columnalais.equals("dc_name")){
						JSONObject payload = new JSONObject();
						List govdcList = new ArrayList();
						if(data != null)
						{
							HttpServletRequest request = vc.getRequest();
							String filterValue = request.getParameter("selectedTreeElem");
							String reportCategory = request.getParameter("reportCategory");
							String reportConstants = request.getParameter("reportConst");
							String exportType = request.getParameter("exportType");
							String name = "";
							String nameForDataTable = "";
							String data_string = (String)data;
							// Splits on commas without trimming, so "DC1, DC2" looks up " DC2"
							// with its leading space. For "DC1,DC2", VALUE becomes "DC1 , DC2" and
							// the list gets two maps, each with a resourceID from dcMap, or null
							// when the name is not a known controller.
							String[] dcNameArr = data_string.split(",");
							for(int i=0; i<dcNameArr.length; i++ ){
								Map hm = new HashMap();
								String domain = (String)tablecontext.getAssociatedPropertyValue("resource.domain_netbios_name");
								name= dcNameArr[i];
								if(i == 0){
									nameForDataTable = name;
								}
								else{
									nameForDataTable= nameForDataTable +" , "+ name;
								}
								hm.put("name",name);
								hm.put("resourceID",dcMap.get(name));
								govdcList.add(hm);
							}
							
							elements.put("VALUE",nameForDataTable);
						}
						payload.put("domainControllers",govdcList);
						elements.put("PAYLOAD",payload);
					}
					
					if(columnalais.equals("csd.label"))
					{
						HttpServletRequest request = vc.getRequest();
						String apdModule = request.getParameter("apdModule");
						String selectedTab = request.getParameter("selectedTab");
						String rowID = request.getParameter("rowID");
						String PATCH_TAB = request.getParameter("PATCH_TAB");
						String SW_TAB = request.getParameter("SW_TAB");
						String reportModule = request.getParameter("reportModule");
						String dcUserID = request.getParameter("dc_user_id");
						if(PATCH_TAB == null){
							PATCH_TAB = "";
						}
						if(SW_TAB == null){
							SW_TAB = "";
						}
						if(reportModule == null){
							reportModule = "";
						}
						long resourceID  =  (Long)tablecontext.getAssociatedPropertyValue("resource.resource_id");
						long collectionID  =  (Long)tablecontext.getAssociatedPropertyValue("c2r.collection_id");
						int config_id  = (Integer) tablecontext.getAssociatedPropertyValue("configdata.config_id");
						String Imgname  = (String) tablecontext.getAssociatedPropertyValue("csd.image_name");
						boolean isSingle  = (Boolean) tablecontext.getAssociatedPropertyValue("Collection.IS_SINGLE_CONFIG");
						String isExport = request.getParameter("isExport");
						if(data != null)
						{
							// The label is treated as a message key and localised.
							String name  = I18N.getMsg(data.toString());
							int status  = (Integer) tablecontext.getAssociatedPropertyValue("csd.status_id");
							elements.put("VALUE",name);
						}
					}
					if(columnalais.equals("c2r.remarks"))
					{
						String remarks_args = (String) tablecontext.getAssociatedPropertyValue("c2r.remarks_args");
						Integer collectionStatus = (Integer) tablecontext.getAssociatedPropertyValue("csd.status_id");
						long CID  =  (Long)tablecontext.getAssociatedPropertyValue("resource.resource_id");
						String remarks = (data != null) ? data.toString() : "";
						// Fills the remark's argument placeholders from c2r.remarks_args; a null
						// remark is passed as an empty string.
						remarks = com.me.devicemanagement.framework.server.util.I18NUtil.transformRemarks(remarks, remarks_args);
						elements.put("VALUE",remarks);
						Integer configID = (Integer) tablecontext.getAssociatedPropertyValue("configdata.config_id");
						// configID is unboxed here, so a null config ID throws into the outer
						// catch. Only the listed config IDs get a PAYLOAD, which is an empty map
						// unless the status check below passes.
						boolean sdConfig = (configID.intValue() == 124) || (configID.intValue() == 451) || (configID.intValue() == 803);
				    	boolean patchConfig =   (configID.intValue() == 151) || (configID.intValue() == 153) || (configID.intValue() == 401) || (configID.intValue() == 800);
						if((patchConfig) || (sdConfig)) {
							HashMap deploymentlog = new HashMap();
							// Log data is attached only for status IDs 16, 6 or 7.
							if(collectionStatus != null && ((collectionStatus.intValue() == 16) || (collectionStatus.intValue() == 6) || (collectionStatus.intValue() == 7)))
							{
								Long collectionID = (Long)tablecontext.getAssociatedPropertyValue("c2r.collection_id");
								String file_path = (String)tablecontext.getAssociatedPropertyValue("dl.DEPLOYMENT_LOG_PATH");
								// "--" and the empty string count as no log path.
								if(file_path != null && !file_path.isEmpty() && !"--".equals(file_path)){ 
										String checksum = (String)tablecontext.getAssociatedPropertyValue("dl.CHECKSUM");
										String checksumType = (String)tablecontext.getAssociatedPropertyValue("dl.CHECKSUM_TYPE");
										Long fileModifiedTime = (Long)tablecontext.getAssociatedPropertyValue("dl.STATUS_VERSION");
										Long appliedTime = (Long)tablecontext.getAssociatedPropertyValue("Collection.MODIFIED_TIME");
										// The path may come back as a sentinel or as null; with
										// null, getViewLogHTML adds nothing, so deploymentLogs is
										// an empty JSON object.
										file_path = validateDeploymentLogFilePath(file_path,checksum,checksumType,appliedTime,fileModifiedTime);
									JSONObject displayLog = new JSONObject();
									getViewLogHTML(collectionID,CID, file_path,displayLog); 
									deploymentlog.put("deploymentLogs", displayLog);
								}
							}
							elements.put("PAYLOAD", deploymentlog);
						}
					}
					if("ADUserPWDInfo.LOCKOUT_TIME".equals(columnalais)){

						HttpServletRequest request = vc.getRequest();
						String isExport = request.getParameter("isExport");
						// Accepts either a Timestamp or a Long of epoch milliseconds; export
						// requests use Utils.getTime and screen views use Utils.getEventTime. Any
						// other type fails the Long cast and lands in the outer catch.
						if(data instanceof java.sql.Timestamp){
							if(isExport != null && isExport.equalsIgnoreCase("true")){
								elements.put("VALUE", com.me.devicemanagement.framework.server.util.Utils.getTime(((java.sql.Timestamp) data).getTime()));
							}
							else{
								elements.put("VALUE", com.me.devicemanagement.framework.server.util.Utils.getEventTime((java.sql.Timestamp) data));
							}
						}else if (data == null || ((Long)data).longValue() <= 0L) {
							elements.put("VALUE", "--");
						} else{
							String value = "--";
							if(isExport != null && isExport.equalsIgnoreCase("true")){
								value = com.me.devicemanagement.framework.server.util.Utils.getTime(((Long) data).longValue());
							}
							else{
								value = com.me.devicemanagement.framework.server.util.Utils.getEventTime(((Long) data).longValue());
							}
							elements.put("VALUE", value);
						}
					}
				}catch(Exception ex){
					logger.log(Level.WARNING, "Exception occured while rendering cell value ",ex);
				}
		}

		// Escapes text for a single-quoted JavaScript string inside a double-quoted HTML attribute
		private static String escapeForJsAttribute(String text) {
			// A null result is concatenated at the call site as the text "null".
			if (text == null) {
				return null;
			}
			// JavaScript escaping runs before HTML escaping because the browser decodes entities
			// in the attribute before the script runs. O'Brien first becomes O\'Brien; a double
			// quote becomes &quot; and reaches the script as a plain quote.
			String escaped = text.replace("\\", "\\\\").replace("'", "\\'");
			return escaped.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
		}
		
		/**
		 * Returns the path, the checksum sentinel or null. Null inputs raise an exception here or
		 * below, which the catch turns into a null return.
		 */
		public static String validateDeploymentLogFilePath(String file_path,String checksum,String checksumType,Long appliedTime,Long fileModifiedTime) {
			try {
					Boolean fileCheckSum = false;
					// An empty or "--" checksum skips validation and leaves fileCheckSum false, so
					// the path becomes FILE_CHECKSUM_INVALID.
					if(!checksum.isEmpty() && !checksum.equalsIgnoreCase("--")) {
						fileCheckSum = ChecksumProvider.getInstance().ValidateFileCheckSum(file_path ,checksum,checksumType);  
					}
					if(!fileCheckSum) {
						file_path = ReportColumnTransformer.FILE_CHECKSUM_INVALID;
					}
					// The applied time is cut from milliseconds to whole seconds before comparing;
					// for example, 5000123 becomes 5000 and must equal fileModifiedTime 5000.
					// Because this check runs after the checksum one, a mismatch returns null even
					// when the checksum sentinel was set.
					appliedTime = (appliedTime / 1000);
					if(appliedTime == null || appliedTime == -1) {
						file_path = null;
					} else if ( appliedTime.compareTo(fileModifiedTime) != 0 )	{
						file_path = null;	
					}
				
			}
			catch (Exception e) {
				logger.log(Level.WARNING, "Exception while validating log file path", e);
				file_path = null;
			}
			return file_path;
		}
		/**
		 * Fills and returns the caller's displayLog, which stays unchanged for a null path.
		 */
		public static JSONObject getViewLogHTML(Long collectionID,long resourceID, String file_path,JSONObject displayLog)
		throws Exception {
		if (file_path != null) {
				
			displayLog.put("logFile",true );
			displayLog.put("collectionID", String.valueOf(collectionID));
			displayLog.put("resourceID", String.valueOf(resourceID));

			// A sentinel path adds an errorInFile message alongside the logFile flag and the IDs;
			// a real path adds only those.
			if (file_path.equalsIgnoreCase(ReportColumnTransformer.FILE_SIZE_EXCEEDED) || file_path.equalsIgnoreCase(ReportColumnTransformer.FILE_SIZE_EMPTY) || file_path.equalsIgnoreCase(ReportColumnTransformer.FILE_CHECKSUM_INVALID)) {
				String infotext = "";
				if (file_path.equalsIgnoreCase(ReportColumnTransformer.FILE_SIZE_EXCEEDED)) {
					infotext = "Log stream is larger than 2MB";
				} else if(file_path.equalsIgnoreCase(ReportColumnTransformer.FILE_CHECKSUM_INVALID)) {
					infotext = "Log file path checksum invalid";
				}
				else {
					// Only the empty-file case is localised; the other two messages are fixed
					// English text.
					infotext = I18N.getMsg("dc.conf.csconfig.no_log_data");
				}
				displayLog.put("errorInFile", infotext);
				} 
		}

			return displayLog;
	}
		
		/**
		 * Codes 1 to 12 and 111 have labels, and any other code yields an empty string; a
		 * non-Integer argument throws ClassCastException.
		 */
		public String getADResourceType(Object data ) {
			int type = (Integer)data;
			String Type = "";

			if(type ==1) {
				
				Type="Computer";
			}
			else if(type ==2) {
				
				Type="User";
			}
			else if(type ==3) {
				
				Type="Domain Controller";
			}
			else if(type ==4) {
				
				Type="Site";
			}
			else if(type ==5) {
				
				Type="Domain";
			}
			else if(type ==6) {
				
				Type="Organization Unit";
			}
			else if(type ==7) {
				
				Type="Group";
			}
			else if(type ==8) {
				
				Type="Printer";
			}
			else if(type ==9) {
				
				Type="Container";
			}
			else if(type ==10) {
				
				Type="Subnet";
			}
			else if(type ==11) {
				
				Type="Foreign Security Principal";
			}else if(type ==12) {
				
				Type="Group Policy Object";
			}
			else if(type ==111) {
				
				Type="Unknown";
			}
			return Type;
		}
		
		public String getDaysToPWDExpiry(Object maxPwdAge, long pwdLastSetDate ) {
			logger.log(Level.FINEST, "Inside getDaysToPWDExpiry method.., maxPwdAge : "+maxPwdAge+" pwdLastSetDate : "+pwdLastSetDate );
			String days = "";
			long maxPwdAgeVal = (Long)maxPwdAge;
			long currentTime = System.currentTimeMillis();
			// Elapsed milliseconds since pwdLastSetDate are divided by 86,400,000 with integer
			// division, giving whole days, which are subtracted from maxPwdAge; for example,
			// maxPwdAge 42 with the password set 10.5 days ago gives 42 - 10 = 32. pwdLastSetDate
			// must be in milliseconds on the same clock as System.currentTimeMillis.
			long calculation = maxPwdAgeVal-((currentTime  - pwdLastSetDate) / (24*60*60*1000));
			// The narrowing cast keeps only the low 32 bits of the long result.
			int cal = (int)calculation;
				
			days= String.valueOf(cal);
			return days;
		}
		
		
}
