package com.me.devicemanagement.framework.webclient.authentication;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Renders the console's user list: each cell its value, an empty one as "--"; the products' user list
 * transformers add their own columns (such as the last sign-in) on top.
 */
public class EmberUserAdministrationColumnTransformer extends DefaultTransformer {

    private static final Logger LOGGER = Logger.getLogger(EmberUserAdministrationColumnTransformer.class.getName());

    @Override
    public void renderHeader(TransformerContext tableContext) {
        super.renderHeader(tableContext);
    }

    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            Object data = tableContext.getPropertyValue();
            tableContext.getRenderedAttributes().put("VALUE", data == null || data.toString().trim().isEmpty() ? "--" : data);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to render the user list column " + tableContext.getPropertyName(), ex);
        }
    }
}
