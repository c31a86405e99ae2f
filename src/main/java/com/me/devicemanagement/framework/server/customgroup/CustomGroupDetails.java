package com.me.devicemanagement.framework.server.customgroup;

/**
 * Framework name for the description of a custom group to be created. It carries the same
 * fields as {@link com.adventnet.sym.server.admin.CustomGroupDetails} and can be handed to
 * anything that takes that type (for example CustomGroupingHandler.addGroup).
 */
public class CustomGroupDetails extends com.adventnet.sym.server.admin.CustomGroupDetails {
}
