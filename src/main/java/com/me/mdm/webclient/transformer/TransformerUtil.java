package com.me.mdm.webclient.transformer;

import com.adventnet.client.view.web.ViewContext;

import java.util.Map;

/**
 * What the view controllers work out once for a whole page and hand to the column transformers: a map kept on the
 * request as the attribute TRANSFORMER_PRE_DATA (set in the controller's post model fetch).
 */
public class TransformerUtil {

    public static final String TRANSFORMER_PRE_DATA = "TRANSFORMER_PRE_DATA";

    /** The value of the key in the view's TRANSFORMER_PRE_DATA map; null when there is no map or no such key. */
    public static Object getPreValuesForTransformer(ViewContext viewContext, String key) {
        Object preData = viewContext.getRequest().getAttribute(TRANSFORMER_PRE_DATA);
        return preData instanceof Map ? ((Map) preData).get(key) : null;
    }
}
