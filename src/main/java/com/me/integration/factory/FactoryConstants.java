/*
 * Holds the lookup keys that IntegrationAPIFactoryProvider passes to getImplClassInstance to pick
 * each implementation class.
 */
package com.me.integration.factory;

public class FactoryConstants {

  public static final String SDP_REQ_HANDLER  = "SDP_REQ_HANDLER";
  public static final String INTEGRATION_UTIL_IMPL = "INTEGRATION_UTIL_IMPL";
  public static final String SDP_SW_REQ_DB_UTIL_IMPL = "SDP_SW_REQ_DB_UTIL_IMPL";
  public static final String SDP_SW_REQ_UTIL_IMPL = "SDP_SW_REQ_UTIL_IMPL";
}
