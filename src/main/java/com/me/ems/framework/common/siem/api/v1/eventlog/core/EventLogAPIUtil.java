/*
 * Serves one audit-log API request through a table view. getEventLog loads the view's parameters
 * into the view context, switches its render type, applies paging from the request with
 * setPagination, and then fetches the rows as JSON. formateJsonByParam hands the rows to
 * ActionLogAPIDataProvider for reshaping, and constructResponseJson fills the response model,
 * adding paging metadata only when a page was requested. Any failure is turned into error fields
 * on the same model rather than thrown to the caller.
 */
package com.me.ems.framework.common.siem.api.v1.eventlog.core;

import com.adventnet.client.components.table.CSRSqlTableController;
import com.adventnet.client.components.table.TableViewState;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.WebViewAPI;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.siem.api.v1.eventlog.model.ActionLogAPIModel;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class EventLogAPIUtil {
    private static final Logger LOGGER = Logger.getLogger(EventLogAPIUtil.class.getName());

    public static ActionLogAPIModel getEventLog(ViewContext vc, HttpServletRequest request) {

        ActionLogAPIModel eventLogModel = new ActionLogAPIModel();
        try {
            String params = WebViewAPI.getParamsForView(vc.getModel().getViewConfiguration(), request);
            // The view parameters go into the "_D_RP" state entry, and the context is put on the
            // request as "VIEW_CTX". This must happen before the table is fetched.
            vc.setStateOrURLStateParam("_D_RP", params, true);
            request.setAttribute("VIEW_CTX", vc);
            vc.setRenderType(8);
            TableViewState tableViewState = (TableViewState) vc.getViewState();
            // Paging must be applied to the view state before getModelAsJSON runs so that the
            // fetch uses the chosen start index and page length.
            setPagination(tableViewState, request, vc);
            LOGGER.info("Pagination and RenderType updated in ViewContext");
            JSONObject result = new CSRSqlTableController().getModelAsJSON(vc);
            List<HashMap<String, Object>> eventLogsList = formateJsonByParam(result, request, vc);
            constructResponseJson(eventLogsList, eventLogModel, request, vc);
            return eventLogModel;
        } catch (APIException apiException) {
            // Validation errors from setPagination carry their own message and code. The status
            // field gets the string form of NO_CONTENT rather than a number.
            setErrorDetails(eventLogModel, apiException.getErrorMsg(), apiException.getErrorCode(), request.getRequestURI(), String.valueOf(Response.Status.NO_CONTENT));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occured in eventlog api {0}", e);
            setErrorDetails(eventLogModel, "Error Occured while getting event log", "GENERIC0005", request.getRequestURI(), String.valueOf(Response.Status.INTERNAL_SERVER_ERROR));
        }
        return eventLogModel;
    }

    public static void setPagination(TableViewState tableViewState, HttpServletRequest request, ViewContext viewCtx) throws APIException {
        // 5000 is both the default page length when pageLimit is absent and the upper bound of the
        // allowed range.
        int maximumLength = 5000;
        if (request.getParameter("page") != null) {
            int pageNumber = Integer.parseInt(request.getParameter("page"));
            // An empty pageLimit is rejected separately, because Integer.parseInt would otherwise
            // fail on it with a generic exception.
            if (request.getParameter("pageLimit") != null && request.getParameter("pageLimit").equals("")) {
                LOGGER.severe("Pagelength should not be empty");
                throw new APIException("IAM0003", "PageLimit should not be empty");
            }
            int pageLength = request.getParameter("pageLimit") == null ? maximumLength : Integer.parseInt(request.getParameter("pageLimit"));
            if (pageLength < 100 || pageLength > 5000) {
                LOGGER.severe("Pagelength is between greater than or equals 100 or less than equals 5000");
                throw new APIException("IAM0023", "PageLimit should be between 100 and 5000");
            }
            // The start index is 1-based. For example, page 3 with pageLimit 100 gives (3 - 1) *
            // 100 + 1 = 201.
            int index = (pageNumber - 1) * pageLength + 1;
            tableViewState.setFromIndex(index);
            // The view state receives one less than the requested limit, for example 99 for a
            // pageLimit of 100.
            tableViewState.setPageLength(pageLength - 1);
        } else if (viewCtx.getRequest().getAttribute("eventLogId") != null) {
            tableViewState.setPageLength(maximumLength - 1);
        }
    }

    public static List<HashMap<String, Object>> formateJsonByParam(JSONObject jsonObject, HttpServletRequest request, ViewContext vc) throws Exception {
        LOGGER.info("JSON format as response");
        return ActionLogAPIDataProvider.convertintoJsonform(jsonObject, request, vc);
    }

    public static void constructResponseJson(List<HashMap<String, Object>> eventlogs, ActionLogAPIModel eventLogModel, HttpServletRequest request, ViewContext vc) {
        LOGGER.info("Constructing responsejson for eventlog");
        // The page length is worked out again with the same 5000 default as setPagination, so the
        // metadata matches the paging that was applied.
        int pageLength = request.getParameter("pageLimit") == null ? 5000 : Integer.parseInt(request.getParameter("pageLimit"));
        eventLogModel.setMessageResponse(eventlogs);
        if (request.getParameter("page") != null) {
            eventLogModel.setMetadata(ActionLogAPIMetaDataProvider.generateMetaData(request, vc, pageLength));
        }
        eventLogModel.setStatus("success");
        eventLogModel.setMessageversion("v1");
        eventLogModel.setMessagetype("auditLogs");
    }

    /**
     * Clears the rows and metadata so an error response never carries partial data alongside the
     * error fields.
     */
    public static void setErrorDetails(ActionLogAPIModel eventLogModel, String errorMessage, String errorCode, String uri, String httpStatus) {
        eventLogModel.setMessageResponse(null);
        eventLogModel.setMetadata(null);
        eventLogModel.setErrormsg(errorMessage);
        eventLogModel.setUrl(uri);
        eventLogModel.setErrorcode(errorCode);
        eventLogModel.setStatus(httpStatus);
    }
}
