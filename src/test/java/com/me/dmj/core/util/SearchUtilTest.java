/*
 * Binds a profile search model from a request's query parameters and turns it into database
 * criteria. The request is a proxy of the JAX-RS UriInfo that answers only the two calls the
 * binder needs. The assertions check the typed fields, the paging parts, and which columns the
 * criteria name.
 */
package com.me.dmj.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.server.mdm.config.model.ProfileSearch;

import java.lang.reflect.Proxy;
import java.net.URI;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.junit.jupiter.api.Test;

/** A profile search: the query binds by JSON name, and only the filters given become criteria. */
class SearchUtilTest {

    /**
     * Every other UriInfo method returns null from this handler.
     */
    private static UriInfo uriInfo(String uri, MultivaluedMap<String, String> query) {
        return (UriInfo) Proxy.newProxyInstance(SearchUtilTest.class.getClassLoader(), new Class<?>[]{UriInfo.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getQueryParameters":
                            return query;
                        case "getRequestUri":
                            return URI.create(uri);
                        default:
                            return null;
                    }
                });
    }

    @Test
    void queryBindsToSearchModelAndGivenFiltersBecomeCriteria() throws Exception {
        MultivaluedMap<String, String> query = new MultivaluedHashMap<>();
        query.add("profile_type", "3");
        query.add("customer_id", "7");
        query.add("limit", "5");
        query.add("skip-token", "10");
        // The unknown parameter is included to show that binding tolerates it.
        query.add("unknown", "x");
        ProfileSearch search = (ProfileSearch) JerseyUtil.extractQueryParams(uriInfo("http://127.0.0.1/api/v1/mdm/profiles?limit=5", query), ProfileSearch.class);
        assertEquals(Integer.valueOf(3), search.getProfileType());
        // customer_id lands in getCustomerID as a Long, and getCustomerId stays null.
        assertEquals(Long.valueOf(7), search.getCustomerID());
        assertNull(search.getCustomerId());
        // skip-token exists only in the parameter map, not in the request URI, yet it reaches the
        // paging part as start 10.
        assertEquals(10, search.getPagingUtil().getStartIndex());
        assertEquals(5, search.getPagingUtil().getLimit());

        // String.valueOf keeps a null result printable in the failure messages.
        String criteria = String.valueOf(SearchUtil.setSearchCriteria(search));
        assertTrue(criteria.contains("PROFILE_TYPE"), criteria);
        assertTrue(criteria.contains("CUSTOMER_ID"), criteria);
        // PROFILE_COLLECTION_STATUS is absent because no filter for it was given.
        assertTrue(!criteria.contains("PROFILE_COLLECTION_STATUS"), criteria);
    }

    @Test
    void noFilterGivesNoCriteria() throws Exception {
        // A search with no filter set gives null, not an empty criteria.
        Criteria criteria = SearchUtil.setSearchCriteria(new ProfileSearch());
        assertNull(criteria);
    }
}
