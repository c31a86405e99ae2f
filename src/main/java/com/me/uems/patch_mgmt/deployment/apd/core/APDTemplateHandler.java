/*
 * Fetches the deployment templates visible to the current login for one customer and flattens them
 * into a list of small maps. getTemplatesList calls getDepTemplateDOForCust, which runs one select
 * over DeploymentTemplates inner-joined to UserToDeployTemplateRel on TEMPLATE_ID. That select is
 * filtered by the caller's roles and the customer and sorted by template name; getTemplatesList
 * then walks the returned rows. Both methods log and swallow exceptions, so failures surface only
 * as a null result.
 */
package com.me.uems.patch_mgmt.deployment.apd.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APDTemplateHandler {

        private static final Logger logger = Logger.getLogger("APDSettingsLogger");

        /**
         * Returns one Hashtable per template with TEMPLATE_ID, TEMP_NAME (copied from
         * TEMPLATE_NAME) and USER_ID (the owner's DC_USER_ID), in the query's name order. The
         * result is null, not an empty list, when no template matches or any step throws.
         */
        public List getTemplatesList(Long customerId) {
            logger.log(Level.INFO,"Entering getTemplatesList....");
            ArrayList templateList = null;
            DataObject templateDO = null;
            Iterator iterator = null;
            Hashtable tempHash = null;
            Row row = null, userRow = null;
            try {
                templateDO = getDepTemplateDOForCust(customerId);
                if (!templateDO.isEmpty()) {
                    templateList =  new ArrayList();
                    iterator = templateDO.getRows("DeploymentTemplates");
                    while(iterator.hasNext()) {
                        row = (Row) iterator.next();
                        tempHash = new Hashtable();
                        tempHash.put("TEMPLATE_ID", row.get("TEMPLATE_ID"));
                        tempHash.put("TEMP_NAME", row.get("TEMPLATE_NAME"));
                        // Because of the inner join, the same DataObject already holds the
                        // relation row for each fetched template, so the owner is found there by
                        // TEMPLATE_ID without another query.
                        Criteria tempalteCrit = new Criteria(Column.getColumn("UserToDeployTemplateRel", "TEMPLATE_ID"), row.get("TEMPLATE_ID"),QueryConstants.EQUAL);
                        userRow = templateDO.getRow("UserToDeployTemplateRel", tempalteCrit);
                        tempHash.put("USER_ID", userRow.get("DC_USER_ID"));
                        templateList.add(tempHash);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, e.getMessage());
            }

            logger.log(Level.INFO,"Exit getTemplatesList....");
            return templateList;
        }
        /**
         * Builds the filter in two layers. A login that lacks Common_Write but has
         * RESTRICT_USER_TASKS sees only its own templates and the system user's. Then, when custId
         * is given, the customer match and IS_TEMPLATE_ALIVE = true are ANDed on. With no custId
         * and an unrestricted login, no criteria is set and every template is returned.
         */
        private static DataObject getDepTemplateDOForCust(Long custId) throws Exception {
            logger.log(Level.INFO,"Entering getDepTemplateDOForCust....");
            DataObject deeploymentTemplateDO = null;
            try {
                Persistence persistence = SyMUtil.getPersistence();
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeploymentTemplates"));
                Join join = new Join("DeploymentTemplates","UserToDeployTemplateRel",new String[] {"TEMPLATE_ID"},
                                                                                      new String[] {"TEMPLATE_ID"},Join.INNER_JOIN);
                selectQuery.addJoin(join);
                Criteria crit = null;
                // Restricted non-admin users only get templates owned by themselves or the system user.
                Long sysUserID = DMUserHandler.getUserID("DC-SYSTEM-USER");
                Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
                boolean isAdmin = DMUserHandler.isUserInRole(loginID, "Common_Write");
                boolean isStrictMode = DMUserHandler.isUserInRole(loginID, "RESTRICT_USER_TASKS");
                if(!isAdmin && isStrictMode){
                                 crit = new Criteria(Column.getColumn("UserToDeployTemplateRel", "DC_USER_ID"),ApiFactoryProvider.getAuthUtilAccessAPI().getUserID(),QueryConstants.EQUAL);
                                 // If the system user id cannot be resolved, only the caller's own
                                 // templates stay visible.
                                 if(sysUserID != null) {
                                     crit = crit.or(new Criteria( Column.getColumn("UserToDeployTemplateRel", "DC_USER_ID"), sysUserID,QueryConstants.EQUAL ));
                                 }
                }
                if(custId != null) {
                    // Both branches add the same customer and alive conditions; they differ only
                    // in whether an ownership filter already exists to extend.
                    if(crit != null) {
                        crit = crit.and(new Criteria( Column.getColumn("UserToDeployTemplateRel", "CUSTOMER_ID"), custId,QueryConstants.EQUAL ));
                        crit = crit.and(new Criteria( Column.getColumn("UserToDeployTemplateRel", "IS_TEMPLATE_ALIVE"), Boolean.TRUE,QueryConstants.EQUAL ));
                    } else {
                        crit = new Criteria( Column.getColumn("UserToDeployTemplateRel", "CUSTOMER_ID"), custId,QueryConstants.EQUAL );
                        crit = crit.and(new Criteria( Column.getColumn("UserToDeployTemplateRel", "IS_TEMPLATE_ALIVE"), Boolean.TRUE,QueryConstants.EQUAL ));
                    }
                }
                if(crit!=null){
                                    selectQuery.setCriteria(crit);
                }
                // Selecting all columns of both tables keeps the relation rows in the result,
                // which getTemplatesList needs for USER_ID.
                selectQuery.addSelectColumn(new Column("DeploymentTemplates", "*"));
                selectQuery.addSelectColumn(new Column("UserToDeployTemplateRel", "*"));
                Column nameCol = Column.getColumn("DeploymentTemplates", "TEMPLATE_NAME");
                // true sorts ascending, so templates come back alphabetical by name.
                SortColumn sortCol = new SortColumn(nameCol, true);
                selectQuery.addSortColumn(sortCol);
                deeploymentTemplateDO = persistence.get(selectQuery);
            } catch (Exception e) {
                logger.log(Level.WARNING, e.getMessage());
            }

            logger.log(Level.INFO,"Exit getDepTemplateDOForCust....");
            return deeploymentTemplateDO;
        }

}
