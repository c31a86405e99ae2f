package com.me.dmj.core;

import java.util.List;

/**
 * Checks that the ids a request names in a path parameter belong to the caller's customer; throws when
 * one does not.
 */
public interface IdAuthorizer {
    void authorize(String customerIDstr, Long userID, String pathParam, List<Object> idList) throws Exception;
}
