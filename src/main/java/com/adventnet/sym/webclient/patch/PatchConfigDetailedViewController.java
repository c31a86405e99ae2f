/*
 * Supplies SQL fragments for a patch configuration detail view by overriding the variable
 * substitution of DMSqlViewRetrieverAction. For TECH_JOIN, getVariableValue returns a join on
 * UserResourceMapping when the user lacks the "All_Managed_Computer" role. For SCRITERIA, it
 * builds a Criteria from the request's collectionID, status, domain and branchOffice parameters
 * plus customer and login limits, and appends a product-code filter on ErrorCodeToKBUrl. The
 * TECH_JOIN join and the SCRITERIA LOGIN_ID filter share one role check, so the filter's
 * UserResourceMapping column exists in the query only when the join was emitted. getSQLString logs
 * the assembled query and returns it unchanged.
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.table.web.DMSqlViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.patch.epm.EPMDataProvider;
import com.adventnet.sym.webclient.configurations.SYMConfigUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.uems.patch_mgmt.deployment.manual_deployment.util.ManualDeploymentUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class PatchConfigDetailedViewController extends DMSqlViewRetrieverAction {
    private static final Logger OUT = Logger.getLogger("PatchConfigDetailedViewController");
  
    public String getVariableValue(ViewContext viewCtx, String configViewStr) {
        String scrit = super.getVariableValue(viewCtx, configViewStr);
        HttpServletRequest request = viewCtx.getRequest();
        Long loginID = SYMClientUtil.getLoginId(request);
        // Users with this role see all resources. Users without it get both the
        // UserResourceMapping join and the LOGIN_ID condition further down.
        boolean isAdmin = DMUserHandler.isUserInRole(loginID, "All_Managed_Computer");
        long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        // TECH_JOIN is matched ignoring case, while SCRITERIA below must match exactly. For any
        // other name, the superclass value is returned untouched.
        if (configViewStr.equalsIgnoreCase("TECH_JOIN")) {
            String tech_join = "";
            if(!isAdmin){
                tech_join = tech_join + "inner join UserResourceMapping on UserResourceMapping.RESOURCE_ID = Resource.RESOURCE_ID ";
            }
            return tech_join;
        } else if (configViewStr.equals("SCRITERIA")) {
            Criteria criteria=null;
            String collectionIdStr = request.getParameter("collectionID");
            String statusStr = request.getParameter("status");
            // A missing collectionID or the value "-1" skips all per-collection filtering and
            // takes the else branch at the end.
            if (collectionIdStr != null && !collectionIdStr.equals("-1")) {
                Long collectionId = Long.parseLong(collectionIdStr);
                boolean isConfigVisible = false;
                try{
                    Long userID = SYMConfigUtil.getUserID(request);
                    isConfigVisible = ConfigUtil.isConfigurationVisibleToUser(collectionId, userID);
                }catch(Exception e){
                    OUT.log(Level.SEVERE, "Exception while checking data sharing option",e);
                }
                if(!isConfigVisible){
                    // For a hidden configuration, this adds a condition that
                    // Collection.COLLECTION_ID equals null, which is ANDed with the collection
                    // match added next.
                    Criteria userCollnCrit = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"),null, QueryConstants.EQUAL);
                    if(criteria==null) {
                        criteria = userCollnCrit;
                    }
                    else {
                        criteria=criteria.and(userCollnCrit);
                    }
                }
                Criteria collnCrit = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"), collectionId, QueryConstants.EQUAL);
                if(criteria==null) {
                    criteria = collnCrit;
                }
                else {
                    criteria = criteria.and(collnCrit);
                }
                // Empty, "All" and "0" add no status filter, and a non-numeric value throws
                // NumberFormatException. For example, "12" yields STATUS = 12 OR STATUS equal to
                // null, while "3" yields only STATUS = 3.
                if (statusStr != null && !statusStr.equals("") && !statusStr.equals("All")) {
                    int status = Integer.parseInt(statusStr);
                    if (status != 0) {
                        Criteria crit = new Criteria(Column.getColumn("AppliedConfigHistory","STATUS"), status, QueryConstants.EQUAL);
                        if (status == 12) {
                            crit = crit.or(new Criteria(Column.getColumn("AppliedConfigHistory", "STATUS"), null, QueryConstants.EQUAL));
                        }
                        criteria = criteria.and(crit);
                    }
                }
                String domainName = request.getParameter("domain");
                if(domainName != null && !domainName.equals("") && !domainName.equalsIgnoreCase("All")){
                    // The domain name is passed through the SQL encoder before it is placed into
                    // the criteria.
                    domainName = DMIAMEncoder.encodeSQLForNonPatternContext(domainName);                
                    criteria = criteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"),domainName, QueryConstants.EQUAL));
                }
                String branchOffice = request.getParameter("branchOffice");
                if (branchOffice != null && !branchOffice.isEmpty() && !branchOffice.equalsIgnoreCase("All")) {
                    // Any non-empty value other than "All" is parsed as a long, so a non-numeric
                    // value throws NumberFormatException.
                    criteria=criteria.and(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"),Long.parseLong(branchOffice),QueryConstants.EQUAL));
                }
                Criteria customerCrit = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
                if(criteria==null){
                    criteria = customerCrit;
                }
                else{
                    criteria = criteria.and(customerCrit);
                }
                // Only when CustomerInfoUtil.isSAS is set, the patch IDs for this collection are
                // mapped to names and stored on the request as "patchNameIdMap".
                if(CustomerInfoUtil.isSAS)
                 {
                     Object[] patchIds = new ManualDeploymentUtil().getPatchIdsForColln(Long.valueOf(collectionIdStr));
                     HashMap patchNameIdMap = EPMDataProvider.getInstance().getPatchNameIDMap(patchIds);
                     request.setAttribute("patchNameIdMap", patchNameIdMap);
                 }
                if (!isAdmin) {
                criteria = criteria.and(new Criteria(Column.getColumn("UserResourceMapping", "LOGIN_ID"), loginID, QueryConstants.EQUAL));
            }
            } else {
                // With no usable collection, the only condition is Collection.COLLECTION_ID equal
                // to null.
                criteria = new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), null, QueryConstants.EQUAL);
            }
            
            long productCode = EMSProductUtil.getBitwiseValueForCurrentProduct();
            
            // The condition keeps rows whose PRODUCT_CODE has every bit of the current product
            // code set. With productCode 4, a PRODUCT_CODE of 6 passes because 6 & 4 = 4, while 2
            // fails because 2 & 4 = 0. Rows with PRODUCT_CODE 0 or a null KB_URL also pass.
            String productCodeCriteria = "AND (( ( ( ErrorCodeToKBUrl.PRODUCT_CODE & ("+ productCode +")) = "+ productCode +") OR ( ErrorCodeToKBUrl.PRODUCT_CODE = 0 ) ) OR ( ErrorCodeToKBUrl.KB_URL IS NULL ) )"; 

            // The fragment starts with "AND" and is added with no separator, so it extends the
            // condition text returned by the superclass.
            scrit = scrit + productCodeCriteria;
            
            if(criteria!=null) {
                // The Criteria's string form is appended as raw SQL after " and ".
                scrit = scrit + " and " + criteria;
            }
        }

        // Every variable's resolved value is logged here, not only SCRITERIA.
        OUT.log(Level.INFO,"SQL SCriteria "+scrit);
        return scrit;
    }
    
  public String getSQLString(ViewContext viewCtx) throws Exception {
        String sQuery = super.getSQLString(viewCtx);
        
       OUT.log(Level.INFO,"Patch Details View Query  ---- "+sQuery);
        return sQuery;
    }
}
