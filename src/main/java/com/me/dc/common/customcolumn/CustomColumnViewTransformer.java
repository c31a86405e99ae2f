/*
 * Turns raw values in the custom column listing table into display text, choosing what to do by
 * the cell's property name. Table names become localized entity names and PII flags are
 * capitalized. The four basic data type names become localized labels with their links removed.
 * Description, default value and display name are HTML-encoded. Any failure is logged and stops
 * further rewriting of that cell.
 */
package com.me.dc.common.customcolumn;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.dc.common.customcolumn.api.v1.service.CustomColumnCoreService;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.text.WordUtils;
import org.json.simple.JSONObject;

/**
 *  CustomColumnViewTransformer could be used for any table custom column view transforms. 
 */

public class CustomColumnViewTransformer extends DefaultTransformer {
	private static Logger logger = Logger
			.getLogger("CustomColumnViewTransformer");

	public void renderCell(TransformerContext tableContext) {

		try {

			super.renderCell(tableContext);

			String columnalais = tableContext.getPropertyName();
			logger.log(Level.FINE, "Columnalais : " + columnalais);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			// Concatenation turns a missing VALUE into the text "null", so the comparisons below
			// never see null.
			String value = columnProperties.get("VALUE") + "";

			if (columnalais.equals("TableDetails.TABLE_NAME")) {
			    
			    String view = "--";
			    JSONObject customColumnDetails = (JSONObject) new CustomColumnCoreService().getCustomColumnDetails();
			    JSONObject baseEntityDetails = (JSONObject)customColumnDetails.get(value);
			    // The entity's displayKey becomes the message key; a table missing from the custom
			    // column details falls back to "--".
			    view = baseEntityDetails!=null?(String) baseEntityDetails.get("displayKey"):view;
				
                String displayViewName = I18N.getMsg(view);

				columnProperties.put("VALUE", displayViewName);

			}

			if (columnalais.equals("ColumnDetailsExtn.IS_PII")) {

				// WordUtils capitalizes only the first letter of each word, so "true" becomes
				// "True".
				columnProperties.put("VALUE", WordUtils.capitalize(value));
			}

			if (columnalais.equals("ColumnDetailsExtn.EXTENDED_DATA_TYPE_NAME")) {
				String invokeStyle = this.actionInvokingStyle;
				// The attribute to clear is "LINK" when no action invoking style is set, otherwise
				// "INVOKE".
				invokeStyle = invokeStyle == null ? "LINK" : "INVOKE";
				if (value.equalsIgnoreCase("CHAR")
						|| value.equalsIgnoreCase("FILE")
						|| value.equalsIgnoreCase("INTEGER")
						|| value.equalsIgnoreCase("BOOLEAN")) {

					columnProperties.put("LINK_ID", null);
					columnProperties.put(invokeStyle, null);
					columnProperties.put("INVOKESTYLE", null);

					// This switch is case-sensitive while the check above is not, so a value like
					// "char" still loses its link but is shown unchanged.
					switch (value) {

					case "CHAR":
						value = I18N.getMsg(
								"dc.customColumn.dataType_CHAR");
						break;

					case "INTEGER":
						value = I18N.getMsg(
								"dc.customColumn.dataType_INT");
						break;
					case "BOOLEAN":
						value = I18N.getMsg(
								"dc.customColumn.dataType_BOOLEAN");
						break;

					case "FILE":
						value = I18N.getMsg(
								"dc.customColumn.dataType_File");
						break;

					}

					columnProperties.put("VALUE", value);

				}
			}
			
			if(columnalais.equals("ColumnDetails.COLUMN_DESC") || 
					columnalais.equals("ColumnDetails.DEFAULT_VALUE") ||
					columnalais.equals("ColumnDetails.DISPLAY_NAME")){
				// These three columns hold free text, so they are HTML-encoded before display.
				columnProperties.put("VALUE", DMIAMEncoder.encodeHTML(value));
			}
		} catch (Exception exception) {

			logger.log(Level.SEVERE,
					"Exception occured while rendering cell value", exception);

		}

	}

}
