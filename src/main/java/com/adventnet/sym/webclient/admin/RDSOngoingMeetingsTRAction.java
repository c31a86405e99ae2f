/*
 * Narrows the ongoing-meetings table query using two optional request parameters, a numeric
 * meetingStatus and a domainName. Each is ANDed onto whatever criteria the query already holds,
 * and the query then goes to the parent setCriteria.
 */
package com.adventnet.sym.webclient.admin;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.webclient.common.DCTableRetrieverAction;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class RDSOngoingMeetingsTRAction extends DCTableRetrieverAction {
	
	private Logger logger = Logger.getLogger(RDSOngoingMeetingsTRAction.class.getName()); 

	/**
	 * Overridden setCriteria method for applying criteria in the table. 
	 */
	@Override
    public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		try {
			HttpServletRequest request = viewCtx.getRequest();
			logger.log(Level.FINEST, "In setCriteria method.., domainName : " + request.getParameter("domainName") +", meetingStatus : " + request.getParameter("meetingStatus" ) );

			String meetingStatus = request.getParameter("meetingStatus");
			// An empty or missing meetingStatus adds no filter. A non-numeric one makes parseInt
			// throw, so the catch also skips the domain filter and the query reaches the parent
			// unfiltered by either.
			if( meetingStatus != null && !meetingStatus.equals("") ){

				int status = Integer.parseInt(meetingStatus);

				Criteria criteria = selectQuery.getCriteria();
				logger.log(Level.FINEST, "Criteria got from selectQuery :" + criteria);

				Criteria crit = new Criteria(Column.getColumn("RCOnGoingMeetings", "MEETING_STATUS"), Integer.valueOf(status), QueryConstants.EQUAL ); //No I18N
				// ANDing keeps any criteria already on the query; when there are none, the new
				// criterion stands alone.
				if( criteria != null ){
					criteria = criteria.and(crit);
				}
				else{
					criteria = crit;
				}

				selectQuery.setCriteria(criteria);
			}
			
			String domainName = request.getParameter("domainName");
			if( domainName != null && !domainName.equals("") ){

				// Criteria are read again here so the status filter set above is kept; e.g. status
				// 1 and domain CORP yield status = 1 AND domain = CORP.
				Criteria criteria = selectQuery.getCriteria();
				logger.log(Level.FINEST, "Criteria got from selectQuery :" + criteria);

				Criteria crit = new Criteria(Column.getColumn("RCOnGoingMeetings", "CLIENT_DOMAIN"), domainName, QueryConstants.EQUAL, false ); //No I18N
				if( criteria != null ){
					criteria = criteria.and(crit);
				}
				else{
					criteria = crit;
				}

				selectQuery.setCriteria(criteria);
			}
			
			logger.log(Level.FINEST, "##INSIDE setCriteria method.." +", Unique id :"+viewCtx.getUniqueId()+ " \n selectQuery : "+selectQuery);
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception occured while setting criteria for group report  ", ex);
		}
		// Called outside the try, so the parent step runs even when building the filters failed.
		super.setCriteria(selectQuery, viewCtx);
	}

	
}
