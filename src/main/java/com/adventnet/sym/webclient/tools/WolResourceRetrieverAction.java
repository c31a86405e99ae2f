/*
 * Narrows a view query to the resource rows of one task, read from the request's taskId parameter,
 * and may also filter by a grouped WOL_STATUS chosen through statusFilter. The base class's
 * criteria handling runs afterwards in every case.
 */
package com.adventnet.sym.webclient.tools;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class WolResourceRetrieverAction extends DCViewRetrieverAction{

	private static Logger out = Logger.getLogger("WakeonLanLogger");

	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx){
		out.log(Level.INFO,"Entered into WolResourceRetrieverAction.setCriteria()");
		HttpServletRequest request = viewCtx.getRequest();
		try{
			// Without a taskId, or with one Long.decode cannot parse, the exception skips the rest
			// of this block and no task criteria is set.
			Long taskId = Long.decode(request.getParameter("taskId"));
			out.log(Level.INFO,"Task Id : {0}",taskId);
			Criteria c = new Criteria(Column.getColumn("WakeOnTaskResourceRel", "TASK_ID"),taskId,QueryConstants.EQUAL);
			Criteria cr = null;

			String statusFilter = request.getParameter("statusFilter");
			// String.matches needs the whole string to match, so only a single digit passes; "12"
			// or "-1" add no status filter.
			if(statusFilter!=null && statusFilter.matches("\\d")){
				int status = Integer.decode(statusFilter);
				// The digit picks a group of WOL_STATUS values, for example 2 matches 2, 5, 8 or
				// 9. The digits 0 and 5 to 9 have no case, so only the task filter applies.
				switch(status){
				case 1 : cr = new Criteria(Column.getColumn("WakeOnTaskResourceRel", "WOL_STATUS"), new Integer(1), QueryConstants.EQUAL);
					c = c.and(cr);
					break;
				case 2 : cr = new Criteria(Column.getColumn( "WakeOnTaskResourceRel","WOL_STATUS"), new Integer[] {
							new Integer(2), new Integer(5), new Integer(8), new Integer(9)
					}, QueryConstants.IN);
					c = c.and(cr);
					break;
				case 3 : cr = new Criteria(Column.getColumn( "WakeOnTaskResourceRel","WOL_STATUS"), new Integer[] {
							new Integer(4), new Integer(7)
					}, QueryConstants.IN);
					c = c.and(cr);
					break;
				case 4 : cr = new Criteria(Column.getColumn( "WakeOnTaskResourceRel","WOL_STATUS"), new Integer[] {
							new Integer(3), new Integer(6), new Integer(10)
					}, QueryConstants.IN);
					c = c.and(cr);
					break;
				}
			}
			selectQuery.setCriteria(c);

		} catch(Exception ex) {
			out.log(Level.WARNING, "Exception Occured while setting criteria ",ex);
		}
		// Runs even when building the criteria failed.
		super.setCriteria(selectQuery, viewCtx);
		out.log(Level.INFO,"Finished WolResourceRetrieverAction.setCriteria()");
	}
}
