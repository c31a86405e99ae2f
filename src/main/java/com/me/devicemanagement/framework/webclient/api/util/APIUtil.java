package com.me.devicemanagement.framework.webclient.api.util;

import com.adventnet.ds.query.DataSet;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one call of the legacy REST API: the class its mapping names answers it, through the named method (taking
 * the APIRequest), or, for a list without a method, as an ApiViewController over the mapped view. The handler of a
 * call reports a failure through setErrorCode and setErrorMessage, kept for the thread that runs the call.
 */
public class APIUtil {

    private static final Logger LOGGER = Logger.getLogger("DCAPILogger");
    private static final APIUtil INSTANCE = new APIUtil();
    private static final ThreadLocal<String> ERROR_CODE = new ThreadLocal<>();
    private static final ThreadLocal<String> ERROR_MESSAGE = new ThreadLocal<>();
    private static final ThreadLocal<Object> OUTPUT = new ThreadLocal<>();

    public static APIUtil getInstance() {
        return INSTANCE;
    }

    /** Runs the handler that the request's mapping names; its answer is then the output. */
    public void handleMethodInvocation(APIRequest apiRequest) throws Exception {
        ERROR_CODE.remove();
        ERROR_MESSAGE.remove();
        OUTPUT.remove();
        RequestMapper.Entity.Request request = apiRequest.getRequest();
        if (request == null || request.getClassName() == null) {
            throw new IllegalArgumentException("The API request is not mapped to a handler");
        }
        Object handler = Class.forName(request.getClassName()).getDeclaredConstructor().newInstance();
        try {
            if (request.getMethodName() != null && !request.getMethodName().isEmpty()) {
                Method method = handler.getClass().getMethod(request.getMethodName(), APIRequest.class);
                OUTPUT.set(method.invoke(handler, apiRequest));
            } else if (request.getViewConfiguration() != null && handler instanceof ApiViewController) {
                OUTPUT.set(((ApiViewController) handler).getViewData(apiRequest));
            } else {
                throw new IllegalArgumentException("The API request " + request.getUri() + " names neither a method nor a view");
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        if (ERROR_CODE.get() != null) {
            LOGGER.log(Level.WARNING, "API request {0} failed: {1} {2}", new Object[]{request.getUri(), ERROR_CODE.get(), ERROR_MESSAGE.get()});
        }
    }

    /** The answer of the last call handled on this thread. */
    public Object getOutput() {
        return OUTPUT.get();
    }

    public void setErrorCode(String errorCode) {
        ERROR_CODE.set(errorCode);
    }

    public void setErrorMessage(String errorMessage) {
        ERROR_MESSAGE.set(errorMessage);
    }

    /** The answer of a failed call: its error code and description; the code is also kept as the call's error. */
    public JSONObject getErrorObject(String errorCode, String errorMessage) {
        setErrorCode(errorCode);
        setErrorMessage(errorMessage);
        JSONObject error = new JSONObject();
        error.put("error_code", errorCode);
        error.put("error_description", errorMessage);
        return error;
    }

    /**
     * One JSON object a row of the data set, keyed by each column's name in lower case (the part after the table's
     * alias); a null value is "--", as the API's callers read an empty value. The data set is read to its end.
     */
    public JSONArray constructJSONFromDS(DataSet dataSet) throws Exception {
        JSONArray rows = new JSONArray();
        if (dataSet == null) {
            return rows;
        }
        int columnCount = dataSet.getColumnCount();
        while (dataSet.next()) {
            JSONObject row = new JSONObject();
            for (int i = 1; i <= columnCount; i++) {
                String name = dataSet.getColumnName(i);
                name = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
                if (!row.has(name)) {
                    Object value = dataSet.getValue(i);
                    row.put(name, value == null ? "--" : value);
                }
            }
            rows.put(row);
        }
        return rows;
    }

    /**
     * The page of the rows that the request asks for: its "page" parameter (from 1, default 1) of its page limit
     * rows; all rows without a limit.
     */
    public JSONArray setPageLength(APIRequest apiRequest, JSONArray rows) {
        int limit = apiRequest.getPageLimit();
        if (limit <= 0) {
            return rows;
        }
        Object pageParam = apiRequest.getParameterList().get("page");
        int page = pageParam == null ? 1 : Integer.parseInt(pageParam.toString().trim());
        JSONArray pageRows = new JSONArray();
        for (int i = (Math.max(page, 1) - 1) * limit; i < rows.length() && pageRows.length() < limit; i++) {
            pageRows.put(rows.get(i));
        }
        return pageRows;
    }

    /** Whether every resource given belongs to the customer, as the product's REST API part decides. */
    public boolean isResourcesManagedByCustomer(String customerID, List resourceIDs) throws Exception {
        return ApiFactoryProvider.getIntegrationDMAPI().isResourcesManagedByCustomer(customerID, resourceIDs);
    }

    /** Whether the login manages every resource given, as the product's REST API part decides. */
    public boolean isResourcesManagedByTech(Long loginID, List resourceIDs) {
        return ApiFactoryProvider.getIntegrationDMAPI().isResourcesManagedByTech(loginID, resourceIDs);
    }
}
