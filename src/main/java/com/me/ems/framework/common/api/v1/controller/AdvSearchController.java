/*
 * Answers a name search over the Resource table. The trimmed text becomes a case-insensitive LIKE
 * pattern with a wildcard at each end, limited to one resource type and, unless the customer
 * property is absent or "all", to one customer id. At most limit rows are read, sorted by name
 * ascending. Each row becomes a map of resourceID, name and domainName in the list under
 * resources.
 */
package com.me.ems.framework.common.api.v1.controller;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The advanced search of the console's resources: GET advSearch/resources?searchText=
 * &amp;resourceType=1&amp;limit=25 answers the resources of the type (1 computers) of the customer of
 * the request whose name holds the text, case ignored, as the advanced search views match a column
 * ("*text*"), sorted by name. The path and the media type are chosen here, beside the search
 * promotion of AdvancedSearchController.
 */
@Path("advSearch/resources")
public class AdvSearchController {

    private static final Logger LOGGER = Logger.getLogger("AdvSearchError");

    /**
     * When nothing earlier in the request chain sets the X-Customer property on this context, the
     * search is not limited to any customer.
     */
    @Context
    ContainerRequestContext requestContext;

    @GET
    @Produces("application/advSearchResources.v1+json")
    public Map<String, Object> searchResources(@QueryParam("searchText") String searchText, @DefaultValue("1") @QueryParam("resourceType") Integer resourceType,
            @DefaultValue("25") @QueryParam("limit") Integer limit) throws APIException {
        // Without this check a blank text would build the pattern "**", which matches every name.
        if (searchText == null || searchText.trim().isEmpty()) {
            throw new APIException(Response.Status.BAD_REQUEST, "GENERIC0003", "dc.rest.api_param_missing", "searchText");
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addSelectColumn(Column.getColumn("Resource", "*"));
        // Example: searchText " lap " becomes "*lap*" and matches LAPTOP-01 and mylaptop. The
        // false argument turns off case sensitivity, and the type must match exactly.
        Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), "*" + searchText.trim() + "*", QueryConstants.LIKE, false)
                .and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), resourceType, QueryConstants.EQUAL));
        String customer = (String) requestContext.getProperty("X-Customer");
        // The value must be a numeric customer id; "all", in any letter case, searches every
        // customer just as no value does.
        if (customer != null && !"all".equalsIgnoreCase(customer)) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), Long.valueOf(customer), QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(Column.getColumn("Resource", "NAME"), true));
        // Rows are taken from the first one on, at most limit of them: with the default of 25, the
        // answer holds the first 25 matching names in ascending order.
        query.setRange(new Range(0, limit));
        List<Map<String, Object>> resources = new ArrayList<>();
        try {
            // Any failure of the query or of reading its rows is logged with the search text and
            // answered as a generic 500, so database details do not reach the client.
            DataObject resourceDO = SyMUtil.getPersistence().get(query);
            Iterator rows = resourceDO.getRows("Resource");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Map<String, Object> resource = new HashMap<>();
                // All Resource columns are selected, but only these three reach the client.
                resource.put("resourceID", row.get("RESOURCE_ID"));
                resource.put("name", row.get("NAME"));
                resource.put("domainName", row.get("DOMAIN_NETBIOS_NAME"));
                resources.add(resource);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while searching the resources for " + searchText, ex);
            throw new APIException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", "ems.rest.api.internal_error");
        }
        // With no match the answer is {"resources": []}, not an error.
        Map<String, Object> result = new HashMap<>();
        result.put("resources", resources);
        return result;
    }
}
