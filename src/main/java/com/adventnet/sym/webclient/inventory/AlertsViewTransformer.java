/*
 * Subclass of the framework's alerts view transformer; header and cell rendering are handed
 * unchanged to the parent, so it behaves exactly like its superclass.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.web.TransformerContext;

import java.util.logging.Logger;

public class AlertsViewTransformer extends com.me.devicemanagement.framework.webclient.audit.AlertsViewTransformer{

	static String className = AlertsViewTransformer.class.getName();
    static Logger out = Logger.getLogger(className);
    
	@Override
	public void renderHeader(TransformerContext ctx) {
		super.renderHeader(ctx);	}

	@Override
	public void renderCell(TransformerContext ctx) {
		super.renderCell(ctx);
	}

}
