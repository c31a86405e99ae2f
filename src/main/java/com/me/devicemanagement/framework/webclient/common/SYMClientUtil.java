package com.me.devicemanagement.framework.webclient.common;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The web console's helpers: the user a request is made by (the credential the sign-in set for the request's
 * thread), reading a request's body, and names of users and computers.
 */
public class SYMClientUtil {

    protected static Logger out = Logger.getLogger(SYMClientUtil.class.getName());

    private static SYMClientUtil symClientUtil = null;

    public static synchronized SYMClientUtil getInstance() {
        if (symClientUtil == null) {
            symClientUtil = new SYMClientUtil();
        }
        return symClientUtil;
    }

    private static AuthUtilAccessAPI authUtil() {
        return ApiFactoryProvider.getAuthUtilAccessAPI();
    }

    /** The login id of the user the request is made by; null when no one is signed in. */
    public static Long getLoginId(HttpServletRequest request) {
        return authUtil() == null ? null : authUtil().getLoginID();
    }

    public static Long getCurrentlyLoggedInUserID(HttpServletRequest request) {
        return authUtil() == null ? null : authUtil().getUserID();
    }

    public static boolean isUserInAdminRole(HttpServletRequest request) {
        Long loginID = getLoginId(request);
        return loginID != null && DMUserHandler.isUserInAdminRole(loginID);
    }

    public static boolean isUserInRole(HttpServletRequest request, String roleName) {
        Long loginID = getLoginId(request);
        return loginID != null && DMUserHandler.isUserInRole(loginID, roleName);
    }

    public static String getUserNameforUserID(Long userID) {
        return userID == null ? null : DMUserHandler.getUserNameFromUserID(userID);
    }

    /** The computer's name (Resource.NAME); null when there is no such resource. */
    public static String getNameOfResource(Long resourceID) {
        try {
            DataObject dobj = SyMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            return dobj == null || dobj.isEmpty() ? null : (String) dobj.getFirstValue("Resource", "NAME");
        } catch (Exception ex) {
            out.log(Level.WARNING, "Unable to read the name of resource " + resourceID, ex);
            return null;
        }
    }

    /** A value of the view's state: kept in its state, else given in the view's URL (the request's parameter). */
    public static Object getStateValue(ViewContext viewContext, String name) {
        return viewContext.getStateOrURLStateParameter(name);
    }

    /**
     * A reader of the request's body in the request's character encoding (UTF-8 when it names none). The reader
     * given is only what the caller held before, and is not read.
     */
    public Reader getProperEncodedReader(HttpServletRequest request, Reader reader) throws IOException {
        String encoding = request.getCharacterEncoding();
        return new BufferedReader(new InputStreamReader(request.getInputStream(), encoding == null ? "UTF-8" : encoding));
    }

    /** The value of the parameter in the session, else in the request. */
    public static Object getValueFromSessionOrRequest(HttpServletRequest request, String name) {
        Object value = request.getSession(false) == null ? null : request.getSession(false).getAttribute(name);
        return value != null ? value : request.getParameter(name);
    }

    /**
     * Renders a remarks cell of the console's tables: the remarks (a message key, or text) with their arguments
     * ("@@@" separated) in the user's language; the payload says whether the remarks are an error (isErr) and
     * whether the error is to be shown as one (showErr). Empty remarks keep the value the transformer already rendered.
     */
    public static void emberRenderRemarksWithKB(com.adventnet.client.components.web.TransformerContext tableContext, java.util.HashMap columnProperties,
            Object data, String remarksArgs, boolean isErr, boolean showErr) {
        String remarks = data == null ? "" : String.valueOf(data);
        org.json.JSONObject payload = new org.json.JSONObject();
        payload.put("isErr", isErr);
        payload.put("showErr", showErr);
        columnProperties.put("PAYLOAD", payload);
        if (remarks.isEmpty() && columnProperties.containsKey("VALUE")) {
            return;
        }
        String value;
        try {
            value = com.me.devicemanagement.framework.server.util.I18NUtil.transformRemarks(remarks, remarksArgs);
        } catch (Exception ex) {
            value = remarks;
        }
        columnProperties.put("VALUE", value);
    }
}
