package com.me.dmj.core.paging;

import com.me.dmj.core.paging.model.PagingResponse;

import javax.ws.rs.core.UriBuilder;

import org.json.JSONObject;

/**
 * One page of a list request. The skip-token is the index of the page's first row (0 when absent), the
 * limit the page size (50 when absent). The next token is given while rows remain after this page, the
 * previous one while the page does not start at the first row.
 */
public class PagingUtil {

    public static final int DEFAULT_LIMIT = 50;

    private final int startIndex;
    private final int limit;
    private final String orderBy;
    private final String sortOrder;
    private final String requestUri;

    public PagingUtil(String skipToken, Integer limit, String orderBy, String sortOrder, String requestUri) {
        this.startIndex = skipToken == null || skipToken.trim().isEmpty() ? 0 : Integer.parseInt(skipToken.trim());
        this.limit = limit == null || limit <= 0 ? DEFAULT_LIMIT : limit;
        this.orderBy = orderBy;
        this.sortOrder = sortOrder;
        this.requestUri = requestUri;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getLimit() {
        return limit;
    }

    public String getNextToken(int count) {
        return startIndex + limit < count ? String.valueOf(startIndex + limit) : null;
    }

    public String getPreviousToken() {
        return startIndex > 0 ? String.valueOf(Math.max(0, startIndex - limit)) : null;
    }

    public PagingResponse getPagingResponse(int count) {
        PagingResponse response = new PagingResponse();
        response.setNext(link(getNextToken(count)));
        response.setPrevious(link(getPreviousToken()));
        return response;
    }

    public JSONObject getPagingJSON(int count) {
        JSONObject paging = new JSONObject();
        String next = link(getNextToken(count));
        String previous = link(getPreviousToken());
        if (next != null) {
            paging.put("next", next);
        }
        if (previous != null) {
            paging.put("previous", previous);
        }
        return paging;
    }

    /**
     * The requested order: orderby and sortorder ("asc" unless given); empty when no orderby is given.
     */
    public JSONObject getOrderByJSON() {
        JSONObject orderByJSON = new JSONObject();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            orderByJSON.put("orderby", orderBy.trim());
            orderByJSON.put("sortorder", sortOrder == null ? "asc" : sortOrder.trim().toLowerCase());
        }
        return orderByJSON;
    }

    private String link(String token) {
        if (token == null || requestUri == null) {
            return null;
        }
        return UriBuilder.fromUri(requestUri).replaceQueryParam("skip-token", token).build().toString();
    }
}
