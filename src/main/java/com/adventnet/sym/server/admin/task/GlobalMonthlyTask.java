package com.adventnet.sym.server.admin.task;

/**
 * This class is used to perform the tasks one time in a month.
 */

public interface  GlobalMonthlyTask{	
	/**
	 * Takes no arguments, so implementations must find any state they need themselves.
	 */
	void executeTask();
}
