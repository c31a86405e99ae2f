/*
 * Fills custom-column values for newly added computers and ignores every other SoM event.
 * computersAdded collects the resource ID from each event into one list. It hands that list to
 * CustomColumnUtil for the ManagedComputerCustomFields table, keyed by RESOURCE_ID. Any exception
 * is logged at INFO and not passed back to the event source.
 */
package com.adventnet.sym.server.admin;

import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.customcolumn.CustomColumnUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComputerCustomFieldListenerImpl implements SoMListener{
    private static final Logger logger = Logger.getLogger(ComputerCustomFieldListenerImpl.class.getName());
    public ComputerCustomFieldListenerImpl() {
    }


    /**
     * Handles the whole batch of added computers in a single populate call instead of one call per
     * event.
     */
    public void computersAdded(SoMEvent[] somEventArr) {
        populateCustomColumnValue(somEventArr,"ManagedComputerCustomFields", "RESOURCE_ID");
    }

    @Override
    public void computersDeleted(SoMEvent[] somEvent) {
    }

    @Override
    public void computerDuplicated(SoMEvent[] somEvent) {
    }

    @Override
    public void computersAgentStatusChanged(SoMEvent[] somEvent) {
    }

    @Override
    public void firstComputerAdded(SoMEvent[] somEvent) {
    }

    @Override
    public void allComputersDeleted(SoMEvent[] somEvent) {
    }

    @Override
    public void computerAgentMoved(SoMEvent[] somEvent) {
    }

    @Override
    public void computersManaged(SoMEvent[] somEvent) {
    }

    @Override
    public void computersNotManaged(SoMEvent[] somEvent) {
    }

    @Override
    public void computerRenamed(SoMEvent[] somEvent) {
    }

    @Override
    public void firstMacComputerAdded(SoMEvent[] somEvent) {
    }

    @Override
    public void domainsAdded(SoMEvent[] somEvent) {
    }

    @Override
    public void domainsDeleted(SoMEvent[] somEvent) {
    }

    @Override
    public void domainsUpdated(SoMEvent[] somEvent) {
    }

    @Override
    public void domainsManaged(SoMEvent[] somEvent) {
    }

    @Override
    public void domainsNotManaged(SoMEvent[] somEvent) {
    	
    }


    /**
     * IDs keep the order of the events, and duplicates are passed on unchanged. An empty array
     * sends an empty list to CustomColumnUtil. A null array throws inside the try, so it is only
     * logged.
     */
    private static void populateCustomColumnValue(SoMEvent[] somEventArr, String tableName, String columnName) {
        List<Long> rowsData = new ArrayList<Long>();
        try {
            for( SoMEvent somEvent : somEventArr) {				
				rowsData.add(somEvent.resourceID);
				
            }
            CustomColumnUtil.populateCustomColumnValue(rowsData, tableName, columnName);
        } catch (Exception ex) {
            // The table name is logged so a failure can be traced to the custom-field table it
            // concerns.
            logger.log(Level.INFO, "Exception while populating Custom column data to {0} \nException: {1}", new Object[]{tableName,ex});
        }
    }
}
