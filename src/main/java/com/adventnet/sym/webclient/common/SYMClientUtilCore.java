package com.adventnet.sym.webclient.common;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The product's base of SYMClientUtil: the framework's web-client helpers with the product's own
 * renderers and formats added.
 */
public class SYMClientUtilCore extends com.me.devicemanagement.framework.webclient.common.SYMClientUtil {

    protected static Logger out = Logger.getLogger("SYMClientUtil");

    /** Renders a computer name cell: the value itself, with the payload (the computer's link) and its resource id. */
    public static void renderResourceActionEmber(TransformerContext tableContext, HashMap columnProperties, Object data, String resourceID, JSONObject payload) {
        JSONObject cellPayload = payload != null ? payload : new JSONObject();
        cellPayload.put("resourceID", resourceID);
        columnProperties.put("VALUE", data == null ? "--" : data);
        columnProperties.put("PAYLOAD", cellPayload);
    }

    /** Renders a remarks cell: the remarks in the user's language, marked as an error when isErr. */
    public static void renderRemarksWithKB(TransformerContext tableContext, HashMap columnProperties, Object data, boolean isErr) {
        String remarks = data == null ? "" : String.valueOf(data);
        String value;
        try {
            value = I18NUtil.transformRemarks(remarks, null);
        } catch (Exception ex) {
            value = remarks;
        }
        JSONObject payload = new JSONObject();
        payload.put("isErr", isErr);
        columnProperties.put("VALUE", value);
        columnProperties.put("PAYLOAD", payload);
    }

    /**
     * Renders a remarks cell of the console's tables: the remarks (a message key, or text) with
     * their arguments ("@@@" separated) in the user's language; the payload says whether the
     * remarks are an error (isErr) and whether the error is to be shown as one (showErr).
     */
    public static void emberRenderRemarksWithKB(TransformerContext tableContext, HashMap columnProperties, Object data, String remarksArgs, boolean isErr, boolean showErr) {
        String remarks = data == null ? "" : String.valueOf(data);
        String value;
        try {
            value = I18NUtil.transformRemarks(remarks, remarksArgs);
        } catch (Exception ex) {
            value = remarks;
        }
        JSONObject payload = new JSONObject();
        payload.put("isErr", isErr);
        payload.put("showErr", showErr);
        columnProperties.put("VALUE", value);
        columnProperties.put("PAYLOAD", payload);
    }

    /** Date and time of the instant, as the views show it (MM/dd/yyyy HH:mm:ss). */
    public static String getTimeString(long time) {
        return DateTimeUtil.longdateToString(time, "MM/dd/yyyy HH:mm:ss");
    }

    /** Date and time of the instant for an exported file (MM/dd/yyyy HH:mm). */
    public static String getExportTimeString(long dateValue) {
        return DateTimeUtil.longdateToString(dateValue, "MM/dd/yyyy HH:mm");
    }

    /** The signed-in user's name from the request; null when there is none. */
    public static String getCurrentlyLoggedInUserName(HttpServletRequest request) {
        return request.getUserPrincipal() != null ? request.getUserPrincipal().getName() : request.getRemoteUser();
    }

    /**
     * A sort on the query's select column whose alias or name is sortColumnName, ascending unless
     * isAscending is "false"; null when the query has no such column.
     */
    public static SortColumn getSortColumn(SelectQuery query, String sortColumnName, String isAscending) {
        if (query == null || sortColumnName == null) {
            return null;
        }
        for (Object selectColumn : query.getSelectColumns()) {
            Column column = (Column) selectColumn;
            if (sortColumnName.equalsIgnoreCase(column.getColumnAlias()) || sortColumnName.equalsIgnoreCase(column.getColumnName())) {
                return new SortColumn(column, !"false".equalsIgnoreCase(isAscending));
            }
        }
        return null;
    }

    /**
     * Writes the list as XML to the response: one element under the root for each Properties or Map
     * in the list, its entries as attributes.
     */
    public static void createXMLObject(String rootName, ArrayList list, HttpServletResponse response) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        xml.append('<').append(rootName).append('>');
        String itemName = rootName.endsWith("s") ? rootName.substring(0, rootName.length() - 1) : "item";
        if (list != null) {
            for (Object item : list) {
                xml.append('<').append(itemName);
                if (item instanceof Map) {
                    for (Object entry : ((Map) item).entrySet()) {
                        Map.Entry e = (Map.Entry) entry;
                        xml.append(' ').append(e.getKey()).append("=\"").append(escape(String.valueOf(e.getValue()))).append('"');
                    }
                }
                xml.append("/>");
            }
        }
        xml.append("</").append(rootName).append('>');
        response.setContentType("text/xml;charset=UTF-8");
        PrintWriter writer = response.getWriter();
        writer.write(xml.toString());
        writer.flush();
    }

    /**
     * Checks that the server's web ports take connections on this machine: -1 when both do,
     * otherwise the first port that does not.
     */
    public static int getFirewallAndDCOMSettings(int portNo, int httpsPortNo) throws SyMException {
        for (int port : new int[]{portNo, httpsPortNo}) {
            if (port <= 0) {
                continue;
            }
            try (java.net.Socket socket = new java.net.Socket()) {
                socket.connect(new java.net.InetSocketAddress("127.0.0.1", port), 2000);
            } catch (Exception ex) {
                return port;
            }
        }
        return -1;
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
