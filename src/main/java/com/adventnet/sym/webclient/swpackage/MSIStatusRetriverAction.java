/*
 * Builds the status list for one configuration collection on one resource. It left-joins config
 * data to its update history, applied history, error codes, knowledge-base links and status
 * definitions, then adds the status columns to the select. Rows are limited to the collectionID
 * and resourceID request parameters, with an optional status filter. Any exception, including a
 * missing or non-numeric id, is logged and swallowed, so neither the criteria nor
 * super.setCriteria is applied in that case.
 */
package com.adventnet.sym.webclient.swpackage;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.webclient.common.DCTableRetrieverAction;
import com.me.devicemanagement.framework.server.util.EMSProductUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSIStatusRetriverAction extends DCTableRetrieverAction
{

    private static Logger out = Logger.getLogger(MSIStatusRetriverAction.class.getName());
    
    @Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx)
    {
        out.log(Level.INFO,"Entered into MSIStatusRetriverAction.setCriteria()");
        try
        {
            HttpServletRequest request = viewCtx.getRequest();
            String resourceIDStr = request.getParameter("resourceID");
            String statusStr = request.getParameter("status");
            String collectionIDStr = request.getParameter("collectionID");
            // new Long throws on a null or non-numeric parameter, which ends setup in the catch
            // below.
            Long resourceID = new Long(resourceIDStr);
            Long collectionID = new Long(collectionIDStr);        
            // The history join matches both the config data id and the resource id, so history
            // rows of other resources are not attached. The left join keeps configs that have no
            // history.
            Criteria tempCrt1 = new Criteria(Column.getColumn("CollnToResources", "RESOURCE_ID"),Column.getColumn("UpdatedConfigHistory", "RESOURCE_ID"),QueryConstants.EQUAL);
            Criteria tempCrt2 = new Criteria(Column.getColumn("ConfigData", "CONFIG_DATA_ID"),Column.getColumn("UpdatedConfigHistory", "CONFIG_DATA_ID"),QueryConstants.EQUAL);    										
            selectQuery.addJoin(new Join("ConfigData","UpdatedConfigHistory",tempCrt2.and(tempCrt1), Join.LEFT_JOIN));                
            selectQuery.addJoin(new Join("UpdatedConfigHistory","AppliedConfigHistory",new String[]{"HISTORY_ID"},new String[]{"HISTORY_ID"},Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("UpdatedConfigHistory","ConfigHistoryToErrCode",new String[]{"HISTORY_ID"},new String[]{"HISTORY_ID"},Join.LEFT_JOIN));
            // Error-code links are limited by product code in the join, so configs without a link stay.
            Criteria productCodeCriteria = EMSProductUtil.constructProductCodeCriteria("ErrorCodeToKBUrl","PRODUCT_CODE");
            Criteria kbUrlCrt = new Criteria(Column.getColumn("ConfigHistoryToErrCode", "ERROR_CODE"),Column.getColumn("ErrorCodeToKBUrl", "ERROR_CODE"),QueryConstants.EQUAL);
            selectQuery.addJoin(new Join("ConfigHistoryToErrCode","ErrorCodeToKBUrl",kbUrlCrt.and(productCodeCriteria),Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("AppliedConfigHistory","ConfigStatusDefn",new String[]{"STATUS"},new String[]{"STATUS_ID"},Join.LEFT_JOIN));
            // Each column alias repeats its Table.COLUMN name, so the view can read values by that
            // key.
            selectQuery.addSelectColumn(Column.getColumn("ConfigStatusDefn","IMAGE_NAME","ConfigStatusDefn.IMAGE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ConfigStatusDefn","LABEL","ConfigStatusDefn.LABEL"));
            selectQuery.addSelectColumn(Column.getColumn("AppliedConfigHistory","REMARKS","AppliedConfigHistory.REMARKS"));
            selectQuery.addSelectColumn(Column.getColumn("AppliedConfigHistory","STATUS","AppliedConfigHistory.STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("AppliedConfigHistory","APPLIED_TIME","AppliedConfigHistory.APPLIED_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("AppliedConfigHistory","LAST_RETRY_ATTEMPT","AppliedConfigHistory.LAST_RETRY_ATTEMPT"));
            selectQuery.addSelectColumn(Column.getColumn("AppliedConfigHistory","RETRY_STATUS","AppliedConfigHistory.RETRY_STATUS"));
            selectQuery.addSelectColumn(Column.getColumn("AppliedConfigHistory","APPLY_TYPE","AppliedConfigHistory.APPLY_TYPE"));
            selectQuery.addSelectColumn(Column.getColumn("ErrorCodeToKBUrl","KB_URL","ErrorCodeToKBUrl.KB_URL"));
            Criteria criteria = new Criteria(Column.getColumn("CfgDataToCollection", "COLLECTION_ID"),collectionID,QueryConstants.EQUAL);
            Criteria crit = new Criteria(Column.getColumn("CollnToResources","RESOURCE_ID"),resourceID,QueryConstants.EQUAL);
            // A missing status or "0" means no status filter. Any other value must be numeric, or
            // new Integer throws.
            if(!(statusStr == null) && !(statusStr.equals("0"))) {                                     
                Criteria crt  = new Criteria(Column.getColumn("AppliedConfigHistory","STATUS"),new Integer(statusStr),QueryConstants.EQUAL); 
                                                
                // Status 12 also matches rows with a null STATUS, which the left joins produce
                // when there is no applied history.
                if(statusStr.equals("12")) {                                                        
                    crt = crt.or(new Criteria(Column.getColumn("AppliedConfigHistory","STATUS"),null,QueryConstants.EQUAL));
                }
                crit = crit.and(crt);                 
            }
                criteria = criteria.and(crit);
            selectQuery.setCriteria(criteria);        
            // Runs only when every step above succeeded, because it sits inside the try.
            super.setCriteria(selectQuery,viewCtx);
        }
        catch(Exception e)
        {
            out.log(Level.WARNING,"Exception Occured while setting criteria ",e);
        }
    }
}
