/*
 * Renders remark and status cells of client table views as localized text, with optional help
 * links. renderCell first lets the parent transformer render the cell. It then runs a series of
 * independent branches chosen by column alias and view id, which resolve i18n keys with their
 * stored argument columns through setColumnValue. Outside exports, several branches pass the
 * result to SYMClientUtil or PatchUtil helpers that add knowledge-base or how-to links, with an
 * error flag set from status codes. All branches write into the rendered-attributes map of the
 * TransformerContext, so a later matching branch can overwrite an earlier one.
 * checkIfColumnRendererable hides the remarks column for inventory requests.
 */
package com.adventnet.sym.webclient.i18n;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.agent.AgentConstants;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.Utils;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * This transformer handles i18n internationalization of the remarks column values
 *
 */
public class I18NTransformer extends NewViewRolecheckerTransformer  {
	static String className = I18NTransformer.class.getName();
	static Logger logger = Logger.getLogger(className);
	/**
	 * View ids whose cell value is treated as a bare i18n key, with its translation written to
	 * VALUE, ACTUAL_VALUE and TRIMMED_VALUE. Membership is tested with
	 * Arrays.asList(...).contains, so unlike most view-name checks here it is case-sensitive.
	 */
	static String[] dcmViews = { "DeviceAuditView","DCMDeviceView","FileAuditView","RestrictedDeviceAuditView","DeviceAuditSummaryView","FileAuditSummaryView","RestrictedDeviceAuditSummaryView","WhiteListView","WhiteListTrashView", "PolicySystemView", "DeviceAuditByUserView", "DeviceAuditByGroupView", "DeviceAuditByComputerView", "RestrictedDeviceAuditByComputerView", "RestrictedDeviceAuditByUserView", "RestrictedDeviceAuditByGroupView","FileAuditByComputerView","FileAuditByUserView","FileAuditByGroupView","SoMManagedComputers","FileShadowAuditView", "TrustedDevGrpFilterView", "TempAccessStatusReport", "TempAccessAllStatusReport", "ManagedSystemsView"};
	/**
	 * View ids handled like dcmViews, except that a null value renders as "--" instead of being
	 * looked up.
	 */
	static String[] blmViews = { "BitLockerReportView","BitLockerManagedSystemReportView"};

        /**
         * Adds nothing to the parent header rendering beyond a trace log entry.
         */
        public void renderHeader(TransformerContext tableContext){
		logger.log(Level.FINE,"Entered into I18NTransformer.renderHeader()");
		super.renderHeader(tableContext); 
	}

  /**
   * Each branch below is a separate if, not an else-if, so several can apply to one cell. Their
   * order matters because later branches overwrite map keys set earlier.
   */
  public void renderCell(TransformerContext tableContext) {
      logger.log(Level.FINE, "Entered into I18NTransformer.renderCell()");
      // Taken before the try block so the catch handler can still blank VALUE. It is later
      // reassigned to the map that setColumnValue returns, which that method also reads from
      // getRenderedAttributes.
      HashMap columnProperties = tableContext.getRenderedAttributes();
      try {
          // The parent renders first; the branches below only override the map keys they write, so
          // anything else the parent set stays in place.
          super.renderCell(tableContext);
          ViewContext viewCtx = tableContext.getViewContext();
          HttpServletRequest request = viewCtx.getRequest();
          String viewName = viewCtx.getUniqueId();
          String columnAlias = tableContext.getPropertyName();
          String displayColumn = tableContext.getDisplayName();
          // The raw value is kept as an Object, so non-String values such as times reach their
          // own branches below.
          Object data = tableContext.getPropertyValue();
          // Any non-null value, even "false", counts as an export for most branches. Only the
          // agent-applied-time branch compares it with "true".
          String isExport = request.getParameter("isExport");

          // These remarks are only localized with their argument column; no link rendering is
          // added.
          if (columnAlias != null && columnAlias.equalsIgnoreCase("c2r.remarks")) {
              columnProperties = setColumnValue(tableContext, "c2r.remarks_args");
          }

          if (columnAlias != null && columnAlias.equals("AppliedConfigHistory.REMARKS")) {
              logger.log(Level.INFO, "remarks AppliedConfigHistory.REMARKS:");
              // In this view, only install status 7 marks the remark as an error. Link rendering
              // is skipped for exports, which keep the plain localized text.
              if (viewName != null && viewName.equalsIgnoreCase("CollectionStatusDetailView")) {
                  columnProperties = setColumnValue(tableContext, "AppliedConfigHistory.REMARKS_ARGS");
                  if (isExport == null) {
                      boolean isErr = false;
                      Integer status = (Integer) tableContext.getAssociatedPropertyValue("AppliedConfigHistory.STATUS");
                      if (status != null) {
                          int installStatus = status;
                          if (installStatus == 7) {
                              isErr = true;
                          }
                      }
                      SYMClientUtil.renderRemarksWithKB(tableContext, columnProperties, data, isErr);
                  }
              }
          
              if(viewName != null && viewName.equalsIgnoreCase("swStatusView")){  
	              columnProperties = setColumnValue(tableContext, "AppliedConfigHistory.REMARKS_ARGS");
	              // The stored argument is itself passed through I18N.getMsg, so it may be a key.
	              // It is handed to the ember renderer separately, with the last flag set to
	              // FALSE.
	              String remarkArg = (String)tableContext.getAssociatedPropertyValue("AppliedConfigHistory.REMARKS_ARGS");
				  remarkArg = I18N.getMsg(remarkArg);
	              if(isExport == null){
	                  boolean isErr=false;
			           Integer status=(Integer)tableContext.getAssociatedPropertyValue("AppliedConfigHistory.STATUS");
			           if(status!=null){
			              int installStatus = status.intValue();
			              // This view treats status 16 as an error as well as 7, unlike the
			              // CollectionStatusDetailView branch above.
			              if(installStatus==7 || installStatus==16){
			                  isErr=true;
			              }
			           }
					   SYMClientUtil.emberRenderRemarksWithKB(tableContext, columnProperties, data, remarkArg, isErr, Boolean.FALSE);		              
	              }
	          }
                if(viewName != null && viewName.equalsIgnoreCase("SpiceworksSwStatusView")){
                    columnProperties.put("VALUE", "");
                }
          }

          // Two aliases cover the same data. Which family of columns is read, for both the
          // arguments and the scan status, depends on which REMARKS value is non-null, not on the
          // alias itself. For example, a null PatchClientScanStatus.REMARKS with a set
          // pcss.REMARKS uses pcss.REMARKS_ARGS and pcss.SCAN_STATUS_ID.
          if (columnAlias != null && (columnAlias.equalsIgnoreCase("PatchClientScanStatus.REMARKS") || columnAlias.equalsIgnoreCase("pcss.REMARKS"))) {
              if (tableContext.getAssociatedPropertyValue("PatchClientScanStatus.REMARKS") != null) {
                  columnProperties = setColumnValue(tableContext, "PatchClientScanStatus.REMARKS_ARGS");
              }
              else if (tableContext.getAssociatedPropertyValue("pcss.REMARKS") != null) {
                  columnProperties = setColumnValue(tableContext, "pcss.REMARKS_ARGS");
              }
              if(isExport == null){
                  Integer scanStatusId = null;
                  if (tableContext.getAssociatedPropertyValue("PatchClientScanStatus.REMARKS") != null) {
                      scanStatusId = (Integer )tableContext.getAssociatedPropertyValue("PatchClientScanStatus.SCAN_STATUS_ID");
                      
                  }
                  else if (tableContext.getAssociatedPropertyValue("pcss.REMARKS") != null) {
                      scanStatusId = (Integer) tableContext.getAssociatedPropertyValue("pcss.SCAN_STATUS_ID");
                  }
                  boolean isErr = false;
                  // Only scan status 226 marks the remark as an error; a missing status leaves it
                  // non-error.
                  if(scanStatusId!=null && scanStatusId.intValue()==226){
                      isErr = true;
                  }
                  SYMClientUtil.renderRemarksWithKB(tableContext, columnProperties, data,isErr);
              }
          }

          if (columnAlias != null && columnAlias.equalsIgnoreCase("BODownloadStatus.REMARKS")) {
              if (isExport == null) {
                // Arguments are applied only for non-export requests. The export path below
                // translates the bare key without arguments and sets only ACTUAL_VALUE.
                columnProperties = setColumnValue(tableContext, "BODownloadStatus.REMARKS_ARGS");
                Integer downloadStatusId =(Integer)tableContext.getAssociatedPropertyValue("BODownloadStatus.STATUS_ID");
                boolean isErr = false;
                if(downloadStatusId!=null && downloadStatusId.intValue()==223){
                    isErr = true;
                }
                // String.valueOf turns a null value into the text "null", which is why that string
                // is compared below.
                String kbURL = String.valueOf(tableContext.getAssociatedPropertyValue("UploadPatchList.HOWTOURL"));
			
			if(kbURL != null && !kbURL.equals("null") && !kbURL.equals("")){
				// When a how-to URL exists, the how-to renderer is called with a fixed true flag,
				// so the isErr result from download status 223 is not used on this path.
				PatchUtil.getInstance().renderRemarksWithHowToURL(tableContext, columnProperties, data,true);		
			}
			else{
				SYMClientUtil.renderRemarksWithKB(tableContext, columnProperties, data,isErr);	
			}
			  
              }
              else{
            	  String value = (String)data;
            	  if(value != null && !value.equals("")) {
            		  value = I18N.getMsg(value);
                      columnProperties.put("ACTUAL_VALUE", value);
            	  }            	  
            	  
              }              
          }

          if (columnAlias != null && columnAlias.equalsIgnoreCase("bds.REMARKS")) {
              if (isExport == null) {
                // Same handling as the BODownloadStatus branch, but reading the bds-prefixed
                // status and argument columns.
                columnProperties = setColumnValue(tableContext, "bds.REMARKS_ARGS");
                Integer downloadStatusId =(Integer)tableContext.getAssociatedPropertyValue("bds.STATUS_ID");
                boolean isErr = false;
                if(downloadStatusId!=null && downloadStatusId.intValue()==223){
                    isErr = true;
                }
                String kbURL = String.valueOf(tableContext.getAssociatedPropertyValue("UploadPatchList.HOWTOURL"));
			
			if(kbURL != null && !kbURL.equals("null") && !kbURL.equals("")){
				PatchUtil.getInstance().renderRemarksWithHowToURL(tableContext, columnProperties, data,true);		
			}
			else{
				SYMClientUtil.renderRemarksWithKB(tableContext, columnProperties, data,isErr);	
			}
			  
              }
              
              else{
            	  String value = (String)data;
            	  if(value != null && !value.equals("")) {
            		  value = I18N.getMsg(value);
                      columnProperties.put("ACTUAL_VALUE", value);
            	  }            	  
            	  
              }  
          }
      // For these six target-detail views, the remark gets knowledge-base rendering even in
      // exports, with status 7 or 16 marked as an error. These view ids do not overlap the ones
      // tested in the earlier AppliedConfigHistory.REMARKS block.
      if(viewName != null && (viewName.equalsIgnoreCase("patchTargetDetailsView")||viewName.equalsIgnoreCase("fontsTargetDetailsView")
    		  ||viewName.equalsIgnoreCase("loginitemsTargetDetailsView")||viewName.equalsIgnoreCase("networksharesTargetDetailsView")
    		  ||viewName.equalsIgnoreCase("webclipsTargetDetailsView")||viewName.equalsIgnoreCase("patchConfigDetaildView"))){
    	  
          if ( columnAlias != null && columnAlias.equalsIgnoreCase("AppliedConfigHistory.REMARKS")){
              columnProperties = setColumnValue(tableContext, "AppliedConfigHistory.REMARKS_ARGS");
              Integer status = (Integer) tableContext.getAssociatedPropertyValue("AppliedConfigHistory.STATUS");
        	  boolean isErr = false;
              if (status != null && (status == 7 || status == 16)) {
                  isErr = true;
              }
              SYMClientUtil.renderRemarksWithKB(tableContext, columnProperties, data, isErr);

          }
      }
      
          // Here the column's own value is used as its argument column, then VALUE is replaced by
          // the plain translation of the key. Because of the else, the dcmViews branch is skipped
          // for this column.
          if (columnAlias != null && columnAlias.equalsIgnoreCase("AppliedConfigHistory.RETRY_STATUS")) {
              columnProperties = setColumnValue(tableContext, "AppliedConfigHistory.RETRY_STATUS");
              columnProperties.put("VALUE", I18N.getMsg((String) data));
          }  else 
          if (viewName != null && Arrays.asList(dcmViews).contains(viewName)) {
              // ResourcePolicy.REMARKS -> strip the [i18n] markers so that only the key is looked up
              if(columnAlias!= null && columnAlias.equalsIgnoreCase("ResourcePolicy.REMARKS") && data != null){
            	  data = data.toString().replace("[/i18n]", "");
            	  data = data.toString().replace("[i18n]", "");
              }
              else if(columnAlias!= null && columnAlias.equalsIgnoreCase("UES_REMARKS")){
            	  // A missing UES_REMARKS value falls back to a fixed not-installed key before
            	  // lookup.
            	  data = data != null ? data : "smp.dcm.addon.not_installed";
              }
              data = (data != null) ? data.toString() : "";
              String i18nVal = I18N.getMsg(data.toString());
              // The same translation goes to VALUE, ACTUAL_VALUE and TRIMMED_VALUE, so no trimming
              // is applied in these views.
              columnProperties.put("VALUE", i18nVal);
              columnProperties.put("ACTUAL_VALUE",i18nVal );
              columnProperties.put("TRIMMED_VALUE", i18nVal);
          }

          // FileStoreLocation.REMARKS
          if (columnAlias != null && columnAlias.equalsIgnoreCase("FileStoreLocation.REMARKS")) {
              // The original object is kept for the renderer, while the String cast serves the
              // export path. That path translates with the REMARKS_ARGS arguments through the
              // two-argument getMsg, unlike the download-status export paths above.
              Object dataObject = data;
              String value = (String)data;
              if (isExport == null) {
                boolean isErr = false;
                Integer status = (Integer) tableContext.getAssociatedPropertyValue("FileStoreLocation.STATUS_ID");
                // Only STATUS_ID 223 marks the remark as an error.
                if(status!=null && status.intValue()==223){
                    isErr = true;
                }
                columnProperties = setColumnValue(tableContext, "FileStoreLocation.REMARKS_ARGS");
                SYMClientUtil.renderRemarksWithKB(tableContext, columnProperties, dataObject, isErr);
              }
              else if(value != null && !value.equals("")){
            	  String args = null;
            	  String remarks_args = (String) tableContext.getAssociatedPropertyValue("FileStoreLocation.REMARKS_ARGS");
            	  if(remarks_args!=null){
            		  args = remarks_args;
            	  }
            	  String actualValue = I18N.getMsg(value,args);
            	  columnProperties.put("ACTUAL_VALUE", actualValue); 
              }
           }

        if (columnAlias != null && columnAlias.equalsIgnoreCase("PatchStoreLocation.REMARKS")) {
            String dats = (String)data;
            if (isExport == null) {
              boolean isErr = false;
              Integer status = null;
              if(tableContext.getAssociatedPropertyValue("PatchStoreLocation.STATUS_ID")!=null){
                  status = (Integer)tableContext.getAssociatedPropertyValue("PatchStoreLocation.STATUS_ID");
              }
	      // Defaults to 0 when the column is absent, so the comparison with 13 fails and normal
	      // rendering applies.
	      Integer collectionStatus = 0;
              if(tableContext.getAssociatedPropertyValue("CollectionStatus.STATUS")!=null){ // field not available in every view
                  collectionStatus = (Integer)tableContext.getAssociatedPropertyValue("CollectionStatus.STATUS");
              }
	      // Collection status 13 together with location status 223 replaces the remark with a
	      // fixed in-progress message, non-error, shown through TRIMMED_VALUE and ACTUAL_VALUE
	      // with VALUE blank. Any other combination goes through setColumnValue with the stored
	      // arguments.
	      if(collectionStatus == 13 && status != null && status == 223) {
		data = I18N.getMsg("dc.patch.apd.patch_download_inprogress");
		isErr = false;
		columnProperties.put("VALUE", "");
		columnProperties.put("TOOLTIP_VALUE", "");
		columnProperties.put("TRIMMED_VALUE", data);
		columnProperties.put("ACTUAL_VALUE", data);
		columnProperties.put("MESSAGE_DISPLAYER", "customShowMessage");
	      } else {
                  columnProperties = setColumnValue(tableContext, "PatchStoreLocation.REMARKS_ARGS");
              }
              // Link rendering happens only for status 223. isErr then becomes false when
              // collection status is 13 and true otherwise. For example, collection status 5 with
              // status 223 renders as an error; any status other than 223 keeps just the
              // setColumnValue result.
              if (status != null && status == 223) {
                  isErr = collectionStatus != 13;
                  String kbURL = String.valueOf(tableContext.getAssociatedPropertyValue("UploadPatchList.HOWTOURL"));
                  if(kbURL != null && !kbURL.equals("null") && !kbURL.equals("")){
                      PatchUtil.getInstance().renderRemarksWithHowToURL(tableContext, columnProperties, data,true);		
                   }
                   else{
                        SYMClientUtil.renderRemarksWithKB(tableContext, columnProperties, data, isErr);
                   } 
              }

          }
          else if(dats != null && !dats.equals("")){
            	  // In exports only the bare key is translated, without arguments, into
            	  // ACTUAL_VALUE.
            	  String value = I18N.getMsg(dats);
        	      columnProperties.put("ACTUAL_VALUE", value);
          }
      }

      // No export check exists here, so the knowledge-base renderer runs for every request.
      if (columnAlias != null && columnAlias.equalsIgnoreCase("PackageDownloadStatus.REMARKS")) {
          Integer collectionStatus = 0;
          if(tableContext.getAssociatedPropertyValue("CollectionStatus.STATUS")!=null){ // field not available in every view
              collectionStatus = (Integer)tableContext.getAssociatedPropertyValue("CollectionStatus.STATUS");
          }
          boolean isErr = false;
          Integer status = (Integer)tableContext.getAssociatedPropertyValue("PackageDownloadStatus.STATUS_ID");
          if (status != null && status == 223) {
              isErr = true;
          }
          // Uses the same in-progress override as PatchStoreLocation: status 223 is normally an
          // error, except when collection status is 13.
          if(collectionStatus == 13 && status != null && status == 223) {
                data = I18N.getMsg("dc.patch.apd.patch_download_inprogress");
		isErr = false;
		columnProperties.put("VALUE", "");
		columnProperties.put("TOOLTIP_VALUE", "");
		columnProperties.put("TRIMMED_VALUE", data);
		columnProperties.put("ACTUAL_VALUE", data);
		columnProperties.put("MESSAGE_DISPLAYER", "customShowMessage");
          } else {
              columnProperties = setColumnValue(tableContext, "PackageDownloadStatus.REMARKS_ARGS");
          }
          
          SYMClientUtil.renderRemarksWithKB(tableContext, columnProperties, data,isErr);
     }

          // The language column is recognised by its localized display name. It passes its own
          // alias as the argument column, so the cell value doubles as its arguments.
          // setColumnValue writes into the rendered-attributes map, so the return value is not
          // needed.
          if (I18N.getMsg("dc.common.LANGUAGE").equals(displayColumn) && data != null) {
              setColumnValue(tableContext, columnAlias);
          }
          if (columnAlias != null && columnAlias.equalsIgnoreCase("ScanCollnToResources.REMARKS")) {
              String scanRemarks = (String) tableContext.getAssociatedPropertyValue("ScanCollnToResources.REMARKS_ARGS");
              Integer statusId = (Integer) tableContext.getAssociatedPropertyValue("ScanCollnToResources.STATUS");
              int installStatus = statusId.intValue();
              String showYetToScanRemark = request.getParameter("showYetToScanRemark");
              // The yet-to-scan link appears only when all of these hold: not an export, scan
              // status 12, request flag showYetToScanRemark equal to "true", and an empty, null or
              // "--" argument value. In every other case the remark is localized normally.
              if (isExport == null && installStatus == 12 && showYetToScanRemark != null && showYetToScanRemark.equals("true") && (scanRemarks == null || scanRemarks.equals("") || scanRemarks.equals("--"))) {
            	  String resourceId = tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID").toString();
                  String lastContactTime = tableContext.getAssociatedPropertyValue("AgentContact.LAST_CONTACT_TIME").toString();
                  String staticMessage = "View Details";
                  // Builds an anchor whose href calls the page script viewRemarksYetToScan with
                  // the last contact time and the resource id. The link text is a literal, not a
                  // translation.
                  scanRemarks = "<a style=\"color: blue;\" href=\"javascript:viewRemarksYetToScan('"+lastContactTime+"','"+resourceId+"');\">"+staticMessage+"</a>";
                  columnProperties.put("VALUE", scanRemarks);
              }
              else {
                  columnProperties = setColumnValue(tableContext, "ScanCollnToResources.REMARKS_ARGS");
              }
          }

          // Localized with its argument column only; nothing else is done for this alias.
          if (columnAlias != null && columnAlias.equalsIgnoreCase("SCTR.REMARKS")) {
              setColumnValue(tableContext, "SCTR.REMARKS_ARGS");
          }

          if (columnAlias != null && columnAlias.equalsIgnoreCase("InstallPatchStatus.REMARKS")) {
              columnProperties = setColumnValue(tableContext, "InstallPatchStatus.REMARKS_ARGS");
              if (isExport == null) {
                  Integer depStatus = (Integer) tableContext.getAssociatedPropertyValue("InstallPatchStatus.DEPLOY_STATUS_ID");
                  boolean isErr = false;
                  // Only deploy status 206 marks the remark as an error.
                  if(depStatus!=null && depStatus == 206){
                      isErr = true;
                  }
                  SYMClientUtil.renderRemarksWithKB(tableContext, columnProperties, data,isErr);
              }
          }
          if(columnAlias.equals("ManagedComputer.REMARKS")){
        	String remarkArg = (String)tableContext.getAssociatedPropertyValue("ManagedComputer.REMARKS_ARGS");
			// The argument is translated first, so it can be an i18n key, and then passed to the
			// renderer or to getMsg.
			remarkArg = I18N.getMsg(remarkArg);
              if(isExport == null){
                  boolean isErr = false;
                  Integer status=(Integer)tableContext.getAssociatedPropertyValue("ManagedComputer.INSTALLATION_STATUS");
		        Integer sslError=(Integer)tableContext.getAssociatedPropertyValue("ManagedComputerToErrCode.ERROR_CODE");
		        Integer prevInstallStatus=(Integer)tableContext.getAssociatedPropertyValue("ManagedComputer.PREVIOUS_INSTALLATION_STATUS");
        		Integer reInstallStatus=(Integer)tableContext.getAssociatedPropertyValue("ManagedComputer.RE_INSTALLATION_STATUS");
        		Integer managedStatus=(Integer)tableContext.getAssociatedPropertyValue("ManagedComputer.MANAGED_STATUS");
        		
        		// An error code found in AgentConstants.SSL_ERROR_SET replaces the remark with a
        		// fixed SSL key and marks an error. Because isErr is then true, the
        		// installation-status checks below are skipped.
        		if(sslError != null ){
        			
        			HashSet sslErrorSet = AgentConstants.SSL_ERROR_SET;
        			if(sslErrorSet.contains(sslError)){
        				isErr=true;
        				data="dc.ssl.ns.error";
        			}
        		}
			
        	if(status!=null && !isErr){
              int installStatus = status.intValue();
              // Install status 29 or 31 is always an error. Other statuses are errors only for the
              // two previous/reinstall/managed combinations, or for agent status 33. For example,
              // status 22 with previous 31, reinstall 29 and managed 61 is an error.
              if(installStatus!=29 && installStatus!=31){
	          if( prevInstallStatus != null && reInstallStatus !=null && managedStatus != null && prevInstallStatus == 22 && reInstallStatus==29 && managedStatus == 61 ){
        			isErr=true; 
        		}
        		else if(prevInstallStatus != null && reInstallStatus !=null && managedStatus != null && prevInstallStatus == 31 && reInstallStatus==29 && managedStatus == 61 ){
        			isErr=true; 
        		}
				else {
					Integer upgradeStatus=(Integer)tableContext.getAssociatedPropertyValue("ManagedComputer.AGENT_STATUS");
					if(upgradeStatus != null && upgradeStatus == 33 ) {
						isErr=true;
					}
				}
              }
              else {
                  isErr=true;
              }
            }
        	// A missing operation type defaults to 52. Every value except 51 renders with the TRUE
        	// flag and may get the tooltip below; 51 renders with FALSE.
        	int operationType=tableContext.getAssociatedPropertyValue("ManagedComputerToErrCode.OPERATION_TYPE")!=null?(Integer)tableContext.getAssociatedPropertyValue("ManagedComputerToErrCode.OPERATION_TYPE"):52;
				if( operationType != 51 ){
					SYMClientUtil.emberRenderRemarksWithKB(tableContext, columnProperties, data, remarkArg , isErr, Boolean.TRUE);
					// Tooltip explaining why remote push is not applicable
					if("dc.admin.som.cannot_push_direct_computers".equals(data)) {
						 // Reads the PAYLOAD entry as a JSONObject, adds the localized tooltip
						 // text and stores the object back in the map.
						 JSONObject payload = (JSONObject) columnProperties.get("PAYLOAD");	
						 String tooltip = "dc.admin.som.remote_push_not_applicable_direct_computers";
						 payload.put("toolTipText", I18N.getMsg(tooltip));
						 columnProperties.put("PAYLOAD", payload);
					 }
				}else{
					SYMClientUtil.emberRenderRemarksWithKB(tableContext, columnProperties, data, remarkArg , isErr, Boolean.FALSE);
				}
              }
              else{
               // Exports get the remark translated with its translated argument, with no links.
               String  val = I18N.getMsg(data.toString(),remarkArg);
                columnProperties.put("VALUE", val);
               }
          }
          
          // For these aliases the cell value is itself the key. RETRY_STATUS was already handled
          // above, and this writes the same translation to VALUE again.
          if(columnAlias.equals("AppliedConfigHistory.RETRY_STATUS") || columnAlias.equals("GPOStatusDefn.DESCRIPTION") || columnAlias.equals("gpo_status") || columnAlias.equals("DisServerDetails.REMARKS")) {
              String  val = I18N.getMsg(data.toString());
                columnProperties.put("VALUE", val);

          }
          
          // The value can be a Timestamp or a Long of epoch milliseconds. A Long of zero or below
          // shows "--"; for a Timestamp, exports format it with Utils.getTime on its millisecond
          // value.
          if("c2r.agent_applied_time".equals(columnAlias) && data != null){
              if(data instanceof Timestamp){
                  if(isExport != null && isExport.equalsIgnoreCase("true")){
                      columnProperties.put("VALUE", Utils.getTime(((Timestamp)data).getTime()));
                  }else{
                      columnProperties.put("VALUE", Utils.getEventTime((Timestamp)data));
                  }
              }else{
                  Long eventLong = (Long)data;
                  if(eventLong <= 0){
                      columnProperties.put("VALUE", "--");
                  }else{
                      String time = "--";
                      if(isExport != null && isExport.equalsIgnoreCase("true")){
                          time = Utils.getEventTime((Long)data);
                      }else{
                          time = Utils.getEventTime((Long)data);
                      }
                      columnProperties.put("VALUE", time);
                  }
              }
          }
          
        if (viewName != null && Arrays.asList(blmViews).contains(viewName)) {
            if (columnAlias != null && columnAlias.equalsIgnoreCase("ResourcePolicy.REMARKS") && data != null) {
                data = data.toString().replace("[/i18n]", "");
                data = data.toString().replace("[i18n]", "");
            } else if (columnAlias != null && columnAlias.equalsIgnoreCase("UES_REMARKS")) {
                // Falls back to a fixed not-installed key, as the dcmViews branch does with its
                // own key.
                data = data != null ? data : "blm.addon.not_installed";
            }
            String i18nVal = ((data != null) ? I18N.getMsg(data.toString()) : "--");
            columnProperties.put("VALUE", i18nVal);
            columnProperties.put("ACTUAL_VALUE", i18nVal);
            columnProperties.put("TRIMMED_VALUE", i18nVal);
        }
	  
      // This runs for every column. When no branch produced a value different from the raw data,
      // the cell is rendered again through setColumnValue with no argument column. A cell that
      // already holds a TRIMMED_VALUE (a trimmed remark) keeps it, with its ACTUAL_VALUE.
      if ((columnProperties.get("VALUE").equals("") && (columnProperties.get("TRIMMED_VALUE") == null || columnProperties.get("TRIMMED_VALUE").equals(""))) || columnProperties.get("VALUE").equals(data)) {
          setColumnValue(tableContext, "");
      }
      
    } catch (Exception ex) {
      // Logs the alias and blanks only VALUE; any other keys set before the failure remain in the
      // map.
      logger.log(Level.WARNING, "Exception occured while rendering cell value for Remarks - Column Alias = " + tableContext.getPropertyName() + ex);
      columnProperties.put("VALUE", "");
    }
    
  }

	 /**
	  * Returns false only when the request parameter viewLocation is exactly "Inventory" and the
	  * display name equals the localized remarks label, so the result follows the current locale's
	  * translation. Otherwise the parent's decision applies.
	  */
	 protected boolean  checkIfColumnRendererable(TransformerContext tableContext) throws Exception 
	  {
		 ViewContext viewCtx = tableContext.getViewContext();
		 HttpServletRequest request = viewCtx.getRequest();
		 String displyColumn = tableContext.getDisplayName();
		 String viewLocation = request.getParameter("viewLocation");
		 if(viewLocation!=null && ("Inventory".equals(viewLocation)) && displyColumn.equals(I18N.getMsg("dc.common.REMARKS"))){
				return false;
		 }

		return super.checkIfColumnRendererable(tableContext); 
	  }
	  
	/**
	 * Combines the cell value with the value of the given argument column through
	 * I18NUtil.transformRemarks. It then fills the rendered-attributes map for one of two modes,
	 * chosen by the column's TRIM_LENGTH setting. ACTUAL_VALUE always holds the full combined text
	 * and MESSAGE_DISPLAYER is always customShowMessage.
	 */
	public HashMap setColumnValue(TransformerContext tableContext,String argsColumn){
    	    HashMap columnProperties=tableContext.getRenderedAttributes();
	    Row configRow = tableContext.getColumnConfigRow();
	    String data = (String) tableContext.getPropertyValue();
	    String arguments = (String) tableContext.getAssociatedPropertyValue(argsColumn);
	    String trimdata = "";
	    // A configured TRIM_LENGTH selects trimmed mode; without it, the full text goes to VALUE
	    // and TOOLTIP_VALUE.
	    if(configRow.get("TRIM_LENGTH")!=null){
		int colTrimlength = ((Integer)configRow.get("TRIM_LENGTH")).intValue();
		// To handle multiple i18n strings in a remarks
		data = I18NUtil.transformRemarks(data, arguments);
		// Only text strictly longer than the limit is cut. With TRIM_LENGTH 10, a 14-character
		// remark becomes its first 10 characters plus "...", while a 10-character remark is kept
		// whole.
		if(data!=null && data.length() > colTrimlength){
		    trimdata = data.substring(0,colTrimlength)+"...";
		    columnProperties.put("TRIMMED_VALUE",trimdata);
		}else{
		    columnProperties.put("TRIMMED_VALUE",data);
		}
		// VALUE is left empty in the trimmed case; the final check in renderCell keeps such
		// cells, as they hold a TRIMMED_VALUE.
		columnProperties.put("VALUE", "");
	    }else{
		// To handle multiple i18n strings in a remarks
		data = I18NUtil.transformRemarks(data, arguments);
		columnProperties.put("VALUE",data);
		columnProperties.put("TOOLTIP_VALUE", data);
		// Empty TRIMMED_VALUE marks untrimmed mode, where the display comes from VALUE.
		columnProperties.put("TRIMMED_VALUE","");
	    }
	    columnProperties.put("ACTUAL_VALUE",data);
	    columnProperties.put("MESSAGE_DISPLAYER","customShowMessage");
	    return columnProperties;
    }
}
