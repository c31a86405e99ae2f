/*
 * Runs the default cell rendering and then logs the column's property name at FINE level, leaving
 * the output unchanged. Exceptions print a stack trace and are not propagated.
 */
package com.me.galderel.webclient.integration.sdp;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HiddenUserColumnTransformer extends DefaultTransformer {

	private static Logger logger = Logger.getLogger("SDPIntegrationLog"); //NO I18N

	@Override
	public void renderCell(TransformerContext tableContext) {
		logger.log(Level.FINE, "Entering HiddenUserColumnTransformer...");
		try {
			super.renderCell(tableContext);
			String columnalais = tableContext.getPropertyName(); //NO I18N
			logger.log(Level.FINE, "Columnalais : " + columnalais); //NO I18N
			tableContext.getRequest();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
