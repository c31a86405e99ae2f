// Stand-in for the maker's security-alert subscription client (the maker's service is not reachable here): gives the product's contact data.
package com.zoho.me.security.alert.bean;

import com.zoho.me.security.alert.common.ec.AlertCommonECData;

public interface ECSecurityAlertDataHandler {

    AlertCommonECData getCommanData();
}
