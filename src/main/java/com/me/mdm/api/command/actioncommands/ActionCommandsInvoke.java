/*
 * Maps an action command name to the object that carries it out. Callers get a handler from the
 * static factory and then pass the request map to its invoke method.
 */
package com.me.mdm.api.command.actioncommands;

import com.me.mdm.api.error.APIHTTPException;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ActionCommandsInvoke {

	/**
	 * Receives the command request as a raw, untyped map of field names to values.
	 */
	public abstract void invoke(HashMap commandDetailsMap);
	
	/**
	 * Each call builds a new handler, and matching is exact and case-sensitive, which is why both
	 * spellings such as restart and RestartDevice are listed. A null name makes the switch throw
	 * NullPointerException, and an unknown name is logged and throws APIHTTPException COM0004.
	 */
	public static ActionCommandsInvoke getInstance(String commandName){
             switch(commandName){
                 case "restart":
                 case "shutdown":
                 case "RestartDevice":
                 case "ShutDownDevice":
                     return new ScheduledActionCommandInvoke();
                 case "enable_lost_mode":
                 case "disable_lost_mode":
                     return new LostModeActionCommandInvoke();
                 case "clear_app_data":
                     return new ClearAppDataCommanInvoke();
                 default:
                     Logger.getLogger("MDMApiLogger").log(Level.SEVERE, "Error No Command Instance is found!!!");
                     throw new APIHTTPException("COM0004");
             }
	}
}
