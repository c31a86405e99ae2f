/*
 * Contract with one method that returns graph details as an untyped HashMap.
 */
package com.me.dc.common.core;

import java.util.HashMap;

public interface HomePageAPI {
	
	HashMap getGraphDetails();
        
}
