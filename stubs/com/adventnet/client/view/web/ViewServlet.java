// Stand-in for the maker's view framework: answers a view's rows as JSON. The view's name is the
// path after the servlet's mapping /view/*, or NAME of a /NAME.cc request, or the viewName
// parameter; its definition is views/<viewName>.properties, or the saved report's of that name;
// its controller adds criteria and its transformers render the cells.
package com.adventnet.client.view.web;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ViewServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(ViewServlet.class.getName());

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String viewName = viewName(request);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        try {
            ViewContext viewCtx = ViewContext.getViewContext(viewName, request);
            if (viewCtx == null) {
                sendError(response, HttpServletResponse.SC_NOT_FOUND, "No such view: " + viewName);
                return;
            }
            viewCtx.setRenderType(ViewContext.RENDER_SCREEN);
            ViewController controller = viewCtx.getModel().getController();
            controller.processPreRendering(viewCtx, request, response, request.getRequestURI());
            if (response.isCommitted()) {
                return;
            }
            JSONObject model = controller.getModelAsJSON(viewCtx);
            response.getWriter().write(model.toString());
        } catch (Exception e) {
            if (isUnauthorised(e)) {
                sendError(response, HttpServletResponse.SC_FORBIDDEN, "UNAUTHORISED");
                return;
            }
            LOGGER.log(Level.SEVERE, "View " + viewName + " failed", e);
            sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
        }
    }

    /** The path after the mapping (/view/NAME), else the page of an extension mapping (/NAME.cc), else the viewName parameter. */
    static String viewName(HttpServletRequest request) {
        String pathInfo = request.getPathInfo();
        if (pathInfo != null && pathInfo.length() > 1) {
            return pathInfo.substring(1);
        }
        String servletPath = request.getServletPath();
        if (servletPath != null && servletPath.endsWith(".cc")) {
            return servletPath.substring(servletPath.lastIndexOf('/') + 1, servletPath.length() - 3);
        }
        return request.getParameter("viewName");
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }

    private static boolean isUnauthorised(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof com.adventnet.iam.security.IAMSecurityException) {
                return true;
            }
        }
        return false;
    }

    private static void sendError(HttpServletResponse response, int status, String message) throws IOException {
        if (response.isCommitted()) {
            return;
        }
        response.setStatus(status);
        response.getWriter().write(new JSONObject().put("error", message).toString());
    }
}
