/*
 * Narrows a table view to rows with missing patches for the logged-in technician and, when a
 * customer ID is known, to the severities enabled by that customer's health settings. It also
 * builds an export model limited to the first ten rows. setCriteria joins all conditions with AND
 * and passes the query on to the parent controller. getViewExportModel runs the query on the
 * connection kept in the view context and adds column masking settings.
 */
package com.me.dc.patch.util;

import com.adventnet.client.components.table.web.ExportTableModel;
import com.adventnet.client.components.table.web.ExportTableViewModel;
import com.adventnet.client.view.common.ExportUtils;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.webclient.common.DCEmberTableController;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.uems.patch_mgmt.system_health_policy.util.SystemHealthPolicyUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

public class TopVulPatchTRAction extends DCEmberTableController{ 
	private String sourceClass = TopVulPatchTRAction.class.getName();
	private Logger logger = Logger.getLogger("WebClientLogger");
	private Logger queryLogger = Logger.getLogger("QueryLogger");

	//To implement severity based Counts and Scope based Counts
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		String sourceMethod = "setCriteria";
		SyMLogger.info(logger, sourceClass, sourceMethod, "Entered into TopVulPatchTRAction_Ember setCriteria");
		try {
			Long techID=ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			// Starts from rows whose missing-system count is above zero, and every later condition
			// is ANDed onto this one.
			Criteria missingCrit = new Criteria(Column.getColumn("ScopeAffSystemCount", "MISSING_SYSTEM"),0,QueryConstants.GREATER_THAN);
			
			// Without a login ID the technician condition is skipped, so rows are not limited to
			// one technician.
			if(techID != null){
				Criteria tech=new Criteria(Column.getColumn("TechnicianScopeRel", "TECH_ID"), techID, QueryConstants.EQUAL);
				missingCrit=missingCrit.and(tech);
			}
			
			Long custID = CustomerInfoUtil.getInstance().getCustomerId();						
            if(custID != null){
            	// For MSP setups where the technician manages all computers, rows are also limited
            	// to the customer's summary scope.
            	if(CustomerInfoUtil.getInstance().isMSP() && DMUserHandler.isUserManagingAllComputers(techID)) {
            		Long summaryScopeId = PatchUtil.getInstance().getSummaryScopeIdForCustomer(custID);
            		missingCrit = missingCrit.and(new Criteria(Column.getColumn("TechnicianScopeRel", "SUMMARY_SCOPE_ID"), summaryScopeId, QueryConstants.EQUAL));
            	}
            	
			// Reads the health data object for this customer with argument 3, and its first
			// HealthToSeverityCount row supplies the per-severity counts.
			DataObject highlyVulDo = SystemHealthPolicyUtil.getInstance().getHealthDO(custID, 3);
               // These defaults apply when that data object is empty: critical and important are
               // included, while moderate and low are left out.
               int HighVulCritical=1,HighVulImportant=1,HighVulModerate=0,HighVulLow=0;
                if(!highlyVulDo.isEmpty()){
                    Row highlyVulRow = highlyVulDo.getFirstRow("HealthToSeverityCount");
					HighVulCritical=(int)highlyVulRow.get("CRITICAL");
					HighVulImportant=(int)highlyVulRow.get("IMPORTANT");
					HighVulModerate=(int)highlyVulRow.get("MODERATE");
					HighVulLow=(int)highlyVulRow.get("LOW");
                }
                // Each count above zero adds one severity ID: critical 4, important 3, moderate 2,
                // low 1. For example, counts 1, 0, 2, 0 give [4, 2].
                ArrayList severityList = new ArrayList<>();
                if(HighVulCritical > 0)
                {
                    severityList.add(4);
                }
                if(HighVulImportant > 0)
                {
                    severityList.add(3);
                }
                if(HighVulModerate > 0)
                {
                    severityList.add(2);
                }
                if(HighVulLow > 0)
                {
                    severityList.add(1);
                }
            	missingCrit = missingCrit.and(new Criteria(Column.getColumn("Patch","SEVERITYID"), severityList.toArray(), QueryConstants.IN));
             }
			// If any step above throws, the exception is logged, and neither this call nor the
			// parent's setCriteria runs.
			selectQuery.setCriteria(missingCrit);
			super.setCriteria(selectQuery, viewCtx);
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod, "Exception Occurred while setting criteria ", ex);
		}
		SyMLogger.info(logger, sourceClass, sourceMethod, "Finished VulSystemViewTRAction.setCriteria()");
	}
	
	public ExportTableModel getViewExportModel(SelectQuery query, ViewContext viewCtx, HashMap<String, String> criteriaMap) throws Exception
	{
		// The range starts at row 0 and holds 10 rows.
		query.setRange(new Range(0, 10));//since only Top 10 records will be shown.
		DataSet ds = null;
		ExportTableViewModel expModel = new ExportTableViewModel();
		try {
			// Runs the query read-only on the connection stored under CONNECTION in the view
			// context's transient state.
			ds = RelationalAPI.getInstance().executeReadOnlyQuery(query, (Connection)viewCtx.getTransientState("CONNECTION"));
		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, "getViewExportModel", "Exception Occurred: ", ex);
			// The finally block runs before this return, so the model is updated with a null data
			// set and still gets its masking settings.
			return expModel;
		} finally {
			expModel.updateModel(ds);
			Properties redactConfigProps = ExportUtils.getExportMaskingConfig(viewCtx.getModel().getViewConfiguration());
			Properties extendedProps = getCustomRedactConfiguration(viewCtx);
            if (extendedProps != null) {
                // Custom entries replace base masking entries that have the same key.
                redactConfigProps.putAll(extendedProps);
            }
			expModel.setPIIColumnConfig(redactConfigProps);
		}
		return expModel;
	}
}
