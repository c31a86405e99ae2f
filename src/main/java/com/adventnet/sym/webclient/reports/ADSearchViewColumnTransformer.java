/*
 * Renders each table cell through the default transformer, and if that rendering throws, logs the
 * failure and shows "--" as the cell value instead of letting the exception escape.
 */
package com.adventnet.sym.webclient.reports;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSearchViewColumnTransformer extends DefaultTransformer
{
	
	static String className = ADSearchViewColumnTransformer.class.getName();
	static Logger out = Logger.getLogger(className);
	
    public void renderCell(TransformerContext tableContext) {
        try {
        	super.renderCell(tableContext);
        }
        catch (Exception ex) {
        	out.log(Level.WARNING, "Exception occured while rendering name column in AD reports search view ",ex);
			// Only the VALUE entry is overwritten; any other attributes the parent set before
			// failing stay in the map.
			HashMap columnProperties = tableContext.getRenderedAttributes();
			columnProperties.put("VALUE", "--");
		}
        out.log(Level.FINE, "Finished executing ADSearchViewColumnTransformer.renderCell()");
    }
}
