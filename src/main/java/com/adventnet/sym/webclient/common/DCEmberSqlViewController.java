/*
 * Extends the framework's Ember SQL view controller so that each JSON model it returns also
 * carries a "meta" object and a "filterConfig" entry, and records a click for the view. Subclasses
 * override setMetaData and getFilterConfig, whose defaults give an empty object and null.
 */
package com.adventnet.sym.webclient.common;

import com.adventnet.client.view.web.ViewContext;
import com.me.dc.vulnerability.core.factory.SMPAPIFactoryProvider;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DCEmberSqlViewController extends com.adventnet.client.components.table.web.DCEmberSqlViewController{

    public static Logger controllerLogger = Logger.getLogger(DCEmberSqlViewController.class.getName());

    private final SMPAPIFactoryProvider smpapiFactoryProvider = new SMPAPIFactoryProvider();

    @Override
    public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
        JSONObject model = super.getModelAsJSON(viewContext);
        JSONObject meta = setMetaData(viewContext);
        model.put("meta", meta);
        model.put("filterConfig", getFilterConfig(viewContext));

        //Update ViewClick
        String viewName=viewContext.getUniqueId();
        // The click is counted on every model fetch, after the model is built. An exception here
        // propagates, and the model is then not returned.
        smpapiFactoryProvider.getVulnerabilityAPI().updateViewClickCount(viewName);
        return model;
    }

    public JSONObject getFilterConfig(ViewContext viewContext) throws JSONException {
        //Overridden by individual views
        return null;
    }

    public JSONObject setMetaData(ViewContext viewContext) throws Exception{
        JSONObject meta = new JSONObject();
        //Add logic to populate page title, chart title, widget title, chart type, apiEndpoint etc. here.
        return meta;
    }


}
