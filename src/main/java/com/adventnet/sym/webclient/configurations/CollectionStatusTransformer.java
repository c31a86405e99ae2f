/*
 * Localizes configuration-status table cells after the default rendering. Label columns are
 * translated through I18N keys, and a blank status label falls back to the yet-to-apply key. The
 * last-retry column shows the row's translated retry status. Any exception is logged at WARNING,
 * and the cell keeps whatever the parent rendered.
 */
package com.adventnet.sym.webclient.configurations;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CollectionStatusTransformer extends DefaultTransformer
{
	private Logger logger;
	public CollectionStatusTransformer() {
		this.logger = Logger.getLogger(CollectionStatusTransformer.class.getName());
	}

	public void renderCell(final TransformerContext tableContext) {
		this.logger.log(Level.INFO, "Entering CollectionStatusTransformer...");
		try {
			super.renderCell(tableContext);
			String displayValue = null;
			final HashMap columnProperties = tableContext.getRenderedAttributes();
			Object data = tableContext.getPropertyValue();
			final String columnalais = tableContext.getPropertyName();
			this.logger.log(Level.INFO, "Columnalais : " + columnalais);
			// If the label is null, the cell keeps the parent's value.
			if (columnalais.equals("ConfigurationParams.LABEL")) {
				data = (String)data;
				displayValue = "--";
				if (data != null) {
					displayValue = I18N.getMsg((String)data, new Object[0]);
					columnProperties.put("VALUE", displayValue);
				}
			}
			else if (columnalais.equals("ConfigStatusDefn.LABEL")) {
				data = (String)data;
				// A null or empty status key becomes the yet-to-apply key, so this cell always
				// gets a translated value.
				if (data == null || ((String)data).equals("")) {
					data = "dc.db.config.status.yet_to_apply";
				}
				displayValue = I18N.getMsg((String)data, new Object[0]);
				columnProperties.put("VALUE", displayValue);
			}
            else if (columnalais.equals("AppliedConfigHistory.REMARKS")) {
                this.logger.log(Level.INFO, "remarks AppliedConfigHistory.REMARKS:");
            }
			else if (columnalais.equals("AppliedConfigHistory.LAST_RETRY_ATTEMPT")
					&& data != null) {
				final String retryStatus = (String) tableContext.getAssociatedPropertyValue("AppliedConfigHistory.RETRY_STATUS");
				columnProperties.put("VALUE", I18N.getMsg(retryStatus, new Object[0]));
			}
		}
		catch (final Exception e) {
			this.logger.log(Level.WARNING, "Exception in renderCell of CollectionStatusTransformer : ", e);
		}
	}
}
