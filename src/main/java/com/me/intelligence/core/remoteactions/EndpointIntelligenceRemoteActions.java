/*
 * Maps a script template ID to the script repository ID used for remote actions, importing the
 * template into the repository when no mapping exists yet.
 */
package com.me.intelligence.core.remoteactions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.configuration.api.v1.service.ScriptRepositoryService;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EndpointIntelligenceRemoteActions {
		private static final Logger LOGGER = Logger.getLogger(EndpointIntelligenceRemoteActions.class.getName());

		/**
		 * Looks up the script first; if no mapping exists, it adds the template to the repository
		 * under userID and looks it up again. Returns null if the second lookup still finds
		 * nothing or the import throws. The id must parse as a long: the first lookup runs outside
		 * the try, so its NumberFormatException reaches the caller.
		 */
		public Long getRemoteActionDetails(String id,Long userID) {
			 Long scriptID = getRemoteActionScriptID(id);
			try {
				if(scriptID == null) {
					ArrayList<Long> templateList = new ArrayList<>();
					templateList.add(Long.parseLong(id));
				    ScriptRepositoryService scriptRepositoryService=new ScriptRepositoryService();
				    scriptRepositoryService.addMultipleScriptsToRepository(templateList, userID);
				    scriptID = getRemoteActionScriptID(id);
				}
				}catch(Exception e){
				 LOGGER.log(Level.SEVERE, "Exception while getting remote Action id", e);

			 }
			return scriptID;
		 }

		/**
		 * Selects SCRIPT_ID from ScriptRepoToTemplateRel where SCRIPT_TEMPLATE_ID equals id, and
		 * returns null on no match or on a DataAccessException.
		 */
		private Long getRemoteActionScriptID(String id) {
			
			try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ScriptRepoToTemplateRel"));
			Criteria criteria = new Criteria(new Column("ScriptRepoToTemplateRel", "SCRIPT_TEMPLATE_ID"),
					Long.parseLong(id), QueryConstants.EQUAL);
			query.addSelectColumn(Column.getColumn("ScriptRepoToTemplateRel", "SCRIPT_ID"));
			query.setCriteria(criteria);

			DataObject dataObject = SyMUtil.getPersistence().get(query);
			if (dataObject == null || dataObject.isEmpty()) {
				return null;
		    }
			Row row = dataObject.getRow("ScriptRepoToTemplateRel");
			return row.getLong("SCRIPT_ID");
			} catch (DataAccessException e) {
				 LOGGER.log(Level.SEVERE, "Exception while getting script list", e);
			}
			return null;				

}
	}
