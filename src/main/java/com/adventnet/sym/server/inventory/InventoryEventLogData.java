/*
 * Declares no methods; holds only a static InventoryLog logger and a source name.
 */
package com.adventnet.sym.server.inventory;

import java.util.logging.Logger;

public class InventoryEventLogData {
        
	private final static String SOURCE_CLASS = "InvUserData";
	private static Logger logger = Logger.getLogger("InventoryLog");    
}
