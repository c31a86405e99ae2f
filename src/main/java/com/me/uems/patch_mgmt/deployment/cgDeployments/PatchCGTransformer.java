/*
 * Renders cells of the custom-group usage report tables. For the name column of each known report
 * view, it attaches a redirect-link payload built from a fixed web-client route plus an id taken
 * from the request or the row. In export requests the policy and test-group views write plain text
 * instead, and the test-group exclude column is rendered as Exclude or Include. Any failure while
 * rendering replaces the cell value with "--".
 */
package com.me.uems.patch_mgmt.deployment.cgDeployments;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.sym.webclient.common.transformer.NewViewRolecheckerTransformer;
import com.me.dc.common.api.utils.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PatchCGTransformer extends NewViewRolecheckerTransformer{

    static Logger out = Logger.getLogger(PatchCGTransformer.class.getName());
    static final String IS_EXPORT = "isExport";
    static final String NAME = "dc.common.NAME";
    static final String VALUE = "VALUE";
    /**
     * Columns whose string forms serve as keys for reading associated row values and for matching
     * the column alias.
     */
    final Column policyGrpIdCol = Column.getColumn("PolicyGrpToCustomGrpRel", "POLICY_GRP_ID");
    final Column collectionIdCol = Column.getColumn("Collection", "COLLECTION_ID");
    final Column isExcludeCol = Column.getColumn("FilterComponentExpr", "IS_EXCLUDE");
    
    
    public PatchCGTransformer() {
        super();
    }

    @Override
    public void renderCell(TransformerContext tableContext) throws Exception {
        out.log(Level.FINE, String.format("Entered into %s::renderCell", PatchCGTransformer.class.getName()));
        try {
            // The parent renders first, so the view-specific branches below overwrite or extend
            // its attributes.
            super.renderCell(tableContext);
            HashMap<String, Object> columnProperties = tableContext.getRenderedAttributes();
            // The mere presence of this request parameter marks an export; its value is never
            // read.
            String isExport = tableContext.getViewContext().getRequest().getParameter(IS_EXPORT);
            Object data = tableContext.getPropertyValue();
            if (checkView("VMDeclinedCGReportView", tableContext)) {
                setCGProperties(columnProperties, "webclient#/uems/patch-mgmt/vulnerabilities/decline-threats/decline-threats-details/", tableContext.getViewContext().getRequest().getParameter("customGroupId"));
            } else if (checkView("DeclinedCGReportView",tableContext)) {
                setCGProperties(columnProperties, "webclient#/uems/patch-mgmt/patches/decline-patch/", tableContext.getViewContext().getRequest().getParameter("customGroupId"));
                
            } else if (checkView("PoliciesCGReportView", tableContext)) {
                if(isExport == null){
                     setCGProperties(columnProperties, "webclient#/uems/patch-mgmt/compliance/policy-groups/", String.valueOf(tableContext.getAssociatedPropertyValue(policyGrpIdCol.toString())));
                }else{
                     columnProperties.put(VALUE, data.toString());
                }
            } else if (checkView("QuarantineCGReportView", tableContext)) {
                setCGProperties(columnProperties, "webclient#/uems/patch-mgmt/compliance/quarantine-machines/summary/", tableContext.getViewContext().getRequest().getParameter("customGroupId"));
            } else if (checkView("testGroupCGReportView", tableContext)) {
                if(isExport == null){
                    setCGProperties(columnProperties, "webclient#/uems/patch-mgmt/deployment/test-group/", tableContext.getAssociatedPropertyValue(collectionIdCol.toString()).toString());
                }else{
                    columnProperties.put(VALUE, data.toString());
                }
            }else if(isExclude()){
               boolean isExclude = (boolean)tableContext.getAssociatedPropertyValue(isExcludeCol.toString());
              columnProperties.put(VALUE, isExclude ? "Exclude" : "Include"); 
            }

        } catch (Exception e) {
            out.log(Level.WARNING, String.format("Exception occurred while rendering cell value for %s", PatchCGTransformer.class.getName()));
            HashMap<String, Object> columnProperties = tableContext.getRenderedAttributes();
            columnProperties.put(VALUE, "--");
        }
    }
    private boolean isExclude(){
        // columnAlias and viewName are inherited fields. The match requires the exact alias but
        // ignores case in the view name.
        return columnAlias.equals(isExcludeCol.toString()) && viewName.equalsIgnoreCase("testGroupCGReportView");
    }

    private static void setCGProperties(HashMap<String, Object> columnProperties, String url, String id) {
        JSONObject payload = new JSONObject();
        // The id is appended directly to the route, for example ".../decline-patch/" + "42".
        payload.put("redirectLink", url + id);
        columnProperties.put("PAYLOAD", payload);
    }

    /**
     * Matches only when the view id is exactly viewName and the column's display name equals the
     * localized NAME message. This limits the links to the name column.
     */
    private boolean checkView(String viewName, TransformerContext tableContext) {
        ViewContext viewContext = tableContext.getViewContext();
        String actualViewName = viewContext.getUniqueId();
        String displayColumn = tableContext.getDisplayName();
        return (viewName.equals(actualViewName) && I18N.getMsg(NAME).equals(displayColumn));
    }
}
