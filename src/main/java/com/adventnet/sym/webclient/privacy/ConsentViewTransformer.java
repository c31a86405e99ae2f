/*
 * Overrides the cell values for consent views after default rendering by replacing the VALUE
 * attribute. The status passes through, and event ids 2301 to 2304 become 1 to 4. The description
 * is localized with the product display name as its argument, and the system user is shown as
 * "--". Any failure is logged, which leaves the default rendering in place.
 */
package com.adventnet.sym.webclient.privacy;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.webclient.common.ProductUrlLoader;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConsentViewTransformer extends DefaultTransformer {
	
	private static Logger logger = Logger.getLogger(ConsentViewTransformer.class.getName());
	private static final int CONSENT_ENABLED = 3;
	private static final int CONSENT_DISABLED = 4;
	@Override
	public void renderCell(TransformerContext tableContext){
		
		logger.log(Level.FINE, "Entering ConsentViewTransformer...");
		try {
			// Default rendering runs first, so the VALUE set below overrides its output.
			super.renderCell(tableContext);
			String columnalais = tableContext.getPropertyName();
			HashMap columnProperties = tableContext.getRenderedAttributes();
			if(columnalais.equals("ConsentStatus.STATUS")) {
					Integer val = (Integer)tableContext.getAssociatedPropertyValue("ConsentStatus.STATUS");
					columnProperties.put("VALUE", val);
			}
			else if(columnalais.equals("EventLog.EVENT_ID"))
			{
				Integer val = (Integer)tableContext.getAssociatedPropertyValue("EventLog.EVENT_ID");
				switch(val)
				{
				case 2301:val=1;break;
				case 2302:val=2;break;
				case 2303:val=3;break;
				case 2304:val=4;break;
				// Any other event id passes through unchanged.
				default: break;
				}
				columnProperties.put("VALUE", val);
			}
			
			else if(columnalais.equals("Consent.CONSENT_DESCRIPTION"))
			{
				String val = (String)tableContext.getAssociatedPropertyValue("Consent.CONSENT_DESCRIPTION");
				// The stored description is a message key; the product display name fills its
				// placeholder.
				String i18n =I18N.getMsg(val, new Object[]{ProductUrlLoader.getInstance().getValue("displayname")});
				columnProperties.put("VALUE", i18n);
			}
			
			else if(columnalais.equals("AaaUser.FIRST_NAME"))
			{
				String val = (String)tableContext.getAssociatedPropertyValue("AaaUser.FIRST_NAME");
				// The system account's name is hidden behind "--".
				if(val.equals("DC-SYSTEM-USER"))
				{
					val="--";
				}
				columnProperties.put("VALUE", val);				
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while rendering Cell for Consent View Transformer ", e);
		}
	}
}
