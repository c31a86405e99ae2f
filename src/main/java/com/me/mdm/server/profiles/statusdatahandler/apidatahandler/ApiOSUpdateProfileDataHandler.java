/*
 * Narrows the inherited profile count query to profile types 3 and 7 together.
 */
package com.me.mdm.server.profiles.statusdatahandler.apidatahandler;

import java.util.Arrays;
import java.util.List;

public class ApiOSUpdateProfileDataHandler extends ApiStatusDataHandler {

    @Override
    protected List<Integer> getProfileType() {
        return Arrays.asList(3, 7);
    }
}
