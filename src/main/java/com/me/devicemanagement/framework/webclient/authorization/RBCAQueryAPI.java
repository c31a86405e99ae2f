package com.me.devicemanagement.framework.webclient.authorization;

import com.adventnet.ds.query.SelectQuery;

import javax.servlet.http.HttpServletRequest;

/**
 * Role-based computer access: narrows a view's query to the computers the request's user may see.
 */
public interface RBCAQueryAPI {

    /** The query it is given, with the user's scope added to it (the same query, changed, not a copy). */
    SelectQuery getQuery(SelectQuery selectQuery, HttpServletRequest request) throws Exception;
}
