/*
 * Builds the paging metadata for an audit-log API response. generateMetaData asks the view's table
 * controller for the total row count, derives the page count with calculateTotalPage, and rebuilds
 * the request's query string with the page number moved forward to form the "next" link. It reads
 * the "page" request parameter as an integer, so it is only reached when that parameter is
 * present.
 */
package com.me.ems.framework.common.siem.api.v1.eventlog.core;

import com.adventnet.client.components.table.web.TableViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewController;
import com.me.ems.framework.common.siem.api.v1.eventlog.model.EventMetaDataAPIModel;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ActionLogAPIMetaDataProvider {
    private static final Logger LOGGER = Logger.getLogger(ActionLogAPIDataProvider.class.getName());

    public static EventMetaDataAPIModel generateMetaData(HttpServletRequest request, ViewContext vc, int pageLength) {
        LOGGER.info("generating metadata for eventlogapi");
        long eventLogcount = 0;
        // The controller is cast to TableViewController below, so the view's model must use a
        // table controller.
        ViewController viewCont = vc.getModel().getController();
        try {
            // If the count fails, the failure is propagated rather than reporting a total of 0.
            eventLogcount = ((TableViewController)viewCont).getCount(vc);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while fetching count for the view", e);
            throw new IllegalStateException("Unable to fetch count for the view", e);
        }
        int totalPages = calculateTotalPage(eventLogcount, pageLength);
        JSONObject nextLink = new JSONObject();
        nextLink.put("next", constructUrlForNextPage(request, totalPages));
        // Initialize EventMetaDataAPIModel
        EventMetaDataAPIModel metaDataModel = new EventMetaDataAPIModel();
        // The page number is taken again from the request rather than passed in; a non-numeric
        // value throws NumberFormatException here.
        metaDataModel.setPage(Integer.parseInt(request.getParameter("page")));
        metaDataModel.setPageLimit(pageLength);
        metaDataModel.setTotal(eventLogcount);
        metaDataModel.setTotalPages(totalPages);
        Map map = new HashMap();
        // The "next" link is stored in a plain map under the key "next" and becomes the links
        // section of the metadata.
        map.put("next", constructUrlForNextPage(request, totalPages));
        metaDataModel.setLinks(map);
        return metaDataModel;
    }

    private static String constructUrlForNextPage(HttpServletRequest request, int totalPages) {
        LOGGER.info("generating link for next page uri");
        // Each parameter is appended with a leading "&", including the first one after the "?".
        String url = "/emsapi/server/auditLogs?";
        Enumeration<String> parameterNames = request.getParameterNames();
        while (parameterNames.hasMoreElements()){
            String paramName = parameterNames.nextElement();
            String[] paramValues = request.getParameterValues(paramName);
            // A parameter with several values is appended once per value, so repeated parameters
            // stay repeated.
            for (String paramValue : paramValues) {
                // Only the page parameter is rewritten. Every other parameter value is copied
                // through, URL-encoded again.
                if(paramName.equals("page")){
                    Integer nextPageNumber = null;
                    // For example, with page=2 and 3 total pages the link gets page=3; with page=3
                    // the condition fails, nextPageNumber stays null, and the appended value is
                    // the text null.
                    if(totalPages >= (Integer.parseInt(request.getParameter("page"))+1)){
                        nextPageNumber = (Integer.parseInt(request.getParameter("page"))+1);
                    }
                    url = url + "&page=" + nextPageNumber;
                } else{
                    url = url + "&"+ paramName + "=" + URLEncoder.encode(paramValue, StandardCharsets.UTF_8);
                }
            }
        }
        return  url;
    }

    /**
     * Rounds the division up. For example, 250 rows at 100 per page give 2 with remainder 50, so 3
     * pages; 200 rows give exactly 2; 0 rows give 0. A pageLength of 0 throws ArithmeticException.
     */
    public static int calculateTotalPage(long dataCount, int pageLength) {
        return (int) ((dataCount % pageLength == 0) ? (dataCount / pageLength) : ((dataCount / pageLength) + 1));
    }
}
