/*
 * Picks an inventory-change handler by integer code and keeps the model it works on. An unknown
 * code logs a warning and returns null, so callers must check the result.
 */
package com.me.mdm.server.dynamicvaribleredistribute.distributehandler;

import com.me.mdm.server.dynamicvaribleredistribute.model.InventoryChangeModel;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class InventoryChangeHandler {
	public static final int DYNAMIC_VAR_PHONENUMBER = 1;
	protected static Logger logger = Logger.getLogger("MDMLogger");
	public InventoryChangeModel inventoryChangeModel;
	public static InventoryChangeHandler getInstance(int handlerVal) {
		switch (handlerVal) {
		case DYNAMIC_VAR_PHONENUMBER:
			return new PhoneNumberHandler();
		default:
			logger.log(Level.WARNING, "No Case configured for Inventory Handler");
			return null;
		}
	}
	/**
	 * Subclasses call this first, because later steps such as redistribution read the shared
	 * inventoryChangeModel field it sets.
	 */
	public void proccessOperactions(InventoryChangeModel inventoryChangeVal){
		this.inventoryChangeModel=inventoryChangeVal;
	}
}
