// Stand-in for the maker's view framework: the base of the controllers of table views.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.rangenavigator.web.NavigationConfig;
import com.adventnet.client.components.table.TableViewState;
import com.adventnet.client.view.web.ViewConfigModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewController;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilter;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public abstract class TableViewController implements ViewController {

    @Override
    public String processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String viewUrl) throws Exception {
        return viewUrl;
    }

    @Override
    public JSONObject getModelAsJSON(ViewContext viewCtx) throws Exception {
        return CSRTableDataUtil.getTableViewModelAsJson(viewCtx);
    }

    /** The number of rows the view holds over all its pages. */
    public long getCount(ViewContext viewCtx) throws Exception {
        TableViewModel model = (TableViewModel) viewCtx.getViewModel();
        return model.getNavigationConfig().getTotalRecords();
    }

    /** The view filter of the request: its criteriaJSON, else the saved filter dcViewFilterID; null without one. */
    static List<DCViewFilterCriteria> getViewFilter(HttpServletRequest request) throws Exception {
        if (request != null && request.getParameter("criteriaJSON") != null) {
            return DCViewFilter.dcViewFilterMapper(request.getParameter("criteriaJSON")).getDcViewFilterCriteriaList();
        }
        if (request != null && request.getParameter("dcViewFilterID") != null) {
            return DCViewFilterUtil.getInstance().getCriteriaJSONForFilter(Long.valueOf(request.getParameter("dcViewFilterID"))).getDcViewFilterCriteriaList();
        }
        return null;
    }

    protected TableViewState getTableViewState(ViewContext viewCtx) {
        return (TableViewState) viewCtx.getViewState();
    }

    /** Keeps the column widths and visible columns of the table's state as the signed-in account's choice for the view. */
    protected void savePreferences(ViewContext viewCtx) throws Exception {
        com.adventnet.authentication.Credential credential = com.adventnet.authentication.util.AuthUtil.getUserCredential();
        TableViewState state = getTableViewState(viewCtx);
        if (credential == null || state == null) {
            return;
        }
        String viewName = viewCtx.getModel().getViewName();
        if (state.getColumnAliasVSColumnWidth() != null) {
            TablePersonalizationUtil.updateColumnWidthForUser(viewName, credential.getAccountId(), state.getColumnAliasVSColumnWidth());
        }
        if (state.getVisibleColumns() != null) {
            TablePersonalizationUtil.updateColumnsListForView(viewName, credential.getAccountId(), state.getVisibleColumns(), null);
        }
    }

    /**
     * Sets the fetched page as the context's view model, with the columns' configuration rows; the definition's
     * columns that name no table (such as ACTION) or whose column is "-" follow the fetched ones, empty, for their
     * transformers to render.
     */
    protected TableViewModel setTableViewModel(ViewContext viewCtx, List<String> aliases, List<Object[]> rows, long fromIndex, int pageLength, long total) throws Exception {
        if (viewCtx.getRenderType() == ViewContext.RENDER_SCREEN && pageLength > 0 && rows.size() > pageLength) {
            // A screen shows one page; a controller that fetched more rows (the meta-query views' one beyond the page,
            // which tells that a next page exists) hands on only the page.
            rows = rows.subList(0, pageLength);
        }
        ViewConfigModel config = viewCtx.getModel();
        List<String> unfetched = new ArrayList<>();
        for (String alias : config.getColumnAliases()) {
            String source = config.getProperty("column." + alias + ".column");
            boolean named = alias.indexOf('.') < 0 ? source == null : "-".equals(source);
            if (named && !aliases.stream().anyMatch(alias::equalsIgnoreCase)) {
                unfetched.add(alias);
            }
        }
        if (!unfetched.isEmpty()) {
            aliases = new ArrayList<>(aliases);
            aliases.addAll(unfetched);
            List<Object[]> widened = new ArrayList<>();
            for (Object[] row : rows) {
                widened.add(java.util.Arrays.copyOf(row, aliases.size()));
            }
            rows = widened;
        }
        List<Row> configRows = new ArrayList<>();
        for (String alias : aliases) {
            configRows.add(config.getColumnConfigRow(alias));
        }
        TableViewModel model = new TableViewModel(viewCtx, aliases, configRows, rows, new NavigationConfig(fromIndex, pageLength, total));
        model.setUnfetched(unfetched);
        viewCtx.setViewModel(model);
        return model;
    }
}
