// Stand-in for the maker's platform security library: tells the impact of a request.
package com.zoho.security.apiimpact;

import javax.servlet.http.HttpServletRequest;

public abstract class APIImpactProvider {

    public abstract APIImpact getAPIImpact(HttpServletRequest request);
}
