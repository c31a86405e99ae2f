/*
 * Checked exception that wraps a cause thrown during inventory population.
 */
package com.adventnet.sym.server.inventory;

public class InventoryDataPopulationException extends Exception {

	public InventoryDataPopulationException(Throwable ex) {
		super(ex);
	}
}
