package com.adventnet.sym.server.inventory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A vendor's warranty lookup: the request address for the computer (vendorParams holds one table with its
 * SERVICETAG, MODEL and PRODUCT_NUMBER), the vendor's answer, and the shipping and expiry dates read from it
 * (under "dates", as SHIPPING_DATE and EXPIRY_DATE in milliseconds).
 */
public interface InvWarrantyScan {

    String getPostPath(Properties vendorProps, ArrayList vendorParams);

    StringBuilder getResponse(String postPath, Properties proxyProps, String manufacturer, ArrayList vendorParams);

    Hashtable parseDates(StringBuilder response);
}
