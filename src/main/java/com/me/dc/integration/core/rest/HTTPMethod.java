/*
 * Request verbs that RestAPI passes to its URL wrapper by constant name.
 */
package com.me.dc.integration.core.rest;

public enum HTTPMethod {
    GET,
    POST,
    PUT,
    DELETE
}
