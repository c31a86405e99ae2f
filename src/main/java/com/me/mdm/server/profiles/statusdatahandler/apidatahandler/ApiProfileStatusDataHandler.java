/*
 * Narrows the inherited profile count query to profile types 1 and 10 together.
 */
package com.me.mdm.server.profiles.statusdatahandler.apidatahandler;

import java.util.Arrays;
import java.util.List;

public class ApiProfileStatusDataHandler extends ApiStatusDataHandler {

    @Override
    protected List<Integer> getProfileType() {
        return Arrays.asList(1, 10);
    }
}
