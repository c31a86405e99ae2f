/*
 * Turns raw query values into the text, icons, links and JSON payloads shown in patch management
 * table columns, and decides which of those columns appear at all. checkIfColumnRendererable runs
 * a chain of vetoes from request parameters and the view id, and passes to the superclass only
 * when none applies. renderCell lets the superclass render first, then picks one branch by
 * comparing the column's display name with localized message text, or by its property alias, and
 * overwrites keys such as VALUE, PAYLOAD, LINK and ICON in the rendered-attributes map. Any
 * non-null isExport request parameter switches most branches to plain text, and failures while
 * rendering a cell fall back to "--".
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.adventnet.sym.webclient.utils.TransformerUtils;
import com.me.dc.patch.util.ViewsUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Transformer class for rendering Patch management related column transformer.
 */
public class AllPatchColumnTransformer extends NewViewRolecheckerTransformer {

    /**
     * Used for FINE entry and exit traces and for the single WARNING written when a cell cannot be
     * rendered.
     */
    private static final Logger LOGGER = Logger.getLogger(AllPatchColumnTransformer.class.getName());

    /**
     * Percent-encodes a value as UTF-8, then swaps the form-style "+" for "%20" so spaces survive
     * inside the hash-route URLs built below. For example "Fix A & B" becomes "Fix%20A%20%26%20B".
     * String.valueOf turns a null argument into the text "null", so null does not throw here.
     */
    private static String encodeQueryValue(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");// NO I18N
    }
 /**
  * Render the header.
  * @param tableContext
  */

 @Override
 public void renderHeader(TransformerContext tableContext) {
     LOGGER.log(Level.FINE, "Entered into AllPatchColumnTransformer.renderHeader()");
  // The header markup comes from the superclass; this override adds only the trace logging around
  // that call.
  super.renderHeader( tableContext);
  
  ViewContext viewCtx = tableContext.getViewContext();
  HttpServletRequest request = viewCtx.getRequest();
  String isExport = request.getParameter("isExport");
  
  HashMap columnProperties = tableContext.getRenderedAttributes();
  String displyColumn = (String) tableContext.getDisplayName();

  LOGGER.log(Level.FINE, "Finished Executing AllPatchColumnTransformer.renderHeader()");
 }
 
 /**
  * Render the cell.
  * @param tableContext
  */

 @Override
 public void renderCell(TransformerContext tableContext) {
     // Branches are chosen by equality with I18N.getMsg lookups, so the display name must match
     // the current locale's text for a key exactly. Only the first matching branch runs, and a
     // column that matches none keeps the superclass rendering.
     LOGGER.log(Level.FINE, "Entered into AllPatchColumnTransformer.renderCell()");
  // Everything sits in one try, so a NullPointerException, ClassCastException or
  // NumberFormatException from any branch ends up in the catch below.
  try {
  // The superclass renders first, and every branch that follows overwrites keys it has already
  // set.
  super.renderCell(tableContext);
  ViewContext viewCtx = tableContext.getViewContext();
  HttpServletRequest request = viewCtx.getRequest();
  // The view's unique id decides which link route, payload fields and icon handling a branch uses.
  String viewName = viewCtx.getUniqueId();
  String columnalais = tableContext.getPropertyName();
  Object data = tableContext.getPropertyValue();
  // The renderer reads this map after the call, so keys put here (VALUE, PAYLOAD, LINK, ICON) set
  // what is shown.
  HashMap columnProperties = tableContext.getRenderedAttributes();
  String displyColumn = (String) tableContext.getDisplayName();
  // Any non-null value counts as export in most branches. Only the installed-time branch checks
  // for the literal "true".
  String isExport = request.getParameter("isExport");
  String taskId = request.getParameter("taskId");
  String tabSelection = request.getParameter("tabSelection");
  String selectedTab = request.getParameter("selectedTab");
  // Views name the patch id column under different aliases, so the first non-null of five aliases
  // wins. If none is present, patchid stays null. org.json drops a key whose value is null, so a
  // null patchid leaves PATCHID out of the payloads below.
  String patchid = null;
  if (tableContext.getAssociatedPropertyValue("Patch.PATCHID") != null) {
   patchid = tableContext.getAssociatedPropertyValue("Patch.PATCHID").toString();
  } else if (tableContext.getAssociatedPropertyValue("pdh.PATCH_ID") != null) {// NO I18N
   patchid = tableContext.getAssociatedPropertyValue("pdh.PATCH_ID").toString();// NO I18N
  }else if(tableContext.getAssociatedPropertyValue("p.PATCHID")!=null) {
    patchid = tableContext.getAssociatedPropertyValue("p.PATCHID").toString();
  }else if(tableContext.getAssociatedPropertyValue("PATCHID")!=null) {
      patchid = tableContext.getAssociatedPropertyValue("PATCHID").toString();
  }else if(tableContext.getAssociatedPropertyValue("ctp.PATCHID") != null) {
      patchid = tableContext.getAssociatedPropertyValue("ctp.PATCHID").toString();
  }
      
  // The checkbox column is handled only outside export and only for users in the PatchMgmt_Write
  // role. Otherwise the later branches are tried against the same display name.
  if (I18N.getMsg("dc.common.CHECKBOX_COLUMN").equals(displyColumn) && isExport == null && request.isUserInRole("PatchMgmt_Write")) { //checkbox column
   String checkvalue = patchid;
   String selTab = null;
   String desIds = null;
   String supercededPatch = null;
   // The superseded-by value is read from the Patch alias first and from the p alias only when the
   // first is absent.
   if (tableContext.getAssociatedPropertyValue("Patch.SUPERCEDEDBY") != null) {
    supercededPatch = tableContext.getAssociatedPropertyValue("Patch.SUPERCEDEDBY").toString();
   }else if (tableContext.getAssociatedPropertyValue("p.SUPERCEDEDBY") != null) {
    supercededPatch = tableContext.getAssociatedPropertyValue("p.SUPERCEDEDBY").toString();
   }
   if(tableContext.getAssociatedPropertyValue("DCDeclinedDescriptions.DESCRIPTION_ID") != null){
       desIds=tableContext.getAssociatedPropertyValue("DCDeclinedDescriptions.DESCRIPTION_ID").toString();
   } 
  }
  else if((I18N.getMsg("dc.patch.xml.detailedCheckbox").equals(displyColumn) ||I18N.getMsg("dc.patch.xml.detailedViewCheckbox").equals(displyColumn)) && isExport== null && request.isUserInRole("PatchMgmt_Write")){
   // The patch id and resource id must both be present and numeric. A missing one throws
   // NullPointerException and a non-numeric one throws NumberFormatException, and either way the
   // cell becomes "--".
   String patchIDStr = tableContext.getAssociatedPropertyValue("Patch.PATCHID").toString();
   Long patchID = Long.parseLong(patchIDStr);
   String resIdStr = tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID").toString();
   Long resID = Long.parseLong(resIdStr);
   // The direct cast throws ClassCastException if the value is not a String. Outside
   // installedDetailView the value is read again with toString further down.
   String supercededPatch = (String) tableContext.getAssociatedPropertyValue("Patch.SUPERCEDEDBY");
   // installedDetailView always gets an enabled checkbox, whatever the superseded state.
   if(viewName.equals("installedDetailView")) {
    // The checkbox id carries the resource id and its value carries the patch id. The shared name
    // detailed_list groups all row checkboxes.
    String checkbox = "<input type=\"checkbox\" id=\""+resID+"\" value=\""+patchID+"\" name=\"detailed_list\" >";
    columnProperties.put("VALUE", checkbox);
   } else {
       if (tableContext.getAssociatedPropertyValue("Patch.SUPERCEDEDBY") != null) {
           supercededPatch = tableContext.getAssociatedPropertyValue("Patch.SUPERCEDEDBY").toString();
         }
         // A null supercededPatch throws here and the cell shows "--". Any text other than "" or
         // "NA" marks the patch as superseded, so the checkbox is disabled and wrapped in a
         // tool-tip anchor with the localized explanation. For example "NA" gives an enabled box,
         // while "12345" gives a disabled one.
         if(!supercededPatch.equals("") && !supercededPatch.equals("NA")){
          String checkbox =  " <a style=\'ext-decoration: none;\' class=\'tool-tip\' href=\"#\" >"+"<input type=\"checkbox\" id=\""+resID+"\" value=\""+patchID+"\" name=\"detailed_list\" disabled=\"true\">"+
                 " <span><p>"+I18N.getMsg("dc.patch.supportedpatches.superceded_patch")+"</p></span></a>";
          columnProperties.put("VALUE", checkbox);
         } else {
          String checkbox = "<input type=\"checkbox\" id=\""+resID+"\" value=\""+patchID+"\" name=\"detailed_list\" >";
          columnProperties.put("VALUE", checkbox);
         }
   }
  }
  else if (I18N.getMsg("dc.common.LANGUAGE").equals(displyColumn)) {
   // The raw value is itself a message key and is shown localized. Data that is not a String fails
   // the cast and the cell shows "--".
   String value=  I18N.getMsg((String)data)  ;
   columnProperties.put("VALUE", value);
  }
  else if (I18N.getMsg("dc.common.PATCH_STATUS").equals(displyColumn)) {
         // The icon path comes from the affected status definition, falls back to the declined
         // one, and stays empty when neither is present.
         String key = (String) data;
         String imgName = "";
         if (tableContext.getAssociatedPropertyValue("AffectedPatchStatusDefn.IMAGE_NAME") != null) {// NO I18N
             imgName = (String) tableContext.getAssociatedPropertyValue("AffectedPatchStatusDefn.IMAGE_NAME");// NO I18N
         } else {
             if (tableContext.getAssociatedPropertyValue("DecAffPatchStatusDefn.IMAGE_NAME") != null) {// NO I18N
                 imgName = (String) tableContext.getAssociatedPropertyValue("DecAffPatchStatusDefn.IMAGE_NAME");// NO I18N
             }
         }
         String label = I18N.getMsg(key);
         String displayValue = label;
         // Export shows only the localized label, while the UI prepends a 14x14 status icon.
         if (isExport == null) {
             displayValue = "<img src='" + imgName + "' width=\"14\" height=\"14\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\" >" + label;// NO I18N
         }
         columnProperties.put("VALUE", displayValue);// NO I18N
  }
  else if (I18N.getMsg("dc.common.DEPLOY_STATUS").equals(displyColumn)) {
             // A null deploy status shows "--" in both modes. Otherwise the localized label is
             // shown, with the install status icon added outside export.
             String displayValue = "--";
             if (data != null) {
             String key = (String) data;
             String imgName = (String) tableContext.getAssociatedPropertyValue("InstallStatusDefn.IMAGE_NAME");// NO I18N
             String label = I18N.getMsg(key);
             displayValue = label;
             if (isExport == null) {
                 displayValue = "<img src='" + imgName + "'>&nbsp;&nbsp;" + label;// NO I18N
             }
             }
             columnProperties.put("VALUE", displayValue);// NO I18N
         }
  else if (I18N.getMsg("dc.common.UNINSTALL_STATUS").equals(displyColumn)) {
   // The cell defaults to Supported. data.equals(0) compares against a boxed Integer, so only an
   // Integer zero switches it to Not Supported; a Long 0 or the string "0" stays Supported.
   String rename = I18N.getMsg("dc.common.SUPPORTED");
   if (data != null && data.equals(0)) {
    rename = I18N.getMsg("dc.common.NOT_SUPPORTED");
   }
   columnProperties.put("VALUE", rename);
  }
  else if (I18N.getMsg("dc.common.SEVERITY").equals(displyColumn)) { //Severity
   // Both aliases are checked in turn, so PMSeverity.I18N overrides s.I18N when both are present.
   // When neither is present, an empty key is passed to I18N.getMsg.
   String severityValue = "";
   if (tableContext.getAssociatedPropertyValue("s.I18N") != null) {// NO I18N
    severityValue = (String) tableContext.getAssociatedPropertyValue("s.I18N");// NO I18N
   }
   if (tableContext.getAssociatedPropertyValue("PMSeverity.I18N") != null) {// NO I18N
	    severityValue = (String) tableContext.getAssociatedPropertyValue("PMSeverity.I18N");// NO I18N
	   }
   severityValue = I18N.getMsg(severityValue);
   String value = severityValue;
   String imageName = "";
   if (tableContext.getAssociatedPropertyValue("s.NAME") != null) {// NO I18N
    imageName = (String) tableContext.getAssociatedPropertyValue("s.NAME");// NO I18N
   }
   if (tableContext.getAssociatedPropertyValue("PMSeverity.NAME") != null) {// NO I18N
	    imageName = (String) tableContext.getAssociatedPropertyValue("PMSeverity.NAME");// NO I18N
	   }
   // The severity NAME, lowercased, becomes the icon file name. For example "Critical" gives
   // /images/critical.gif.
   imageName = imageName.toLowerCase();
   // The icon is left out only when exporting from ApplicablePatchViewSearch. Exports from any
   // other view still get the img markup.
   if (isExport == null || !viewName.equalsIgnoreCase("ApplicablePatchViewSearch"))  {
    value = "<img src=\"/images/" + imageName + ".gif\""// NO I18N
      + "  width=\"10\" height=\"10\" hspace=\"3\" vspace=\"0\">" + severityValue;// NO I18N
   }
   columnProperties.put("VALUE", value);
  }
  else if (I18N.getMsg("dc.common.REBOOT").equals(displyColumn)) {
   // The reboot text comes entirely from PatchTransformUtil.getReboot applied to the raw cell
   // value.
   columnProperties.put("VALUE", PatchTransformUtil.getInstance().getReboot(data));
  }
  else if (I18N.getMsg("dc.common.DOWNLOAD_STATUS").equals(displyColumn)) {
   // The cell defaults to the not-yet-downloaded label and its fixed icon. It switches to the
   // downloaded label and the store status icon only when data is non-null and STATUS_ID equals
   // 221. Any other id keeps the default, and a null id with non-null data throws, so the cell
   // shows "--".
   String key = "dc.patch.patchviews.Not_yetdownloaded";// NO I18N
   String imgName = "/images/yettodownload.png";
   if (data != null) {
    Integer statusId = (Integer) tableContext.getAssociatedPropertyValue("PatchStoreLocation.STATUS_ID");// NO I18N
    if (statusId.intValue() == 221) {
     key = "dc.patch.patchviews.Downloaded";// NO I18N
     imgName = (String) tableContext.getAssociatedPropertyValue("PatchStoreStatusDefn.IMAGE_NAME");// NO I18N
    }
  }
   String label = I18N.getMsg(key);
   String displayValue = label;
   // There are three outputs. UI views other than the two named get an icon plus label. The two
   // named views, in export or not, get a plain label plus a statusID payload. Other exports get
   // the plain label. For example, STATUS_ID 221 in invAllPatchesViewTable gives PAYLOAD
   // {"statusID":"221"} and the localized Downloaded label.
   if ((isExport == null) && !viewName.equalsIgnoreCase("invAllPatchesViewTable") && !viewName.equalsIgnoreCase("ApplicablePatchViewSearch")) {
    displayValue = "<img src='" + imgName + "'>&nbsp;&nbsp;" + label;// NO I18N
   } else if (viewName.equalsIgnoreCase("invAllPatchesViewTable") ||  viewName.equalsIgnoreCase("ApplicablePatchViewSearch")) {
       JSONObject payload = new JSONObject();
       if (data != null) {
           payload.put("statusID", tableContext.getAssociatedPropertyValue("PatchStoreLocation.STATUS_ID").toString());// NO i18N
       } else {
           // "-1" is sent as the statusID when the cell value is null, so the payload always
           // carries the key.
           payload.put("statusID", "-1");// NO i18N
       }
       columnProperties.put("PAYLOAD", payload);// NO i18N
  }
   columnProperties.put("VALUE", displayValue);// NO I18N
 }
 else if (I18N.getMsg("dc.common.APPROVE_STATUS").equals(displyColumn)) {
         // The cell defaults to the not-approved key and the unapproved icon. Non-null data
         // replaces the key, and the icon comes from the approve status definition, else the
         // config status definition.
         String key =  "desktopcentral.patch.not_approved";  //No i18N
         String imgName = "/images/unapproved_icon.gif"; //No i18N
         if (data != null) {
             key = (String) data;
         if (tableContext.getAssociatedPropertyValue("ApproveStatusDefn.IMAGE_NAME") != null) {// NO I18N
             imgName = (String) tableContext.getAssociatedPropertyValue("ApproveStatusDefn.IMAGE_NAME");// NO I18N
         } else {
             if (tableContext.getAssociatedPropertyValue("ConfigStatusDefn.IMAGE_NAME") != null) {// NO I18N
                 imgName = (String) tableContext.getAssociatedPropertyValue("ConfigStatusDefn.IMAGE_NAME");// NO I18N
             }
         }
         }
             // set patch status as approved if auto approval is true. 
             Boolean autoApproval = (Boolean) request.getAttribute("autoApproval"); //No i18N
             // Only the key changes here, not the image. When data was null, the approved label is
             // shown next to the default unapproved icon.
             if(autoApproval != null && autoApproval){
                 key = "dc.common.APPROVED";  //No i18N
             }
         String label = I18N.getMsg(key);
             String displayValue = label;
             // The icon is added only outside export and outside the two named views. Those views
             // get the plain label and, unlike the download branch, no payload.
             if ((isExport == null) && !viewName.equalsIgnoreCase("invAllPatchesViewTable") && !viewName.equalsIgnoreCase("ApplicablePatchViewSearch")) {
                 displayValue = "<img src='" + imgName + "'>&nbsp;&nbsp;" + label;// NO I18N
             }
   columnProperties.put("VALUE", displayValue);// NO I18N
 }
else if (I18N.getMsg("dc.patch.xml.Superceded_By").equals(displyColumn)) {
   // The raw superseded-by value is put as-is. A null value shows the localized not-applicable
   // text.
   if (data != null) {
    columnProperties.put("VALUE", data);
   } else {
    columnProperties.put("VALUE", I18N.getMsg("desktopcentral.common.not_applicable"));
   }
  }
  else if (I18N.getMsg("dc.patch.common.AFFECTED_SYS").equals(displyColumn)) { //Affected Systems
   // A request attribute takes precedence over the request parameter of the same name.
   String selectedTreeElem = (String) request.getAttribute("selectedTreeElem");
   if( selectedTreeElem == null ){
    selectedTreeElem = request.getParameter("selectedTreeElem");
   }
   // Both counts default to 0 when their alias is absent. parseInt on toString accepts any numeric
   // object whose text is a plain integer.
   int missingSys = 0;
   int installedSys = 0;
   if("UnapprovedMissingPatchSummaryView".equalsIgnoreCase(viewName)) { // summary view reads the counts through the SASC alias
    if (tableContext.getAssociatedPropertyValue("SASC.MISSING") != null) {// NO I18N
     missingSys = Integer.parseInt(tableContext.getAssociatedPropertyValue("SASC.MISSING").toString());// NO I18N
    }
    if (tableContext.getAssociatedPropertyValue("SASC.INSTALLED") != null) {// NO I18N
     installedSys = Integer.parseInt(tableContext.getAssociatedPropertyValue("SASC.INSTALLED").toString());// NO I18N
    }
   } else {
    if (tableContext.getAssociatedPropertyValue("ScopeAffSystemCount.MISSING_SYSTEM") != null) {// NO I18N
     missingSys = Integer.parseInt(tableContext.getAssociatedPropertyValue("ScopeAffSystemCount.MISSING_SYSTEM").toString());// NO I18N
    }
    if (tableContext.getAssociatedPropertyValue("ScopeAffSystemCount.INSTALLED_SYSTEM") != null) {// NO I18N
     installedSys = Integer.parseInt(tableContext.getAssociatedPropertyValue("ScopeAffSystemCount.INSTALLED_SYSTEM").toString());// NO I18N
    }
   }
   // The total counts missing plus installed systems only. For example 3 missing and 5 installed
   // give "8".
   int totalSys = missingSys + installedSys;
            String value = String.valueOf(totalSys);
            // A drill-down payload and route name are added only in the UI and only for these five
            // views. Every other view shows the bare total.
            if ((isExport == null) && (viewName.equalsIgnoreCase("UnapprovedMissingPatchView") || viewName.equalsIgnoreCase("MissingPatchCustomerView")
                    || viewName.equalsIgnoreCase("MSPUnapprovedMissingPatchView") || viewName.equalsIgnoreCase("UnapprovedMissingPatchSummaryView") || viewName.equalsIgnoreCase("ApplicablePatchViewSearch"))) {// NO I18N
                JSONObject payload = new JSONObject();// NO I18N
                payload.put("PATCHID", patchid);// NO I18N
                // ApplicablePatchViewSearch payloads leave out selectedTreeElem, whereas the other
                // views include it.
                if (!viewName.equalsIgnoreCase("ApplicablePatchViewSearch")) {
                    payload.put("selectedTreeElem", selectedTreeElem);// NO I18N
                }
                payload.put("status", "Affected");// NO I18N
                columnProperties.put("PAYLOAD", payload);// NO i18N
                columnProperties.put("LINK", "missing-patches-awaiting-approval.system-details");// NO I18N
            }
            columnProperties.put("VALUE", value);
  }
  else if (I18N.getMsg("dc.common.MISSING_SYSTEMS").equals(displyColumn)) { //Missing Systems
   // A null count shows "0". Zero counts and exports stay plain numbers with no link or payload.
   String value = "0";
   if (data != null) {
    value = data.toString();
   }
   if (Integer.parseInt(value) != 0 && isExport == null) {
    String selectedTreeElem = (String) request.getAttribute("selectedTreeElem");
    if( selectedTreeElem == null ){
     selectedTreeElem = request.getParameter("selectedTreeElem");
    }
    // These six views get a drill-down payload marked Missing. When a taskId is present the
    // payload also carries the task context parameters, and those that are null are dropped by
    // org.json.
    if (viewName.equalsIgnoreCase("UnapprovedMissingPatchView") || viewName.equalsIgnoreCase("MissingPatchCustomerView")
            || viewName.equalsIgnoreCase("MSPUnapprovedMissingPatchView") || viewName.equalsIgnoreCase("UnapprovedMissingPatchSummaryView")
            || viewName.equalsIgnoreCase("apdPatchView") || viewName.equalsIgnoreCase("ApplicablePatchViewSearch")) {//NO I18N

      String taskName = request.getParameter("taskName");
      String platformId = request.getParameter("platformId");
      String deployStatusId = request.getParameter("deployStatusId");
      JSONObject payload = new JSONObject();//NO I18N
      payload.put("PATCHID", patchid);//NO I18N
      payload.put("Missing", "true");//NO I18N
      payload.put("status", "Missing");//NO I18N
      if (!viewName.equalsIgnoreCase("ApplicablePatchViewSearch")) {
                    payload.put("selectedTreeElem", selectedTreeElem);//NO I18N
                }
            if (taskId != null) {
                payload.put("taskId", taskId);// NO I18N
                payload.put("platformId", platformId);// NO I18N
                payload.put("deployStatusId", deployStatusId);//NO I18N
                payload.put("taskName", taskName);// NO I18N
                payload.put("tabSelection", tabSelection);// NO I18N
                payload.put("selectedTab", selectedTab);// NO I18N
            }
            columnProperties.put("PAYLOAD", payload);//NO i18N
            // apdPatchView is the only view here routed to the deployment system-details page; the
            // other five use the missing-patches route.
            if (viewName.equalsIgnoreCase("apdPatchView")) {// NO I18N
                columnProperties.put("LINK", "deployment.automate-patch-deployment.system-details");// NO I18N
            } else {
                columnProperties.put("LINK", "missing-patches-awaiting-approval.system-details");// NO I18N
            }
     }
     else if(viewName.equalsIgnoreCase("topvulnerablepatch_ember") || viewName.equalsIgnoreCase("top20vulnerablepatch_ember")){
      // The two dashboard views need PatchDetails.DESCRIPTION. If it is null the call throws and
      // the cell shows "--". Other views outside both lists keep the plain number.
      String patchDesc = tableContext.getAssociatedPropertyValue("PatchDetails.DESCRIPTION").toString();//No i18N
      // For example patch id 104 with description "Fix A" gives
      // ...?patchDesc=Fix%20A&selectedPatchId=104&selectedStatus=missing&viewType=missingPatchFilterView&homePage=true.
      String url = "webclient#/uems/patch-mgmt/patches/patches-system-details?patchDesc=" + encodeQueryValue(patchDesc) + "&selectedPatchId=" + encodeQueryValue(patchid) + "&selectedStatus=missing&viewType=missingPatchFilterView&homePage=true";//No i18N
      if (request != null) {
       List<String> roles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
       // The anchor is added only when TransformerUtils.isReportReadRole is false and the role
       // list from the auth API contains PatchMgmt_Read. Otherwise the count stays plain text.
       if (!TransformerUtils.isReportReadRole(request)&& roles.contains("PatchMgmt_Read")) {
        value = "<a ignorequickload=\"true\" href=\"/"+url+"\">" +  value + "</a>";
       }
      }
     }
    }
    columnProperties.put("VALUE", value); //Missing Systems
  } else if (I18N.getMsg("dc.common.INSTALLED_SYSTEMS").equals(displyColumn)) {//Installed Systems
            String value = "0";
            if (data != null) {
                value = data.toString();
            }
            // This branch uses > 0 rather than the Missing branch's != 0, so a negative count
            // stays a plain number.
            if (Integer.parseInt(value) > 0 && isExport == null) {
                String selectedTreeElem = (String) request.getAttribute("selectedTreeElem");
                if (selectedTreeElem == null) {
                    selectedTreeElem = request.getParameter("selectedTreeElem");
                }
                // The same six views as Missing get a payload, this time marked Installed with
                // status Available. Unlike Missing, apdPatchView also uses the missing-patches
                // route here.
                if (viewName.equalsIgnoreCase("UnapprovedMissingPatchView") || viewName.equalsIgnoreCase("MissingPatchCustomerView")
                        || viewName.equalsIgnoreCase("MSPUnapprovedMissingPatchView") || viewName.equalsIgnoreCase("UnapprovedMissingPatchSummaryView")
                        || viewName.equalsIgnoreCase("apdPatchView") || viewName.equalsIgnoreCase("ApplicablePatchViewSearch")) {//NO I18N
                  String taskName = request.getParameter("taskName");
                  String platformId = request.getParameter("platformId");
                  String deployStatusId = request.getParameter("deployStatusId");
                  JSONObject payload = new JSONObject();//NO I18N
                  payload.put("PATCHID", patchid);//NO I18N
                  payload.put("Installed", "true");//NO I18N
                  payload.put("status", "Available");//NO I18N
                  if (!viewName.equalsIgnoreCase("ApplicablePatchViewSearch")) {
                    payload.put("selectedTreeElem", selectedTreeElem);//NO I18N
                  }
                    if (taskId != null) {
                        payload.put("taskId", taskId);// NO I18N
                        payload.put("platformId", platformId);// NO I18N
                        payload.put("deployStatusId", deployStatusId);//NO I18N
                        payload.put("taskName", taskName);// NO I18N
                        payload.put("tabSelection", tabSelection);// NO I18N
                        payload.put("selectedTab", selectedTab);// NO I18N
                    }
                    columnProperties.put("PAYLOAD", payload);//NO i18N
                    columnProperties.put("LINK", "missing-patches-awaiting-approval.system-details");// NO I18N
                }
            }
            columnProperties.put("VALUE", value); //Installed Systems
 }else if (I18N.getMsg("dc.common.FAILED_SYSTEMS").equals(displyColumn)) {//Failed Systems
            String value = "0";
            if (data != null) {
                value = data.toString();
            }
            // Only positive counts outside export are linked.
            if (Integer.parseInt(value) > 0 && isExport == null) {
                String selectedTreeElem = (String) request.getAttribute("selectedTreeElem");
                if (selectedTreeElem == null) {
                    selectedTreeElem = request.getParameter("selectedTreeElem");
                }
                // The listed views get a payload marked Failed, just as in the Installed branch.
                if (viewName.equalsIgnoreCase("UnapprovedMissingPatchView") || viewName.equalsIgnoreCase("MissingPatchCustomerView")
                        || viewName.equalsIgnoreCase("MSPUnapprovedMissingPatchView") || viewName.equalsIgnoreCase("UnapprovedMissingPatchSummaryView")
                        || viewName.equalsIgnoreCase("apdPatchView") || viewName.equalsIgnoreCase("ApplicablePatchViewSearch")) {//NO I18N
                    String taskName = request.getParameter("taskName");
                    String platformId = request.getParameter("platformId");
                    String deployStatusId = request.getParameter("deployStatusId");
                    JSONObject payload = new JSONObject();//NO I18N
                    payload.put("PATCHID", patchid);//NO I18N
                    payload.put("Failed", "true");//NO I18N
                    payload.put("status", "Failed");//NO I18N
                    if (!viewName.equalsIgnoreCase("ApplicablePatchViewSearch")) {
                    payload.put("selectedTreeElem", selectedTreeElem);//NO I18N
                    } 
                    if (taskId != null) {
                        payload.put("taskId", taskId);// NO I18N
                        payload.put("platformId", platformId);// NO I18N
                        payload.put("deployStatusId", deployStatusId);//NO I18N
                        payload.put("taskName", taskName);// NO I18N
                        payload.put("tabSelection", tabSelection);// NO I18N
                        payload.put("selectedTab", selectedTab);// NO I18N
                    }
                    columnProperties.put("PAYLOAD", payload);//NO i18N
                    columnProperties.put("LINK", "missing-patches-awaiting-approval.system-details");// NO I18N
                }else{
                   // The patch id is used as the description when PatchDetails.DESCRIPTION is
                   // absent, so the URL always has a patchDesc value.
                   String patchDesc = patchid;
                   if (tableContext.getAssociatedPropertyValue("PatchDetails.DESCRIPTION") != null) {//No i18N
                    patchDesc = tableContext.getAssociatedPropertyValue("PatchDetails.DESCRIPTION").toString();//No i18N
			}
                   String url = "webclient#/uems/patch-mgmt/patches/patches-system-details?patchDesc=" + encodeQueryValue(patchDesc) + "&selectedPatchId=" + encodeQueryValue(patchid) + "&selectedStatus=failed&viewType=missingPatchFilterView&homePage=true";//No i18N
                   // Task context is added to the URL when a taskId exists, except in
                   // TopDeploymentFailedPatches_Ember. A null tabSelection or selectedTab is
                   // encoded as the text "null".
                   if(taskId != null && !viewName.equalsIgnoreCase("TopDeploymentFailedPatches_Ember")) {//No i18N
                      url += "&taskId=" + encodeQueryValue(taskId) + "&tabSelection=" + encodeQueryValue(tabSelection) + "&selectedTab=" + encodeQueryValue(selectedTab);//No i18N
                   }
                   List<String> roles = ApiFactoryProvider.getAuthUtilAccessAPI().getRoles();
                   if (!TransformerUtils.isReportReadRole(request)&& roles.contains("PatchMgmt_Read")) {
                      // Failed counts are shown in a red bold span. Unlike the Missing link, this
                      // anchor has no ignorequickload attribute.
                      value = "<a href=\"/"+url+"\"><span class=\"bodyboldred\">" +  value + "</span></a>";//No i18N
                   }
                }
            }
            columnProperties.put("VALUE", value); //Failed Systems
        }
  else if (I18N.getMsg("dc.mdm.device_mgmt.platform").equals(displyColumn) && isExport== null){
    // This branch applies only outside export, and null data throws, so the cell shows "--". Mac
    // and Linux are matched case-insensitively; any other value, including unknown platforms, gets
    // the Windows icon.
    String value = data.toString();
    String imgName = "/images/windows.png";
    if(value.equalsIgnoreCase("Mac"))
    {
    imgName = "/images/mac_icon.png";
    }else if(value.equalsIgnoreCase("Linux"))
    {
    imgName = "/images/linux_icon.png";
    }
    // The icon path goes under its own ICON key, separate from the VALUE text.
    columnProperties.put("ICON",imgName);
    columnProperties.put("VALUE", value);
  }
  else if("InstallPatchStatus.INSTALLED_TIME".equalsIgnoreCase(columnalais)) { //Patch Installed Time
   if (data != null) {
    // Only an isExport of "true" (case-insensitive) uses Utils.getTime. Any other value, null
    // included, goes through Utils.getEventTime.
    if(isExport != null && isExport.equalsIgnoreCase("true")){
     columnProperties.put("VALUE", Utils.getTime((Long)data));
    } else {
     columnProperties.put("VALUE", Utils.getEventTime((Long) data));
    }
   }
  }
  else if (columnalais.equals("PMPatchType.TYPE")) { //Patch Type
   if (data != null) {
    // The value must be an Integer for the cast. Codes 0 to 11 map to message keys.
    int type = (Integer)data;
    String updateType = "";
    switch (type) {	//No I18N
           case 0 :
            updateType = "dc.admin.patch.Security_Updates";// NO I18N
            break;
           case 1:
            updateType = "dc.admin.patch.Non_Security_Updates";// NO I18N
            break;
           case 2:
            updateType = "dc.patch.apd.thirdparty_updates";// NO I18N
            break;
           case 3:
            updateType = "dc.admin.patch.updates";// NO I18N
            break;
           case 4:
            updateType = "dc.admin.patch.Definition_Updates";// NO I18N
            break;
           case 5:
            updateType = "dc.admin.patch.Service_Packs";// NO I18N
            break;
           case 6:
            updateType = "dc.admin.patch.Feature_Packs";// NO I18N
            break;
           case 7:
            updateType = "dc.admin.patch.Rollups";// NO I18N
            break;
           case 8:
            updateType = "dc.admin.patch.Tools";// NO I18N
            break;
           case 9: 
            updateType = "dc.admin.patch.Driver";				// No I18N
            break;
           case 10:
            updateType = "dc.admin.patch.Optional_Updates";			// No I18N
            break;
           case 11:
            updateType = "dc.admin.patch.Preview_Rollups";// NO I18N
            break;
           default :
            break;
      }
    // Codes outside 0 to 11 leave updateType empty, so nothing is put and the superclass rendering
    // remains.
    if (!updateType.equals("")) {
     columnProperties.put("VALUE", I18N.getMsg(updateType));
    }
   }
  } else if (columnalais.equals("PMPatchLocation.SIZE") || columnalais.equals("ppl.SIZE") ) { // No I18N
   if (data != null) {
    // The value must be a Long byte count, which PatchUtil turns into readable size text.
    String displySize = PatchUtil.getInstance().byteCountToDisplaySize((Long)data );
                    if (isExport == null) {
                        // In the UI the size is wrapped in a dontwrap span to keep it on one line.
                        // Export shows the plain size text.
                        displySize = "<span class='dontwrap'>"+ displySize + "</span>";
                    }
                    columnProperties.put("VALUE", displySize);
                 }
   else {
                    columnProperties.put("VALUE", I18N.getMsg("desktopcentral.common.not_applicable"));
            }
        }
    } catch (Exception ex) {
        // The exception object is not passed to the logger; the stack trace goes only to standard
        // error through printStackTrace.
        LOGGER.log(Level.WARNING, "Exception occured while rendering cell value for all patches view ");// No I18N
        ex.printStackTrace();
        // The map is fetched again because the local from the try block is out of scope here. Only
        // VALUE is reset to "--", so a PAYLOAD or LINK put before the failure stays in the map.
        HashMap columnProperties = tableContext.getRenderedAttributes();
        columnProperties.put("VALUE", "--");// NO I18N
    }
 }

 /**
  * Check if the column is renderable.
  * @param tableContext
  * @return true if the column is to be rendered
  */

 @Override
 protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
  // Each check below can only hide the column by returning false. A column that passes all of them
  // still depends on the superclass result.
  ViewContext viewCtx = tableContext.getViewContext();
  HttpServletRequest request = viewCtx.getRequest();
  String viewName = viewCtx.getUniqueId();
  String patchStatus = request.getParameter("patchStatus");
  String taskId = request.getParameter("taskId");
  String displyColumn = (String) tableContext.getDisplayName();
  String isApdTask = request.getParameter("isApdTask");
  String isHealthTask = null;
  isHealthTask = request.getParameter("isHealthTask");
  String viewLocation = request.getParameter("viewLocation");
  String columnalias = tableContext.getPropertyName();
  // ViewsUtil judges the view id and column alias first, and a false result hides the column
  // before any other rule is checked.
  boolean isCustomerPatchStatusColumnRenderable = ViewsUtil.getInstance().isCustomerPatchStatusColummnsRenderable(viewName, columnalias);
  if(!isCustomerPatchStatusColumnRenderable) {
      return false;
  }
  // A patchStatus of "Available" hides the Remarks column; a later check hides the Reboot column
  // for the same status.
  if((patchStatus != null && patchStatus.equals("Available")) && I18N.getMsg("dc.common.REMARKS").equals(displyColumn)) {
   return false;
  }
  // For APD tasks the platform column is hidden unless isHealthTask carries a non-empty value.
  if ((isApdTask != null && isApdTask.equals("true")) && I18N.getMsg("dc.mdm.device_mgmt.platform").equals(displyColumn)
   && ((isHealthTask == null) || (isHealthTask.equals("")))  )
  {
   return false;
  }
  if(patchStatus != null && patchStatus.equals("Available") && I18N.getMsg("dc.common.REBOOT").equals(displyColumn)){
            return false;
  } 
  // The uninstall status column is hidden when patchStatus is the string "202" or "Missing".
  if (  (patchStatus != null &&  (patchStatus.equals(String.valueOf(202))  || patchStatus.equals("Missing"))) &&
    I18N.getMsg("dc.common.UNINSTALL_STATUS").equals(displyColumn) ){
            return false;
        } 	
   // Any taskId, whatever its value, hides the approval status column.
   if( taskId!=null && I18N.getMsg("dc.common.APPROVE_STATUS").equals(displyColumn) ){  
     return false;
  }
  String isExport = request.getParameter("isExport");
  // Export hides the checkbox column. This compares case-insensitively, while renderCell uses
  // exact equality for the same label.
  if( isExport!=null && displyColumn.equalsIgnoreCase(I18N.getMsg("dc.common.CHECKBOX_COLUMN")) ){
   return false;
  }
  // The Inventory location hides the checkbox, remarks and installation time columns.
  if((viewLocation!=null && viewLocation.equals("Inventory")) && (displyColumn.equalsIgnoreCase(I18N.getMsg("dc.common.CHECKBOX_COLUMN")) || displyColumn.equals(I18N.getMsg("dc.common.REMARKS")) || displyColumn.equals(I18N.getMsg("dc.common.INSTALLATION_TIME")) ) )
  {
      return false;
  }
  // Download status column is to be rendered, only if it is indirect download
  if(I18N.getMsg("dc.common.DOWNLOAD_STATUS").equals(displyColumn) && PatchUtil.getInstance().isDSDirectDownloadEnabled()) {
      return false;
  }
    // Columns that pass every veto above are still subject to the superclass check, which may hide
    // them too.
    return super.checkIfColumnRendererable(tableContext);

 }

}
