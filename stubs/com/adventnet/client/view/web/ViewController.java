// Stand-in for the maker's view framework: the controller a view names in its definition.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public interface ViewController {

    /** Runs before the view is rendered; answers the URL to render (the one given, by default). */
    String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception;

    /** Fetches the view's rows and sets them as the view model of the context. */
    void updateViewModel(ViewContext viewCtx) throws Exception;

    /** The fetched view model as JSON: "headers" and "rows". */
    JSONObject getModelAsJSON(ViewContext viewCtx) throws Exception;
}
