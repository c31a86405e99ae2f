/*
 * Runs one background operation, chosen by the integer "operationType" property: moving computers
 * to another remote office, or importing IP scopes, customers or remote offices from a CSV reader.
 * Each branch reads its own property keys, so the caller must supply the keys that match the
 * operation type.
 */
package com.adventnet.sym.server.admin.task;

import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.webclient.admin.som.BranchOfficeConf;
import com.adventnet.sym.webclient.admin.som.MoveComputerBean;
import com.me.dc.msp.core.CustomerUtil;
import com.me.devicemanagement.framework.server.csv.UEMSCSVReader;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AsynImportFromCSVTask implements SchedulerExecutionInterface
{
	private static Logger logger =Logger.getLogger(AsynImportFromCSVTask.class.getName());
	
	
	@Override
	public void executeTask(Properties taskProps)
	{
		logger.log(Level.INFO, "**********************Executing AsynImportFromCSVTask **************************");
		int operationType = 0;
		try
		{
			// A missing or non-Integer value throws here; the exception is caught below, so the
			// task only logs a warning and does nothing.
			operationType = (Integer)taskProps.get("operationType");
			if(operationType == 7000)
			{
				Long userID = (Long) taskProps.get("userID");
				List resList = (List) taskProps.get("resList");
				Long targetRemOffID = (Long) taskProps.get("targetRemOffID");
				MoveComputerBean.MovetoOtherRemoteOffice(resList, targetRemOffID, userID);
				// Once the computers are moved, their pending move entries are removed from
				// memory.
				MoveComputerBean.clearAgentMoveTaskFromMemory(resList);
			}
			else if(operationType == 6402)
			{
				Long ipCSVUserID = (Long) taskProps.get("ipCSVUserID");
				UEMSCSVReader ipCsvReader = (UEMSCSVReader) taskProps.get("ipCsvReader");
				String ipCsvUserName = (String) taskProps.get("ipCsvUserName");
				Long ipCsvCustomerId = (Long) taskProps.get("customerId");
				
				BranchOfficeUtil branchConf = new BranchOfficeUtil();
				branchConf.importIPScopeFromCSV(ipCSVUserID, ipCsvReader, ipCsvUserName, ipCsvCustomerId);
			}
			else if(operationType == 6407)
			{
				Long userID = (Long) taskProps.get("userID");
				UEMSCSVReader reader = (UEMSCSVReader) taskProps.get("reader");
				String userName = (String) taskProps.get("userName");
				
				CustomerUtil customerUtil = new CustomerUtil();
				customerUtil.importCustomerFromCSV(userID, reader, userName);
			}
			else
			{
				// Every unlisted operationType, including an unknown one, falls through to the
				// remote office CSV import.
				Long roCSV_userID = (Long) taskProps.get("roCSV_userID");
				UEMSCSVReader roCSV_reader = (UEMSCSVReader) taskProps.get("roCSV_reader");
				String roCSV_userName = (String) taskProps.get("roCSV_userName");
				Long roCSV_customerId = (Long) taskProps.get("customerId");
				
				BranchOfficeConf branchConf = new BranchOfficeConf();
				branchConf.importRemoteOfficesFromCSV(roCSV_userID, roCSV_reader, roCSV_userName, roCSV_customerId);
			}
			// customerId is read from the properties only for logging; it is null for operations
			// that do not set it.
			logger.log(Level.FINEST, "Finished task execution for operationType: "+operationType + "customerId: "+taskProps.get("customerId"));
		}
		catch(Exception e)
		{
			// Exceptions from any branch are logged and not rethrown, so the closing log line
			// always runs.
			logger.log(Level.WARNING, "Exception while executing AsynImportFromCSVTask", e);
		}
		logger.log(Level.INFO, "**********************Finished Executing AsynImportFromCSVTask **************************");
	}

}
