/*
 * Renders the cells of a group-members table. It first applies the inherited rendering, then reads
 * the row's member type. It matches the cell's column header against localized labels and fills
 * the cell's rendered attributes from either the user columns or the group columns of the row.
 * Name cells of groups and others get a domain prefix and, outside export, a JSON payload with a
 * group ID looked up in a shared cache. Any exception is logged and the cell shows "--".
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class InvGroupMemDetailsTransformer extends InventoryTransformer {

    static String className = InvGroupMemDetailsTransformer.class.getName();
    static Logger out = Logger.getLogger(className);
    
    /**
     * Codes read from InvGroupMembers.MEMBER_TYPE; any code other than GROUP or OTHER is handled
     * as USER, so 5 renders as a user row.
     */
    private static final int USER = 1;
    private static final int GROUP = 2;
    private static final int OTHER = 3;

    @Override
    public void renderCell(TransformerContext tableContext) {
        try{
            // Runs the base rendering first, so the rendered attributes already hold a VALUE, and
            // the branches below test whether that VALUE is empty.
            super.renderCell(tableContext);
            ViewContext viewContext = tableContext.getViewContext();
            HttpServletRequest request = viewContext.getRequest();
            // Any non-null value marks an export request; it only changes whether the Name cell
            // gets a payload.
            String isExport = request.getParameter("isExport");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String displayColumn = tableContext.getDisplayName();
            // A null MEMBER_TYPE fails on unboxing, and the catch then shows "--" for the cell.
            int memberType = (Integer)tableContext.getAssociatedPropertyValue("InvGroupMembers.MEMBER_TYPE");
            // Label for the member-type column; it stays "User" whenever the code is neither GROUP
            // nor OTHER.
            String memType = "User";
            if(GROUP == Integer.valueOf(memberType)){
                memType = "Group";
            } else if(OTHER == Integer.valueOf(memberType)){
                memType = "Other";
            } else {
                // Normalizes unknown codes so the user branches below apply to them and no cell is
                // left unfilled by type.
                memberType = USER;
            }
            
            // Headers are compared with the current locale's message text, so a cell is only
            // rewritten when its display name equals one of these localized labels.
            if(displayColumn.equals(I18N.getMsg("dc.common.NAME", new Object[0]))){
                String value ="";
                if(USER == memberType){
                    Object name = tableContext.getAssociatedPropertyValue("InvSystemUsers.CAPTION");
                    if (name != null)  {
                        value = name.toString();
                    }
                } else if(GROUP == memberType || OTHER == memberType){
                    Object name = tableContext.getAssociatedPropertyValue("InvGroupMemberGroups.NAME");
                    Object domainName = tableContext.getAssociatedPropertyValue("InvGroupMemberGroups.DOMAIN_NAME");
                    if(name!= null){
                        // A domain of "--" counts as no domain; domain "CORP" with name "Admins"
                        // gives "CORP\Admins".
                        if(domainName!= null && !domainName.toString().equalsIgnoreCase("--")){
                            name = domainName.toString().concat("\\").concat(name.toString());
                        }
                        // The cache maps group names to IDs and is keyed here by the
                        // domain-qualified name; a missing cache leaves groupID null and no
                        // payload is added.
                        HashMap<String, Long> adGroups = (HashMap<String, Long>)ApiFactoryProvider.getCacheAccessAPI().getCache("adGroups", 2);
                        Object groupID = null;
                        if (adGroups != null) {
                             groupID = adGroups.get(name);
                        }
                        // The payload is left out of exports, so exported cells carry only the
                        // plain name.
                        if(groupID != null && isExport == null){
                            JSONObject payload = new JSONObject();
                            payload.put("groupID", groupID);
                            columnProperties.put("PAYLOAD",payload);
                        }
                        value = name.toString();
                    }
                }
                // When the base rendering left VALUE empty, the text goes to TRIMMED_VALUE and
                // VALUE is untouched; a null VALUE throws and ends in the catch.
                if(columnProperties.get("VALUE").toString().equals("")){
                    columnProperties.put("TRIMMED_VALUE", value);
                } else {
                    columnProperties.put("VALUE", value);
                }
            } else if(displayColumn.equals(I18N.getMsg("dc.conf.grpmgm_det.mem_type", new Object[0]))){
                columnProperties.put("VALUE", memType);
            } else if(displayColumn.equals(I18N.getMsg("dc.common.DESCRIPTION", new Object[0]))){
                // Description comes from InvSystemUsers for users and from InvGroupMemberGroups
                // for groups and others; a null field gives an empty string.
                String value ="";
                if(USER == memberType){
                    Object name = tableContext.getAssociatedPropertyValue("InvSystemUsers.DESCRIPTION");
                    if (name != null)  {
                        value = name.toString();
                    }
                } else if(GROUP == memberType || OTHER == memberType){
                    Object name = tableContext.getAssociatedPropertyValue("InvGroupMemberGroups.DESCRIPTION");
                    if (name != null)  {
                        value = name.toString();
                    }
                }
                // Export and display both route an empty base VALUE into TRIMMED_VALUE and
                // ACTUAL_VALUE, and otherwise replace VALUE.
                if (isExport == null) {
                    if(columnProperties.get("VALUE").toString().equals("")) {
                        columnProperties.put("TRIMMED_VALUE", value);
                        columnProperties.put("ACTUAL_VALUE", value);
                    } else {
                        columnProperties.put("VALUE", value);
                    }
                } else {
                    if(columnProperties.get("VALUE").toString().equals("")){
                        columnProperties.put("TRIMMED_VALUE", value);
                        columnProperties.put("ACTUAL_VALUE", value);
                    } else {
                        columnProperties.put("VALUE", value);
                    }
                }
            } else if(displayColumn.equals(I18N.getMsg("dc.common.SID", new Object[0]))){
                // SID cells follow the same source choice by member type as the description cells.
                String value ="";
                if(USER == memberType){
                    Object name = tableContext.getAssociatedPropertyValue("InvSystemUsers.SID");
                    if (name != null)  {
                        value = name.toString();
                    }
                } else if(GROUP == memberType || OTHER == memberType){
                    Object name = tableContext.getAssociatedPropertyValue("InvGroupMemberGroups.SID");
                    if (name != null)  {
                        value = name.toString();
                    }
                }
                // Unlike the description cell, an empty base VALUE here sets only TRIMMED_VALUE.
                if (isExport == null) {
                    if(columnProperties.get("VALUE").toString().equals("")){
                        columnProperties.put("TRIMMED_VALUE", value);
                    } else {
                        columnProperties.put("VALUE", value);
                    }
                } else {
                    if(columnProperties.get("VALUE").toString().equals("")){
                        columnProperties.put("TRIMMED_VALUE", value);
                    } else {
                        columnProperties.put("VALUE", value);
                    }
                }
            } else if(displayColumn.equals(I18N.getMsg("dc.common.STATUS", new Object[0]))) {
                // Status cells use the STATUS field of the user or group row, with an empty string
                // when it is null.
                String value ="";
                if(USER == memberType){
                    Object name = tableContext.getAssociatedPropertyValue("InvSystemUsers.STATUS");
                    if (name != null)  {
                        value = name.toString();
                    }
                } else if(GROUP == memberType || OTHER == memberType) {
                    Object name = tableContext.getAssociatedPropertyValue("InvGroupMemberGroups.STATUS");
                    if (name != null)  {
                        value = name.toString();
                    }
                }
                if (isExport == null) {
                    if(columnProperties.get("VALUE").toString().equals("")){
                        columnProperties.put("TRIMMED_VALUE", value);
                    } else {
                        columnProperties.put("VALUE", value);
                    }
                } else {
                    if(columnProperties.get("VALUE").toString().equals("")) {
                        columnProperties.put("TRIMMED_VALUE", value);
                    } else {
                        columnProperties.put("VALUE", value);
                    }
                }
            }
        } catch(Exception ex){
            out.log(Level.WARNING, "Inventory Management : Exception occured while rendering cell value for group members view ",ex);
            // Reads the attributes again because the map from the try block is out of scope here.
            HashMap columnProperties = tableContext.getRenderedAttributes();
            // "--" overwrites VALUE even if some attributes were already set before the failure.
            columnProperties.put("VALUE", "--");
        }
    }
}
