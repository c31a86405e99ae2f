/*
 * Builds and filters the query for a SIM report. On the first build, when the inherited query has
 * no subquery, fetchAndCacheSelectQuery adds the network EID column, a device IMEI filter, a left
 * join to a second, slot-2 copy of MdSIMInfo with its columns, and a computed IS_DUAL_SIM flag.
 * setCriteria then narrows that query using the platform, isDualSim and simType state values
 * before handing it to the parent. Both methods use getColumnValuePresentCriteria for their value
 * checks.
 */
package com.adventnet.sym.webclient.mdm.reports;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.logging.Level;

public class SimReportsTRAction extends ReportsCommonTRAction{

	/**
	 * Alias under which MdSIMInfo is joined a second time for the slot-2 SIM.
	 */
	private static final String MDSIM2INFO="MdSIM2Info";

	@Override
	protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		SelectQuery selectQuery=super.fetchAndCacheSelectQuery(viewCtx);
		// The additions are made only when the inherited query has no subquery. Otherwise it is
		// returned unchanged.
		if(!selectQuery.containsSubQuery()){
			Column eid = new Column("MdNetworkInfo","EID");
			eid.setColumnAlias("MdNetworkInfo.EID");
			selectQuery.addSelectColumn(eid);
			// This replaces rather than extends any criteria already on the inherited query.
			selectQuery.setCriteria(this.getColumnValuePresentCriteria("MdDeviceInfo", "IMEI", true));

			//New sim2 info
			Criteria sim2JoinCrit = new Criteria(new Column(MDSIM2INFO, "RESOURCE_ID"), new Column("ManagedDevice", "RESOURCE_ID"), QueryConstants.EQUAL);
			Criteria sim2Crit = new Criteria(Column.getColumn(MDSIM2INFO, "SLOT"), 2, QueryConstants.EQUAL);
			// The slot = 2 test sits in the left join's ON condition rather than in the WHERE
			// clause. That keeps devices with no slot-2 row in the result, with null MdSIM2Info
			// columns.
			Join sim2Join = new Join("ManagedDevice", "ManagedDevice", "MdSIMInfo", MDSIM2INFO, sim2JoinCrit.and(sim2Crit), Join.LEFT_JOIN);
			selectQuery.addJoin(sim2Join);
			selectQuery.addSelectColumn(Column.getColumn("MdSIMInfo","EID"));
			
			// Each slot-2 column gets an alias prefixed with MdSIM2Info, which keeps it apart from
			// the same-named MdSIMInfo columns.
			Column sim2EID = new Column(MDSIM2INFO,"EID");
			sim2EID.setColumnAlias("MdSIM2Info.EID");
			selectQuery.addSelectColumn(sim2EID);
			
			Column sim2IMEI = new Column(MDSIM2INFO,"IMEI");
			sim2IMEI.setColumnAlias("MdSIM2Info.IMEI");
			selectQuery.addSelectColumn(sim2IMEI);
			
			Column sim2PhoneNumber = new Column(MDSIM2INFO,"PHONE_NUMBER");
			sim2PhoneNumber.setColumnAlias("MdSIM2Info.PHONE_NUMBER");
			selectQuery.addSelectColumn(sim2PhoneNumber);
			
			Column sim2CurrentCarrierNetwork = new Column(MDSIM2INFO,"CURRENT_CARRIER_NETWORK");
			sim2CurrentCarrierNetwork.setColumnAlias("MdSIM2Info.CURRENT_CARRIER_NETWORK");
			selectQuery.addSelectColumn(sim2CurrentCarrierNetwork);
			
			Column sim2CarrierSettingVersion = new Column(MDSIM2INFO,"CARRIER_SETTING_VERSION");
			sim2CarrierSettingVersion.setColumnAlias("MdSIM2Info.CARRIER_SETTING_VERSION");
			selectQuery.addSelectColumn(sim2CarrierSettingVersion);
			
			Column sim2ICCID = new Column(MDSIM2INFO,"ICCID");
			sim2ICCID.setColumnAlias("MdSIM2Info.ICCID");
			selectQuery.addSelectColumn(sim2ICCID);
			
			Column sim2SubscriberCarrierNetwork = new Column(MDSIM2INFO,"SUBSCRIBER_CARRIER_NETWORK");
			sim2SubscriberCarrierNetwork.setColumnAlias("MdSIM2Info.SUBSCRIBER_CARRIER_NETWORK");
			selectQuery.addSelectColumn(sim2SubscriberCarrierNetwork);
			
			Column sim2Roaming = new Column(MDSIM2INFO,"IS_ROAMING");
			sim2Roaming.setColumnAlias("MdSIM2Info.IS_ROAMING");
			selectQuery.addSelectColumn(sim2Roaming);
			
			Column sim2CurrentMCC = new Column(MDSIM2INFO,"CURRENT_MCC");
			sim2CurrentMCC.setColumnAlias("MdSIM2Info.CURRENT_MCC");
			selectQuery.addSelectColumn(sim2CurrentMCC);
			
			Column sim2CurrentMNC = new Column(MDSIM2INFO,"CURRENT_MNC");
			sim2CurrentMNC.setColumnAlias("MdSIM2Info.CURRENT_MNC");
			selectQuery.addSelectColumn(sim2CurrentMNC);
			
			Column sim2SubscriberMCC = new Column(MDSIM2INFO,"SUBSCRIBER_MCC");
			sim2SubscriberMCC.setColumnAlias("MdSIM2Info.SUBSCRIBER_MCC");
			selectQuery.addSelectColumn(sim2SubscriberMCC);
			
			Column sim2SubscriberMNC = new Column(MDSIM2INFO,"SUBSCRIBER_MNC");
			sim2SubscriberMNC.setColumnAlias("MdSIM2Info.SUBSCRIBER_MNC");
			selectQuery.addSelectColumn(sim2SubscriberMNC);
			
			// IS_DUAL_SIM is true only when the first and second SIM both pass the true form of
			// the IMEI check. Every other row, including one with no slot-2 match, gets false.
			CaseExpression isDualSim = new CaseExpression("IS_DUAL_SIM");
			isDualSim.setDataType("BOOLEAN");
			isDualSim.addWhen(this.getColumnValuePresentCriteria("MdSIMInfo", "IMEI", true).and(this.getColumnValuePresentCriteria(MDSIM2INFO, "IMEI", true)),true);
			isDualSim.elseVal(false);
			selectQuery.addSelectColumn(isDualSim);
		}
		return selectQuery;
	}
	
	/**
	 * Builds one criterion comparing the column with null and another comparing it with "--". The
	 * comparison codes are chosen by isPresent. The pair is joined with AND for true and OR for
	 * false, and setCriteria uses the two forms as opposites.
	 */
	private Criteria getColumnValuePresentCriteria(final String table,final String column,final boolean isPresent){
		Criteria crit1 = new Criteria(Column.getColumn(table, column), null,isPresent ? 3 : 2);
		Criteria crit2 = new Criteria(Column.getColumn(table, column), "--", isPresent ? 1 : 0);
		if(isPresent){
			return crit1.and(crit2);
		}
		return crit1.or(crit2);
	}
	
	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx){
		try{			
			Criteria crit = query.getCriteria();
			String platform = this.getStateValue(viewCtx, "platform");
			String isDualSim = this.getStateValue(viewCtx, "isDualSim");
			String simType = this.getStateValue(viewCtx, "simType");
			// A platform of "0" or "all" adds no filter. A non-numeric value makes parseInt throw
			// before setCriteria runs, so the catch below skips this filter and the remaining
			// ones.
			if(platform!=null && !platform.equalsIgnoreCase("0") && !platform.equalsIgnoreCase("all")){
				Criteria cPlatform = new Criteria(Column.getColumn("ManagedDevice","PLATFORM_TYPE"), Integer.parseInt(platform), QueryConstants.EQUAL);
				if(crit!=null){
					crit = crit.and(cPlatform);
				}
				else{
					crit = cPlatform;
				}
			}
			// This runs even when no platform filter was added.
			query.setCriteria(crit);

			// Boolean.valueOf yields true only for "true" in any case. For example, "yes" falls
			// into the else branch and selects single-SIM devices.
			if(isDualSim!=null && !isDualSim.equalsIgnoreCase("") && !isDualSim.equalsIgnoreCase("all")){
				if(Boolean.valueOf(isDualSim)){
					query.setCriteria(DBUtil.andCriteria(query.getCriteria(), this.getColumnValuePresentCriteria("MdSIMInfo", "IMEI", true).and(this.getColumnValuePresentCriteria(MDSIM2INFO, "IMEI", true))));
				}
				else{
					// Requires the first SIM to pass the true form of the IMEI check and the
					// slot-2 SIM the false form.
					query.setCriteria(DBUtil.andCriteria(query.getCriteria(), this.getColumnValuePresentCriteria("MdSIMInfo", "IMEI", true).and(this.getColumnValuePresentCriteria(MDSIM2INFO, "IMEI", false))));
				}
			}
			if(simType!=null && !simType.equalsIgnoreCase("") && !simType.equalsIgnoreCase("all")){
				int simTypeInt = Integer.parseInt(simType);
				// simType 1 uses the false form of the EID check together with the true form of
				// the device IMEI check. 2 uses only the true form of the EID check. Any other
				// number adds nothing.
				if(simTypeInt == 1){
					query.setCriteria(DBUtil.andCriteria(query.getCriteria(), this.getColumnValuePresentCriteria("MdNetworkInfo", "EID", false).and(this.getColumnValuePresentCriteria("MdDeviceInfo", "IMEI", true))));
				}
				else if(simTypeInt == 2){
					query.setCriteria(DBUtil.andCriteria(query.getCriteria(), this.getColumnValuePresentCriteria("MdNetworkInfo", "EID", true)));
				}
			}
		}
		catch(Exception e){
			// Any failure is logged, and filters added before it stay on the query.
			logger.log(Level.SEVERE,"Exception in ESIMReportTRAction ",e);
		}
		// Runs whether or not an exception occurred, so the parent always applies its own criteria
		// last.
		super.setCriteria(query,viewCtx);
	}
	
}
