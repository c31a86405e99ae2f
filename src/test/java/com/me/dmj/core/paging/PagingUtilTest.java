/*
 * Builds PagingUtil objects from Pagination and checks the start index, limit, next and previous
 * tokens and links, and the sort JSON. It also checks that a delta token carries its request's
 * timestamp into a later request.
 */
package com.me.dmj.core.paging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.me.dmj.core.delta.DeltaTokenUtil;
import com.me.dmj.core.paging.model.Pagination;
import com.me.dmj.core.paging.model.PagingResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The paging and delta-token rules the list APIs (distribution, app update policy, ACME) rest on. */
class PagingUtilTest {

    /**
     * Any of the three values may be null, which exercises the defaults.
     */
    private static PagingUtil page(String skipToken, Integer limit, String uri) {
        Pagination pagination = new Pagination();
        pagination.setSkipToken(skipToken);
        pagination.setLimit(limit);
        pagination.setRequestUri(uri);
        return pagination.getPagingUtil();
    }

    @Test
    void middlePageLinksBothWaysAndLastPageHasNoNext() {
        PagingUtil middle = page("10", 10, "http://127.0.0.1/api/v1/mdm/devices?limit=10&skip-token=10");
        assertEquals(10, middle.getStartIndex());
        assertEquals(10, middle.getLimit());
        // With 35 items, start 10 and limit 10, next is 10+10=20 and previous is 10-10=0; both
        // links rebuild the query with skip-token first and limit second.
        PagingResponse links = middle.getPagingResponse(35);
        assertEquals("http://127.0.0.1/api/v1/mdm/devices?skip-token=20&limit=10", links.getNext());
        assertEquals("http://127.0.0.1/api/v1/mdm/devices?skip-token=0&limit=10", links.getPrevious());

        PagingUtil last = page("30", 10, "http://127.0.0.1/api/v1/mdm/devices");
        // At start 30, 30+10=40 goes past the total of 35, so there is no next token and the
        // paging JSON has no next key, while previous is 30-10=20.
        assertNull(last.getNextToken(35));
        assertFalse(last.getPagingJSON(35).has("next"));
        assertEquals("20", last.getPreviousToken());
    }

    @Test
    void firstPageDefaultsAndHasNoPrevious() {
        PagingUtil first = page(null, null, null);
        // Null values give start 0 and the default limit.
        assertEquals(0, first.getStartIndex());
        assertEquals(PagingUtil.DEFAULT_LIMIT, first.getLimit());
        assertNull(first.getPreviousToken());
        // With start 0, 51 items leave a next page at 50 while exactly 50 items leave none, so a
        // next token needs start plus limit to be below the total.
        assertEquals("50", first.getNextToken(51));
        assertNull(first.getNextToken(50));
    }

    @Test
    void orderByCarriesSortOrderAscUnlessGiven() {
        Pagination pagination = new Pagination();
        // With no order field, the result is an empty object.
        assertEquals(0, pagination.getPagingUtil().getOrderByJSON().length());
        pagination.setOrderBy("name");
        JSONObject order = pagination.getPagingUtil().getOrderByJSON();
        assertEquals("name", order.get("orderby"));
        assertEquals("asc", order.get("sortorder"));
        pagination.setSortOrder("DESC");
        // The given sort order is lower-cased.
        assertEquals("desc", pagination.getPagingUtil().getOrderByJSON().get("sortorder"));
    }

    @Test
    void deltaTokenGivenBackCountsFromItsRequest() throws Exception {
        DeltaTokenUtil first = new DeltaTokenUtil("http://127.0.0.1/api/v1/mdm/apps");
        long issued = first.getRequestTimestamp();
        // The pause lets a newly taken timestamp differ, so equality shows that the later util
        // took the time carried in the token.
        Thread.sleep(5);
        DeltaTokenUtil later = new DeltaTokenUtil("http://127.0.0.1/api/v1/mdm/apps?delta-token=" + first.getDeltaToken());
        assertEquals(issued, later.getRequestTimestamp());
    }
}
