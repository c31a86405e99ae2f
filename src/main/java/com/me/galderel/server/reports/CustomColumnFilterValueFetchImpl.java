/*
 * Adds nothing to the common custom column filter value fetcher and inherits all its behaviour.
 */
package com.me.galderel.server.reports;

public class CustomColumnFilterValueFetchImpl extends com.me.dc.common.customcolumn.CustomColumnFilterValueFetchImpl{
  
	
}
