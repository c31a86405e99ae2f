/*
 * Declares one abstract check over a list of IDs, a customer and the request context. Unlike the
 * software interface there is no default, so every implementer must provide it.
 */
package com.me.dc.inventory.factory;

import java.util.List;

import javax.ws.rs.container.ContainerRequestContext;

/**
 *
 * Exposes method names for validation calls
 */
public interface InvValidationInterface {
    boolean isResourceUnderCustomer(List<Long> collnIds, Integer customerID, Long collnCustID, ContainerRequestContext requestContext) throws Exception;
}
