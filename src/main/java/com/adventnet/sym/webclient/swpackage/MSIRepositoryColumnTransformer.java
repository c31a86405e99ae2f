/*
 * Turns raw column values of the software package repository and package status tables into
 * display text, HTML fragments or JSON payloads, on top of the role-aware rendering of
 * RolecheckerTransformer. The table framework asks checkIfColumnRendererable whether a column
 * shows, then calls renderHeader and renderCell, which write into the rendered attribute map under
 * keys such as VALUE, ACTUAL_VALUE, TRIMMED_VALUE and PAYLOAD. Every branch checks the request
 * parameter isExport: when it is absent the output is HTML with icons, links and escaped text, and
 * when it is present plain localized text is written. renderCell picks one branch by column name
 * and view id, and a second, independent block may then overwrite VALUE for
 * AssociatedConfigurationView. Any exception during a cell leaves VALUE as "--", and package rows
 * are read through the persistence from SyMUtil.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.common.transformer.RolecheckerTransformer;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class MSIRepositoryColumnTransformer extends RolecheckerTransformer
{

    /**
     * Only the catch block of renderCell writes to this shared logger, at WARNING level with the
     * exception attached.
     */
    private Logger logger = Logger.getLogger("SWDeploymentLogger");
    /**
     * The two WINDOWS_INSTALLER codes and the *_PACKAGE codes are values of
     * SWPackage.PACKAGE_TYPE, while WINDOWS, MAC, LINUX, UBUNTU and DEBIAN are values of the
     * platform columns. The two sets overlap (MAC_PACKAGE and LINUX are both 3), so each must be
     * compared only with its own column.
     */
    public static final int WINDOWS_INSTALLER_PACKAGE = 1;
    public static final int WINDOWS_INSTALLER_PATCH = 2;
    public static final int WINDOWS = 1;
    public static final int MAC = 2;
    public static final int LINUX = 3;
    public static final int UBUNTU = 4;
    public static final int DEBIAN = 8;
    public static final int MAC_PACKAGE = 3;
    public static final int UBUNTU_PACKAGE = 4;
    public static final int DEBIAN_PACKAGE = 8;

    /**
     * Hides two columns before any rendering: the checkbox column in exports, and the package path
     * column whenever CustomerInfoUtil.isSAS is set. Every other column falls through to the role
     * checks of the parent.
     */
    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception
    {
        ViewContext viewCtx = tableContext.getViewContext();
        HttpServletRequest request = viewCtx.getRequest();
        String displyColumn = tableContext.getDisplayName();
        String isExport = request.getParameter("isExport");
        // The display name is compared without case, so "Checkbox" is dropped as well. Any
        // non-null isExport value, even an empty one, counts as an export.
        if (isExport!= null && displyColumn.equalsIgnoreCase("checkbox")) {
            return false;
        }
        String columnalais = tableContext.getPropertyName();
        if(columnalais.equals("SWPackage.PACKAGE_PATH") && CustomerInfoUtil.isSAS){
        	return false;
        }
        else {
        	return super.checkIfColumnRendererable(tableContext);
        }
    }

    /**
     * Runs the parent header rendering first and then adjusts only the VALUE of three
     * MSIRepositoryView headers. These are matched by their localized text, so the match follows
     * the current locale.
     */
    @Override
    public void renderHeader(TransformerContext tableContext)
    {
        super.renderHeader(tableContext);
        ViewContext viewCtx = tableContext.getViewContext();
        HashMap headerProperties = tableContext.getRenderedAttributes();
        String head = tableContext.getDisplayName();
        HttpServletRequest request = viewCtx.getRequest();
        String viewName = viewCtx.getUniqueId();
        String isExport = request.getParameter("isExport");
        if (viewCtx.getUniqueId().equals("MSIRepositoryView") && head.equals(I18N.getMsg("dc.common.LICENSE_TYPE", new Object[0])))
        {
            // In the HTML view the license type header gets nine non-breaking spaces appended,
            // widening its column; exports keep the bare text.
            if (isExport == null) {
        	head = head + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
            }
            headerProperties.put("VALUE", head);
        }
        if(viewName.equals("MSIRepositoryView") && head.equals(I18N.getMsg("dc.common.CREATED_BY", new Object[0])))
        {
            if(CustomerInfoUtil.getInstance().isMSP()){
                SYMClientUtil.isUserInAdminRole(request);
            }
            headerProperties.put("VALUE", head);
        }
        if(viewName.equals("MSIRepositoryView") && head.equals(I18N.getMsg("dc.mdm.group.view.Last_Modified_by", new Object[0])))
        {
            if(CustomerInfoUtil.getInstance().isMSP()){
                SYMClientUtil.isUserInAdminRole(request);
            }
            headerProperties.put("VALUE", head);
        }
    }

    /**
     * Dispatches on the column property name, and for some columns also on the view id, through
     * one else-if chain, so at most one branch of it runs per cell. The order of the tests matters
     * where names repeat, as with the three AutoUpdateEnabledSW.SOFTWARE_ID branches that differ
     * only by view. Associated property values are other columns of the same row, read by their
     * table.column names.
     */
    @Override
    public void renderCell(TransformerContext tableContext)
    {    	
        try{			
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            Object data = tableContext.getPropertyValue();
            String columnalais = tableContext.getPropertyName();
            String viewName = tableContext.getViewContext().getUniqueId();
            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest request = viewContext.getRequest();
            // The logged-in user id is compared below with the package owner, so the action menu
            // can tell whether the viewer created the package.
            Long userID = SYMClientUtil.getCurrentlyLoggedInUserID(request);


            String isExport = request.getParameter("isExport");
            // The action menu link is built only for HTML. In exports this column falls through
            // the later tests, none of which names SWPackage.PACKAGE_ID, so the parent's value
            // stays.
            if(isExport == null && columnalais.equals("SWPackage.PACKAGE_ID")){
                if(data!=null){
                    long package_id = (Long) data;
                    Integer package_os = (Integer) tableContext.getAssociatedPropertyValue("SWPackage.OS_PLATFORM");
                    // Reading the owner id through toString and Long.valueOf accepts the value
                    // whatever numeric wrapper the row holds.
                    Long tempUserId = Long.valueOf(tableContext.getAssociatedPropertyValue("SWPackageToDCUserRel.DC_USER_ID").toString());
                    Boolean isAllCustomer = (Boolean) tableContext.getAssociatedPropertyValue("SWPackage.IS_FOR_ALL_CUSTOMERS");
                    String packageName = (String) tableContext.getAssociatedPropertyValue("SWPackage.PACKAGE_NAME");
                    boolean isCreatedFromTemplate = (Boolean) tableContext.getAssociatedPropertyValue("SWPackage.IS_CREATED_FROM_TEMPLATE");
                    boolean isAdminUser = true;
                    String isSameUser = "";

                    // Only a package shared with all customers on an MSP setup gets a real admin
                    // check and an ownership flag. Any other package passes isAdminUser true and
                    // an empty isSameUser, so the script receives one of three states: "", "true"
                    // or "false".
                    if(isAllCustomer && CustomerInfoUtil.getInstance().isMSP()){
                        isAdminUser = SYMClientUtil.isUserInAdminRole(request);
                        isSameUser = "false";
                        if (tempUserId.equals(userID)) {
                            isSameUser = "true";
                        }

                    }
                    boolean isSuperAdminUser = SYMClientUtil.isUserInAdminRole(request);
                    // Seven values go to packageAction as quoted string arguments, in this order.
                    // Only the package name is free text, and it is passed through
                    // DMIAMEncoder.encodeJavaScript so that it stays one string argument.
                    String action = "<a href=\"javascript:packageAction('"+package_id+"','"+package_os+"','"+isAdminUser+"','"+isSameUser+"','"+ DMIAMEncoder.encodeJavaScript(packageName) + "','"+isAllCustomer+"','"+isSuperAdminUser+"')\"  nowrap><img src=\"/images/action_dropdown.png\"  width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\" ></a>";
                    columnProperties.put("VALUE", action);
                }
            }
            else if(columnalais.equals("SWPackage.OS_PLATFORM") || columnalais.equals("PMPatchType.PLATFORM_ID")){
              if(data!=null){
            	// Only codes 1–4 and 8 get a label. Any type keeps the Windows icon unless it is
            	// changed.
            	int type=(Integer) data;
                String imgName="/images/windows.png";
                if(type == WINDOWS){
                    data = I18N.getMsg("dc.common.WINDOWS", new Object[0]);
                }else if(type == MAC){
                    data = I18N.getMsg("dc.common.MAC", new Object[0]);
                    imgName="/images/mac_icon.png";

                }else if(type == LINUX || type == UBUNTU || type == DEBIAN){
                    data = I18N.getMsg("dc.common.LINUX", new Object[0]);
                    imgName="/images/linux_icon.png";

                }
                
              // For a code outside those handled above, data is still an Integer, so this String
              // cast throws and the catch block writes "--". With isExport present, the label is
              // written alone, without the icon.
              String displayValue = (String) data;  
              if(isExport==null) {
            	  displayValue = "<img src='"+imgName+"'>&nbsp;"+data;
              }  
              columnProperties.put("VALUE", displayValue);
            }
            }else if((viewName.equalsIgnoreCase("MSIRepositoryView") || viewName.equalsIgnoreCase("ssPackagesView")) && columnalais.equals("AutoUpdateEnabledSW.SOFTWARE_ID")){
                // The steps below run in order, and each may replace the text before it. First
                // comes the not-enabled message (a link to the auto-update page in HTML). Next,
                // NOT_AVAILABLE replaces it for platform 1 or 2 packages not created from a
                // template and for platform 3. Last, the enabled label wins whenever data is
                // non-null. So a platform 2 package not made from a template, with data present,
                // shows enabled.
                Integer package_os = (Integer) tableContext.getAssociatedPropertyValue("SWPackage.OS_PLATFORM");
                Boolean isCreatedFromTemplate = (Boolean) tableContext.getAssociatedPropertyValue("SWPackage.IS_CREATED_FROM_TEMPLATE");
                String displayValue = "";
                if(isExport == null){
                    displayValue = "<a target=\"_blank\" href=\"/webclient#/uems/software-deployment/auto-update\">&nbsp"+I18N.getMsg("dc.sd.package.autoupdate_not_enabled", new Object[0])+"</a>";
                } else {
                    displayValue = I18N.getMsg("dc.sd.package.autoupdate_not_enabled", new Object[0]);
                }
                // && binds tighter than ||, so platform 3 is NOT_AVAILABLE whether or not it came
                // from a template. Platform 1 or 2 is NOT_AVAILABLE only when it was not created
                // from a template.
                if( (( package_os == 1 || package_os == 2 ) && !isCreatedFromTemplate ) || package_os == 3){
                    displayValue = I18N.getMsg("dc.wol.wolTrans.NOT_AVAILABLE", new Object[0]);
                }
                if(data != null ){                     
                    String imgName = "/images/succes.png";
                    displayValue = I18N.getMsg("dc.inv.ENABLED_RULE", new Object[0]);
                    if(isExport == null) {
                        displayValue = "<img src='"+imgName+"' width=\"12\" vspace=\"0\" hspace=\"2\" >&nbsp;"+displayValue;
                    }
                }
                columnProperties.put("VALUE", displayValue);
            }else if(columnalais.equals("SWPackage.PACKAGE_TYPE")){
                // Codes 1, 2, 3, 4 and 8 get a label. Any other code is put into VALUE as the raw
                // Integer.
                if(data!=null){
                	int type=(Integer) data;
                	if(type==WINDOWS_INSTALLER_PACKAGE){
                		data= I18N.getMsg("dc.common.MSI_MSP", new Object[0]);
                	}
                	else {
                		if(type==WINDOWS_INSTALLER_PATCH) {
                			data= I18N.getMsg("dc.sd.common.msiexec_exe", new Object[0]);
                		}                		
                		else if(type == MAC_PACKAGE){
                			data= I18N.getMsg("dc.common.Mac_Package", new Object[0]);
                		}else if(type == UBUNTU_PACKAGE){
                			data= I18N.getMsg("dc.common.Ubuntu_Package", new Object[0]);
                		}else if(type == DEBIAN_PACKAGE){
                			data= I18N.getMsg("dc.common.Debian_Package", new Object[0]);
                		}
                	}
                	columnProperties.put("VALUE", data);
            }          
            }else if(columnalais.equals("SWPkgLicenseDetails.PACKAGE_LICENSE_TYPE")){
              	Long packId = (Long)tableContext.getAssociatedPropertyValue("SWPackage.PACKAGE_ID");
              	String defaultSelected = "";
              	String commercialSelected = "";
              	String nonCommercialSelected = "";
                if(data!=null){
                	int type=(Integer) data;
                	if(type==2)
                	{
                		data= I18N.getMsg("dc.common.NON_HYPHEN_COMMERCIAL", new Object[0]);
                		nonCommercialSelected = "selected";
                	}
                	else{
                		if(type==1) {
                			data= I18N.getMsg("dc.inv.sw.COMMERCIAL", new Object[0]);
                			commercialSelected = "selected";
                		}
                		else {
                			data= I18N.getMsg("dc.common.UNKNOWN", new Object[0]);
                			defaultSelected = "selected";
                		}
                	}
                	columnProperties.put("VALUE", data);
            }          
            }
            else if (viewName.equalsIgnoreCase("PackageCreationStatusView") && columnalais.equals("AutoUpdateEnabledSW.SOFTWARE_ID")) {
                Integer platformID = (Integer) tableContext.getAssociatedPropertyValue("PMPatchType.PLATFORM_ID");
                Long packId = (Long) tableContext.getAssociatedPropertyValue("PackageExtn.PATCHID");
                Long swId = (Long) tableContext.getAssociatedPropertyValue("Software.SOFTWARE_ID");

                if(platformID == 1 && swId != null){
                    boolean isEnabled = false;
                    int value = 0;
                    if(data != null) { isEnabled = true; value = 1; }
                    if (isEnabled) {
                        String msgdata = I18N.getMsg("dc.inv.ENABLED_RULE", new Object[0]);
                        // In this view the success icon is added only for HTML, while the
                        // not-enabled message is always plain text.
                        data = isExport == null ? "<img src='/images/succes.png' width=\"12\" vspace=\"0\" hspace=\"2\" >&nbsp;" + msgdata : msgdata;
                    } else {
                        data = I18N.getMsg("dc.sd.package.autoupdate_not_enabled", new Object[0]);
                    }
                }else{
                    data = I18N.getMsg("dc.wol.wolTrans.NOT_AVAILABLE", new Object[0]);
                }
                columnProperties.put("VALUE", data);
            }
            else if (viewName.equalsIgnoreCase("PackagesStatusView") && columnalais.equals("AutoUpdateEnabledSW.SOFTWARE_ID")) {
                Integer platformID = (Integer) tableContext.getAssociatedPropertyValue("PMPatchType.PLATFORM_ID");
                Long packId = (Long) tableContext.getAssociatedPropertyValue("PackageExtn.PATCHID");
                Long swId = (Long) tableContext.getAssociatedPropertyValue("Software.SOFTWARE_ID");
                String displayValue = I18N.getMsg("dc.sd.package.autoupdate_not_enabled", new Object[0]);
                if(platformID == 3){
                    displayValue = I18N.getMsg("dc.wol.wolTrans.NOT_AVAILABLE", new Object[0]);
                }else if(data != null ){
                    String msgdata = I18N.getMsg("dc.inv.ENABLED_RULE", new Object[0]);
                    displayValue = "<img src='/images/succes.png' width=\"12\" vspace=\"0\" hspace=\"2\" >&nbsp;" + msgdata;
                }
                columnProperties.put("VALUE", displayValue);
            }
            else if (columnalais.equals("SWPackage.PACKAGE_PATH")) {
                // The trimColumn request attribute is optional, and a missing one means the full
                // text is shown.
                Boolean trimColumn = (Boolean) request.getAttribute("trimColumn");
                trimColumn = trimColumn == null ? Boolean.FALSE : trimColumn;
            	String fileFolderPath=(String)data;
            	Integer type=(Integer)tableContext.getAssociatedPropertyValue("SWPackage.PACKAGE_TYPE");
            	Integer isUrlOption = (Integer)tableContext.getAssociatedPropertyValue("SWPackage.HTTP_URL_OPTION");

                // A URL-option Windows Installer package shows its ROOT_PATH instead of the file
                // path. The return skips the MESSAGE_DISPLAYER setting that every other path cell
                // gets below.
                if(isUrlOption.equals(1) && type.equals(WINDOWS_INSTALLER_PACKAGE)) {
                	String folderName = (String)tableContext.getAssociatedPropertyValue("SWPackage.ROOT_PATH");
                	// Text longer than 24 characters is cut to its first 23 plus "...", so a
                	// 30-character folder shows 26 characters. VALUE is emptied, and the full
                	// text, with each backslash doubled, goes into ACTUAL_VALUE. Untrimmed text
                	// keeps single backslashes.
                	if(trimColumn && folderName.length() > 24) {
                		columnProperties.put("VALUE", "");
                		columnProperties.put("ACTUAL_VALUE", encodeForDisplay(folderName.replace("\\", "\\\\"), isExport)); 
                		columnProperties.put("TRIMMED_VALUE", encodeForDisplay(folderName.substring(0, 23), isExport)+"...");
                	}else {
                		columnProperties.put("VALUE", encodeForDisplay(folderName, isExport));
                		columnProperties.put("TRIMMED_VALUE", "");
                		columnProperties.put("ACTUAL_VALUE", encodeForDisplay(folderName, isExport));
                	}
                	return;
                }
            	
            	// An empty path falls back first to the install command parameters and then to the
            	// uninstall command, so the cell shows the first non-empty of the three.
            	if (fileFolderPath == null || fileFolderPath.equals("")) {
               	 fileFolderPath= (String)tableContext.getAssociatedPropertyValue("SWPackageInstall.INSTALL_CMD_PARAMS");
               	}
               	if(fileFolderPath==null || fileFolderPath.equals("")){ 
               	fileFolderPath= (String)tableContext.getAssociatedPropertyValue("SWPackageUninstall.UNINSTALL_CMD");
               	}
                columnProperties.put("MESSAGE_DISPLAYER", "customShowMessage");
            	// Trimming follows the same 24/23 rule as the root path above, including the
            	// doubled backslashes in ACTUAL_VALUE only when trimmed.
            	if(trimColumn && fileFolderPath.length() > 24) {
            		columnProperties.put("VALUE", "");
            		columnProperties.put("TRIMMED_VALUE", encodeForDisplay(fileFolderPath.substring(0, 23), isExport)+"...");
            		columnProperties.put("ACTUAL_VALUE", encodeForDisplay(fileFolderPath.replace("\\", "\\\\"), isExport));
            	}else {
            		columnProperties.put("VALUE", encodeForDisplay(fileFolderPath, isExport));
            		columnProperties.put("TRIMMED_VALUE", "");
            		columnProperties.put("ACTUAL_VALUE", encodeForDisplay(fileFolderPath, isExport));
            	}
                
            }else if(columnalais.equals("SWPackage.PACKAGE_SIZE")) {
                // Bytes are divided by 1048576 as a float and shown with at most one decimal,
                // without trailing zeros. For example, 5242880 bytes shows "5", 1572864 shows
                // "1.5", and 1600000 (1.526 MB) shows "1.5".
                Long sizeInBytes = (Long)data;
                float sizeinMB=sizeInBytes/ Float.valueOf(1024*1024);
                DecimalFormat decimalFormat = new DecimalFormat("###.#");
                columnProperties.put( "VALUE", decimalFormat.format(sizeinMB));
            }else if(columnalais.equals("checkbox") && (viewName.equalsIgnoreCase("AutomatedPackagesView") || viewName.equalsIgnoreCase("UpgradeAutomatedPackagesView"))) {
                JSONObject val = new JSONObject();
                boolean viewStatus = false;
                Integer automated_status = (Integer) tableContext.getAssociatedPropertyValue("PackageExtn.AUTOMATED_STATUS");
                if(tableContext.getAssociatedPropertyValue("SWPackage.PACKAGE_NAME") == null && automated_status !=3) {
                    viewStatus = true;
                }else{
                    viewStatus = false;
                }
                val.put("isDisabled", viewStatus);
                columnProperties.put("PAYLOAD", val);
            } else if (columnalais.equals("PackageExtn.PACKAGE_SIZE")) {
                if (data != null) {
                    Long dataSize = (Long) data;
                    if(dataSize==0) {
                    	columnProperties.put("VALUE", "--");
                    }else {
                    	columnProperties.put("VALUE", FileUtils.byteCountToDisplaySize((Long) data));
                    }                   
                }
            } 
            else if(columnalais.equals("Collection.COLLECTION_ID")){
                // VALUE stays empty unless the page is HTML, the user has SWDeploy_Write and the
                // row has a collection. Only then can a disabled checkbox be written.
                String colval = "";
                if(isExport == null && request.isUserInRole("SWDeploy_Write")){
                    long collection_id = (Long)tableContext.getAssociatedPropertyValue("Collection.COLLECTION_ID");
                    Boolean isAdmin = request.isUserInRole("All_Managed_Computer");
                    Long user_ID = (Long)tableContext.getAssociatedPropertyValue("AaaUser.USER_ID");
                    if(data!=null){
                        ArrayList adminUserList = (ArrayList)request.getAttribute("adminUserList");
                        ArrayList excludeROCGUserID = (ArrayList)request.getAttribute("excludeROCGUserID");
                        ArrayList excludecollID = (ArrayList)request.getAttribute("excludecollID");
                        // The box is disabled for a user without All_Managed_Computer if any of
                        // the three request lists is missing, if the row's user is in
                        // adminUserList or excludeROCGUserID, or if the collection id is in
                        // excludecollID. A user holding All_Managed_Computer never gets a disabled
                        // box here.
                        if(!isAdmin && (adminUserList==null || adminUserList.contains(user_ID) || excludeROCGUserID==null || excludeROCGUserID.contains(user_ID) || excludecollID==null || excludecollID.contains(collection_id))){
                            colval = "<input type=\"checkbox\" disabled=\"true\" name=\"object_list_disable\" >";
                        }
                    }
                }
                columnProperties.put("VALUE", colval);
            }else if (columnalais.equals("SWPatchPkgCreationSummary.CREATION_STATUS")) {
                String status = "";
                Integer automated_status = (Integer) tableContext.getAssociatedPropertyValue("PackageExtn.AUTOMATED_STATUS");
                // A null status means yet to start. A status of 0 means completed once a package
                // name exists, and otherwise still yet to start. A status of 1 means in progress,
                // and any other value means failed. Afterwards, an automated status of 3 replaces
                // all of these with "--".
                if(data==null) {
                    status = I18N.getMsg("dc.common.status.yet_to_start", new Object[0]);
                }
                else if((Integer)data==0) {
                    if(tableContext.getAssociatedPropertyValue("SWPackage.PACKAGE_NAME") == null){
                        status = I18N.getMsg("dc.common.status.yet_to_start", new Object[0]);
                    } else {
                        status =  I18N.getMsg("dc.common.COMPLETED", new Object[0]);
                    }
                }
                else if((Integer)data==1) {
                    status = I18N.getMsg("dc.db.config.status.in_progress", new Object[0]);
                }
                else { 
                    status = I18N.getMsg("dc.db.config.status.failed", new Object[0]);
                }
                if(automated_status == 3) {
                    status = "--";
                }
                  // The payload always carries a knowledge-base link, ending in the trackingcode
                  // property from ProductUrlLoader, next to the status text, whatever that status
                  // is.
                  String kbLink= "http://www.vendor.example/products/desktop-central/software_installation_error_while_downloading_binaries.html?"+ProductUrlLoader.getInstance().getGeneralProperites().getProperty("trackingcode");
                  JSONObject payload = new JSONObject();
                  payload.put("kbLink", kbLink);
                  payload.put("status", status);
                  columnProperties.put("PAYLOAD",payload);
            } else if (columnalais.equals("PatchUninstallDetails.SWITCH")) {
                // Platform 2 rows list every stored uninstall file path for the package, each
                // escaped and followed by <br>, inside one span. Other platforms show the row's
                // own switch text, with an empty string shown as "--" and null leaving the
                // parent's value.
                Integer platform = (Integer) tableContext.getAssociatedPropertyValue("PMPatchType.PLATFORM_ID");
                if(platform == 2) {
                    long preDefinedPackID = (Long) tableContext.getAssociatedPropertyValue("PackageExtn.PATCHID");
                    DataObject dataObj = getMacUninstallFilesList(preDefinedPackID);
                    Iterator iter = (Iterator) dataObj.getRows("PatchUninstallDetails");
                    String columnValue = "<span class=\"bodytext\">";
                    StringBuilder columnValueBuilder = new StringBuilder(columnValue);
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        String uninstallFilePath = (String)row.get("PATH");
                        columnValueBuilder.append(escapeHtml(uninstallFilePath)).append("<br>");
                    }
                    columnValueBuilder.append("</span>");
                    columnValue = columnValueBuilder.toString();
                    String uninstallString=columnValue;
                    columnProperties.put("VALUE",uninstallString);
                    } else {
                       if(data!=null) {
                               String unisntallWindowsStr= data.toString();
                       if(unisntallWindowsStr.equals("")) {
                           unisntallWindowsStr =  "--";
                       }
                       columnProperties.put("VALUE",unisntallWindowsStr);
                       }
                    }
            }else if (columnalais.equals("PackageExtn.AUTOMATED_STATUS")) {
                String status = "";
                // The status is read from the row's associated value rather than from data. A
                // value of 3 shows MANUAL, and any other code shows AUTOMATIC.
                Integer automated_status = (Integer) tableContext.getAssociatedPropertyValue("PackageExtn.AUTOMATED_STATUS");
                if (automated_status == 3) {
                    status = I18N.getMsg("dc.common.MANUAL", new Object[0]);
                } else {
                    status = I18N.getMsg("dc.common.AUTOMATIC", new Object[0]);
                }
                columnProperties.put("VALUE", status);
            } else if((viewName.equalsIgnoreCase("AutomatedPackagesView") || viewName.equalsIgnoreCase("UpgradeAutomatedPackagesView")) && columnalais.equals("SWPackage.PACKAGE_NAME")) {
                // package name keeps the value rendered by the parent transformer
            } else if (columnalais.equals("PackageExtn.EXTENSION")) {
                // Extension codes 0 to 3 map to labels, and code 3 is split by flavor id: 4 is
                // Ubuntu and any other flavor is Debian. Other codes show the literal "Unknown",
                // which is not localized.
                String packageType = "Unknown";
                if((Integer)data == 0) {
                    packageType = I18N.getMsg("dc.sd.common.msiexec_exe", new Object[0]);
                } else if((Integer)data == 1) {
                    packageType = I18N.getMsg("dc.common.MSI", new Object[0]);;
                } else if ((Integer)data == 2) {
                    packageType = I18N.getMsg("dc.common.Mac_Package", new Object[0]);;
                } else if ((Integer)data == 3) {
                    Integer flavorId = (Integer) tableContext.getAssociatedPropertyValue("PatchToFlavor.FLAVORID");
                    if(flavorId == 4) {
                        packageType = I18N.getMsg("dc.common.Ubuntu_Package", new Object[0]);
                    } else {
                        packageType = I18N.getMsg("dc.common.Debian_Package", new Object[0]);
                    }
                }
                columnProperties.put("VALUE", packageType);
            } else if (columnalais.equals("ISwitch.VALUE")) {
                if (data != null) {
                    // For non-MSI packages, the executable file name and the switch are joined by
                    // one space, so setup.exe and /S become "setup.exe /S". Each part is escaped
                    // separately for HTML. MSI packages show "--".
                    boolean isMSI = (Integer) tableContext.getAssociatedPropertyValue("PackageExtn.EXTENSION") == 1;
                    if(!isMSI) {
                        Object executableName = null;
                        String executableFile = (String) tableContext.getAssociatedPropertyValue("PatchExecutableFile.EXECUTABLEFILENAME");
                        data = encodeForDisplay(executableFile, isExport) + " " + encodeForDisplay(data.toString(), isExport);
                    } else{
                        data = "--";
                    }
                    columnProperties.put("VALUE", data);
                }
            } else if(columnalais.equals("PackageExtn.SOFTWARE_TYPE")){            	
            	// Same code mapping as the license type column: 2 is non-commercial, 1 is
            	// commercial, and anything else is UNKNOWN.
            	if(data != null){
                    int type=(Integer) data;
                    if(type==2){
                        data= I18N.getMsg("dc.common.NON_HYPHEN_COMMERCIAL", new Object[0]);
                    }
                    else{
                        if(type==1) {							
                            data= I18N.getMsg("dc.inv.sw.COMMERCIAL", new Object[0]);				                       
                        }
                        else {							
                            data= I18N.getMsg("dc.common.UNKNOWN", new Object[0]);						
                        }
                    }
                    columnProperties.put("VALUE", data);
            	}
            } 
            // This block sits outside the else-if chain above, so for AssociatedConfigurationView
            // it runs after whichever branch matched, and its VALUE wins.
            if(viewName.equalsIgnoreCase("AssociatedConfigurationView")){
                if(columnalais.equals("Collection.COLLECTION_TYPE")){
                    if(data!=null){
                        String type="";
                        int configType = (Integer)data;
                        // In HTML, type 1 gets the computer icon and type 2 the user icon, each
                        // with an escaped localized title; any other type leaves an empty string.
                        // In exports, every type other than 1 is written as USER.
                        if(isExport == null){
                            if(configType==1){
                                type="<img src=\"/images/browser_computer.png\" width=\"16\" height=\"16\" align=\"absmiddle\" alt=\"Computer Configuration\" title=\"" + escapeHtml(I18N.getMsg("dc.image.getstart.compconfig", new Object[0])) + "\">";
                            }else if(configType==2){
                                type="<img src=\"/images/browser_user.png\" width=\"16\" height=\"16\" align=\"absmiddle\" alt=\"User Configuration\" title=\"" + escapeHtml(I18N.getMsg("dc.image.getstart.userconfig", new Object[0])) + "\">";
                            }
                        }else{
                            if(configType==1){
                                type= I18N.getMsg("dc.common.COMPUTER", new Object[0]);
                            }else {
                                type= I18N.getMsg("dc.common.USER", new Object[0]);
                            }
                        }
                        columnProperties.put( "VALUE", type);
                    }
                }else if(columnalais.equals("StatusLabel")){
                    // The cell value is a message key resolved through I18N. In HTML it is
                    // prefixed with the row's StatusImage icon, and a null key leaves VALUE empty.
                    // In exports a null key throws on toString, and the catch block writes "--".
                    String statusStr="";
                    String reportModule = request.getParameter("reportModule");
                    if(reportModule==null)reportModule="";
                    if (isExport== null)
                    {
                        String statusImage=(String)tableContext.getAssociatedPropertyValue("StatusImage");
                        if(data!=null){
                            data = I18N.getMsg(data.toString(), new Object[0]);
                            statusStr="<img src=\""+statusImage+"\" width=\"13\" height=\"13\" align=\"absmiddle\">&nbsp;";
                            statusStr=statusStr+data;
                        }
                     }else{
                        data = I18N.getMsg(data.toString(), new Object[0]);
                        statusStr=statusStr+data;
                   }
                   columnProperties.put("VALUE", statusStr);
                }
            }
        } catch (Exception ex) {
            // Keys written before the failure, such as PAYLOAD or TRIMMED_VALUE, stay in the map;
            // only VALUE is reset to "--".
            logger.log(Level.WARNING, "Exception occured while rendering cell value for software repository columns ", ex);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put("VALUE", "--");
        }
    }

    private DataObject getExecutableLocation(long packID) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("PMPatchLocation"));
        Join depRelJoin = new Join( "PMPatchLocation", "PatchToDepFiles", new String[] {"PATCHID"}, new String[]{"PATCHID"}, 1);
        Join depJoin = new Join( "PatchToDepFiles", "DeploymentFileDetails", new String[] {"FILE_ID"}, new String[]{"FILE_ID"}, 1);
        selectQuery.addJoin(depRelJoin);
        selectQuery.addJoin(depJoin);
        Column appLocationColumn=new Column("PMPatchLocation","*");
        Column depFileColumn=new Column("DeploymentFileDetails","*");
        Column depFileRelColumn=new Column("PatchToDepFiles","PATCHID");
        ArrayList colList = new ArrayList();
        colList.add(appLocationColumn);
        colList.add(depFileColumn);
        colList.add(depFileRelColumn);
        selectQuery.addSelectColumns(colList);
        Criteria packCriteria = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), packID, 0);
        Criteria langCriteria = new Criteria(Column.getColumn("PMPatchLocation", "LANGUAGEID"),new Integer[]{0, 1},8);
        selectQuery.setCriteria(packCriteria.and(langCriteria));
        DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
        return dataObject;
    }
    private static String encodeForDisplay(String value, String isExport) {
        // Escaping is applied only for the HTML page. Exports receive the raw text, so export
        // output contains no entities added here.
        return isExport == null ? escapeHtml(value) : value;
    }

    /**
     * Null passes through unchanged. A single pass escapes the five characters, so "a<b" becomes
     * "a&lt;b", and entities it has just written are never escaped again.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // Starting at the input length fits text without special characters; the builder grows as
        // each entity is appended.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reads every column of the UninstallPatchRel rows for one patch id, joined to
     * PatchUninstallDetails on UNINSTALL_TYPE_ID. The caller then walks the PatchUninstallDetails
     * rows of the result and reads their PATH values.
     */
    private DataObject getMacUninstallFilesList(long packID) throws Exception{
                SelectQuery sq = new SelectQueryImpl(new Table("UninstallPatchRel"));
                sq.addSelectColumn(Column.getColumn(null, "*"));
                Join uninstallJoin = new Join("UninstallPatchRel","PatchUninstallDetails",new String[]{"UNINSTALL_TYPE_ID"},new String[]{"UNINSTALL_TYPE_ID"},1);
                sq.addJoin(uninstallJoin);
                Criteria criteria = new Criteria(Column.getColumn("UninstallPatchRel","PATCHID"),packID,0);
                sq.setCriteria(criteria);
                DataObject dataobject = SyMUtil.getPersistence().get(sq);
                return dataobject;
    }
}
