/*
 * Turns a named table view into a paged JSON response for a REST controller. fetchJSON fills a
 * synthetic request with page, search and filter parameters, using getfilterJSON to turn
 * ViewAPIFilter entries into a criteria JSON. It then lets the view framework build the table
 * model and passes each row through the column transformers configured for the view. Column keys
 * come from convertToCamel applied to English display names, and setNavigationLinks adds prev/next
 * URLs rebuilt from the caller's query string. Validation problems return an "Error" object early,
 * while exceptions inside fetchJSON are logged and reported as a "failure" status instead of being
 * thrown.
 */
package com.me.uems.viewapi.util;

import com.adventnet.client.components.table.TableViewState;
import com.adventnet.client.components.table.web.ColumnTransformer;
import com.adventnet.client.components.table.web.TableIterator;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.table.web.TableViewController;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewController;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.patch.api.v1.controller.PatchReportsViewAPIController;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.TableModel;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIViewJSONUtil {
    private static Logger logger = Logger.getLogger("PatchManagementLogger");

    /**
     * Looks up each filter's CRColumns row in the view's column details by matching both category
     * and display name, then emits one criteria entry per filter joined with AND, in list order;
     * the result looks like {"criteria":[{...}]} and a DataAccessException is rethrown unchecked.
     */
    public static String getfilterJSON(Long viewid,ArrayList<ViewAPIFilter> defaultfilters) {
        try {
            DataObject dataObject = DCViewFilterUtil.getInstance().getCRColumnDetailsDO(viewid.toString());
            HashMap <String,Long> hm=new HashMap<>();
            JSONArray jsonArray = new JSONArray();

            for(int i=0;i<defaultfilters.size();i++) {
                Criteria columncriteria,displaycriteria,criteria;
                Row row;
                String[] searchValue;
                ViewAPIFilter filters=defaultfilters.get(i);
                columncriteria=new Criteria(Column.getColumn("CRColumns", "COLUMN_CATEGORY"),filters.getCategory(),QueryConstants.EQUAL);
                displaycriteria=new Criteria(Column.getColumn("CRColumns","DISPLAY_NAME"), filters.getDisplayname(), QueryConstants.EQUAL);
                criteria =columncriteria.and(displaycriteria);
                row= dataObject.getRow("CRColumns",criteria);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("logicalOperator", "AND");
                jsonObject.put("columnID", row.get("COLUMN_ID").toString());
                jsonObject.put("comparator",filters.getcomparator());
                // The filter value is split on commas, so "a,b" becomes the search values
                // ["a","b"] and a value without commas yields a single-element array.
                searchValue=filters.getValue().split(",");
                jsonObject.put("searchValue", searchValue);
                jsonObject.put("customComparator", "--");
                jsonArray.put(jsonObject);
            }
            JSONObject finalJSON = new JSONObject();
            finalJSON.put("criteria", jsonArray);

            logger.log(Level.INFO, "CRITERIA JSON:"+jsonArray);
            String resultString = finalJSON.toString();
            return resultString;
        } catch (DataAccessException e) {
            throw new RuntimeException(e);
        }
    }
    /*
     * Invocation method for the API controller; Generates a JSON response based on the provided parameters.
     *
     * @param viewname     The name of the view.
     * @param searchcolumn Optional search column.
     * @param searchvalue  Optional search value.
     * @param viewid       The ID of the view.
     * @param pagelimit    Limit for the number of rows per page.
     * @param pagenumber   Page number for pagination.
     * @param dcviewfilters ArrayList of ViewAPIFilter containing filter criteria.
     * @param filters      HashMap containing additional filters.
     * @param uriInfo      UriInfo containing information about the request URI.
     * @return JSON String.
     * @throws Exception If an error occurs during the process.
     */
    public static String fetchJSON(String viewname, String searchcolumn, String searchvalue, Long viewid, Integer pagelimit, Integer pagenumber, ArrayList<ViewAPIFilter> dcviewfilters, HashMap filters, UriInfo uriInfo) throws Exception {
        // Delegates with null mobile parameters, so rows carry only the configured view columns.
        return fetchJSON(viewname, searchcolumn, searchvalue, viewid, pagelimit, pagenumber, dcviewfilters, filters, uriInfo, null);
    }

    public static String fetchJSON(String viewname, String searchcolumn, String searchvalue, Long viewid, Integer pagelimit, Integer pagenumber, ArrayList<ViewAPIFilter> dcviewfilters, HashMap filters, UriInfo uriInfo, ArrayList<MobileViewAPI> mobileParams) throws Exception {
        String responseJson = "{\"response\":\"error\"}";
        String resultString = null;
        JSONObject response = new JSONObject();

        Connection conn = null;
        try{
            // Limits are checked before defaults are applied, so a request above 1000 rows per
            // page or page 100000 is rejected without touching the database.
            if (pagelimit > 1000 || pagenumber > 100000) {
                response.put("Error", "PageLimit should not be greater than 1000 and PageNumber should not be 100000");
                return response.toString(4);
            }

            // Only zero triggers defaults: page 0 with limit 0 becomes page 1 of 25 rows, page 0
            // with limit 50 becomes page 1 of 50, and page 3 with limit 0 becomes page 3 of 25.
            if(pagenumber == 0 && pagelimit == 0) {
                pagelimit = 25;
                pagenumber = 1;
            }

            if(pagenumber == 0 && pagelimit != 0) {
                pagenumber = 1; //setting 1st page
            }

            if(pagenumber != 0 && pagelimit == 0) {
                pagelimit = 25; //setting default page limit
            }

            // The criteria JSON is built only for a non-empty filter list; otherwise resultString
            // stays null and no criteriaJSON parameter is sent.
            if (dcviewfilters != null && dcviewfilters.size() > 0)
                resultString = getfilterJSON(viewid, dcviewfilters);

            // Joins the view configuration through its table config and column configuration list
            // to fetch every column configuration row of the named view; these rows drive which
            // transformers run for each output row.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ViewConfiguration"));
            selectQuery.addJoin(new Join("ViewConfiguration", "ACTableViewConfig", new String[]{"VIEWNAME_NO"}, new String[]{"NAME"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACTableViewConfig", "ACColumnConfigurationList", new String[]{"COLUMNCONFIGLIST"}, new String[]{"NAME_NO"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ACColumnConfigurationList", "ACColumnConfiguration", new String[]{"NAME_NO"}, new String[]{"CONFIGNAME"}, Join.INNER_JOIN));

            selectQuery.setCriteria(new Criteria(Column.getColumn("ViewConfiguration", "VIEWNAME"), viewname, QueryConstants.EQUAL));

            selectQuery.addSelectColumn(Column.getColumn("ACColumnConfigurationList", "*"));
            selectQuery.addSelectColumn(Column.getColumn("ACColumnConfiguration", "*"));

            DataObject columnConfigDO = DataAccess.get(selectQuery);

            // The view framework reads parameters from a request, so a wrapper rooted at the
            // contextDIR system property stands in for one, with isExport, page size and view id
            // set first.
            HttpReqWrapper requestWrapper = new HttpReqWrapper("/"+System.getProperty("contextDIR"));
            requestWrapper.setParameter("isExport", "true");
            requestWrapper.setParameter("pageLimit", String.valueOf(pagelimit));
            requestWrapper.setParameter("viewId",String.valueOf(viewid));

            // Search column and value must be given together or not at all; this check runs after
            // the column configuration query.
            if((searchvalue != null && searchcolumn == null) || (searchvalue == null && searchcolumn != null)) {
                response.put("Error", "Either SearchColumn and SearchValue should not be empty");
                return response.toString(4);
            }
            if (searchcolumn != null && searchvalue != null) {
                requestWrapper.setParameter("SEARCH_COLUMN", searchcolumn);
                requestWrapper.setParameter("SEARCH_VALUE", searchvalue);
            }

            // Render type 8 is used unless the filters map holds "exportsettings", which must be
            // an Integer; every other non-null entry must be a String or the cast throws and the
            // response reports failure.
            int rendertype = 8;
            if (filters != null) {
                for (Object key: filters.keySet()) {
                    if (filters.get(key) != null) {
                        if (key.equals("exportsettings")) {
                            rendertype = (Integer) filters.get(key);
                        } else {
                            requestWrapper.setParameter((String) key,(String) filters.get(key));
                        }
                    }
                }
            }

            if (resultString != null) {
                requestWrapper.setParameter("criteriaJSON", resultString);
            }

            ViewContext viewContext = ViewContext.getViewContext(viewname, requestWrapper);
            viewContext.setRenderType(rendertype);

            // For a render type other than 8, a connection with auto-commit off is opened and
            // handed to the view through transient state; the finally block closes it.
            if(rendertype != 8)
            {
                conn = RelationalAPI.getInstance().getConnection();
                conn.setAutoCommit(false);
                viewContext.setTransientState("CONNECTION", conn);
            }
            // Page number and length go into the view state before getViewModel so the model is
            // built for the requested page.
            TableViewState tableViewState = (TableViewState) viewContext.getViewState();
            tableViewState.setPageNumber(pagenumber);
            tableViewState.setPageLength(pagelimit);

            TableViewModel tableViewModel = (TableViewModel) viewContext.getViewModel();

            ViewController viewCont = viewContext.getModel().getController();

            viewContext.setTransientState("getCount", "true");

            // The count stays -1 when the controller is not a TableViewController.
            long totalrecords = -1;
            if (viewCont instanceof TableViewController) {
                totalrecords = ((TableViewController)viewCont).getCount(viewContext);
            }

            // Ceiling division: 53 records at 25 per page gives 2 with remainder 3, so 3 pages; a
            // count of -1 gives 0 with remainder -1, so 1 page.
            int totalpages = (int) totalrecords/pagelimit;
            if(totalrecords % pagelimit !=0){
                totalpages++;
            }

            TableModel tableModel = (TableModel) tableViewModel.getTableModel();
            // Maps model column names to their indexes so each configured column alias can be
            // pointed at its model column.
            HashMap<String, Integer> columnVsIndex = new HashMap<String, Integer>();
            for (int i = 0; i < tableModel.getColumnCount(); i++) {
                columnVsIndex.put(tableModel.getColumnName(i), i);
            }



            TableTransformerContext transContext = tableViewModel.getTableTransformerContext();
            transContext.setRequest(requestWrapper);

            TableIterator iterator = tableViewModel.getTableIterator();
            // Starting at -1 makes the first nextRow land on the first row of the page.
            iterator.setCurrentRow(-1);

            JSONArray outputArray = new JSONArray();
            HashMap<String,String> applicableColumns = new HashMap<>();
            int count = 0;
            while (iterator.nextRow()) {

                JSONObject resultRow = new JSONObject();

                iterator.setCurrentColumn(-1);
                // Every table row walks all column configuration rows in the order the data object
                // returns them.
                Iterator accIterator = columnConfigDO.getRows("ACColumnConfiguration");

                while(accIterator.hasNext()) {
                    Row accRow = (Row) accIterator.next();

                    String columnAlias = (String) accRow.get("COLUMNALIAS");

                    // An alias absent from the model is kept only when the controller accepts it
                    // as dynamic, with index -1; that entry stays in the map for later rows, so
                    // the check runs once per alias.
                    if(!columnVsIndex.containsKey(columnAlias))
                        if(PatchReportsViewAPIController.dynamiccolumns(columnAlias))
                            columnVsIndex.put(columnAlias,-1);
                        else
                            continue;
                    // A fresh transformer is created by reflection from the configured class name
                    // for each cell.
                    ColumnTransformer transformer = (ColumnTransformer) Class.forName((String) accRow.get("TRANSFORMER")).newInstance();
                    // A data object holding only this configuration row lets the transformer see
                    // just the column it renders.
                    DataObject tempDO = DataAccess.constructDataObject();
                    tempDO.addRow(accRow);
                    transContext.setColumnConfiguration(tempDO);
                    transContext.setColumnIndex(columnVsIndex.get(columnAlias));

                    // The display name is resolved in English regardless of the caller's locale,
                    // so the JSON keys do not vary by language.
                    String disp = I18NUtil.getMsgFromLocale(Locale.ENGLISH,(String) accRow.get("DISPLAYNAME"));
                    transContext.setDisplayName(disp);

                    if (transformer.canRenderColumn(transContext)) {
                        // The camel-cased key is computed once per alias and reused for every row.
                        if(!applicableColumns.containsKey(columnAlias)) {
                            applicableColumns.put(columnAlias,convertToCamel(disp));
                            count++;
                        }

                        transformer.renderCell(transContext);
                        HashMap<String, Object> props = transContext.getRenderedAttributes();

                        // A trimmed value wins over the plain value, and "--" stands in when the
                        // transformer rendered neither.
                        if (props.containsKey("TRIMMED_VALUE")) {
                            resultRow.put(applicableColumns.get(columnAlias), props.get("TRIMMED_VALUE"));
                        }else if (props.containsKey("VALUE")) {
                            resultRow.put(applicableColumns.get(columnAlias), props.get("VALUE"));
                        } else{
                            resultRow.put(applicableColumns.get(columnAlias), "--");
                        }
                    }
                }
                // Mobile properties are put after the view columns, so one sharing a column's key
                // replaces that column's value.
                if (mobileParams != null && !mobileParams.isEmpty()) {
                    for (int i = 0; i < mobileParams.size(); i++) {
                        MobileViewAPI params = mobileParams.get(i);
                        resultRow.put(params.getColumnName(), (Object) transContext.getAssociatedPropertyValue(params.getPropertyName()));
                    }
                }
                outputArray.put(resultRow);
            }

            // Rows are sent only for a page within range of a non-zero count; page 4 of 3 pages
            // yields an empty array, while metadata and counts are still filled.
            if (pagenumber <= totalpages && totalrecords != 0) {
                response.put("messageResponse",outputArray);
            } else {
                JSONArray empty = new JSONArray();
                response.put("messageResponse", empty);
            }

            JSONObject metaResp = new JSONObject();
            metaResp.put("page",pagenumber);
            metaResp.put("limit",pagelimit);
            response.put("metadata",metaResp);
            response.put("totalRecords",totalrecords);
            response.put("totalPages",totalpages);
            response.put("status","success");
            // Links are added only when the request URI is available, which the direct calls may
            // omit.
            if (uriInfo != null) {
                HashMap navLink = setNavigationLinks(uriInfo, pagenumber, pagelimit, totalpages);
                response.put("Links",navLink);
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE,"Exception in JSON formation",ex);
            // Entries put before the exception stay in the response next to the failure status.
            response.put("status","failure");
        } finally {
            try {
                if(conn != null){
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.WARNING,"Exception while closing the connection",ex);
            }
        }

        // The response is pretty-printed with a four-space indent, the same form as the early
        // error returns.
        responseJson = response.toString(4);
        return responseJson;
    }

    /**
     * Rebuilds the caller's query string without page and pageLimit, then appends the adjacent
     * page numbers; prev exists only for pages 2 through totalPages and next only for pages 1
     * through totalPages-1, otherwise the link is null. For page 2 of 3, limit 25 and a query
     * "sort=x", prev is "/path?sort=x&page=1&pageLimit=25" and next ends in "page=3&pageLimit=25".
     */
    private static HashMap setNavigationLinks(UriInfo uriInfo, int page, int pageLimit, int totalPages) {

        String uri = uriInfo.getAbsolutePath().getPath();
        MultivaluedMap<String, String> userParams = uriInfo.getQueryParameters(false);
        HashMap navLink = new HashMap();
        String prev = uri;
        String next = uri;
        String tempStr = "";
        for (String key : userParams.keySet()) {
            if (!key.equals("page") && !key.equals("pageLimit")) {
                // Only the first value of each parameter is kept, taken without decoding, and each
                // pair ends with "&" so the page parameters append directly.
                tempStr = tempStr +key+ "=" + (String) ((List) userParams.get(key)).get(0) +"&";
            }
        }

        if (page > 1 && page < totalPages + 1) {
            prev = prev+"?"+tempStr+"page="+(page-1)+"&pageLimit="+pageLimit;
        } else {
            prev=null;
        }

        if (page > 0 && page < totalPages) {
            next = next+"?"+tempStr+"page="+(page+1)+"&pageLimit="+pageLimit;
        } else {
            next=null;
        }

        navLink.put("prev",prev);
        navLink.put("next",next);

        return navLink;
    }

    /**
     * Lowercases the text, uppercases its first character, drops each space and uppercases the
     * character after it, so "Missing Patch" becomes "MissingPatch"; underscores are kept, so
     * "patch_id" becomes "Patch_id", and an empty string fails at charAt(0).
     */
    private static String convertToCamel(String snakeCase) throws Exception {
        snakeCase = snakeCase.toLowerCase();
        StringBuilder stringBuilder = new StringBuilder();
        Boolean capitaliseNextLetter = Boolean.FALSE;
        String firstlet=String.valueOf(snakeCase.charAt(0)).toUpperCase();
        stringBuilder.append(firstlet);
        for (int i = 1; i < snakeCase.length(); i++)
        {
            char curChar = snakeCase.charAt(i);
            if (capitaliseNextLetter == Boolean.TRUE)
            {
                curChar = Character.toUpperCase(curChar);
                capitaliseNextLetter = Boolean.FALSE;
            }
            if (curChar == ' ')
            {
                capitaliseNextLetter = Boolean.TRUE;
            }
            // A space is never appended because the flag was just set for it; the following
            // character clears the flag once it is uppercased.
            if(!capitaliseNextLetter)
                stringBuilder.append(curChar);
        }

        return stringBuilder.toString();
    }

}
