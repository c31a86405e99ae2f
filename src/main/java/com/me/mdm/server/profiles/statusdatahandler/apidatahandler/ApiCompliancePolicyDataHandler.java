/*
 * Narrows the inherited profile count query to profile type 5 via getProfileType.
 */
package com.me.mdm.server.profiles.statusdatahandler.apidatahandler;

import java.util.Arrays;
import java.util.List;

public class ApiCompliancePolicyDataHandler extends ApiStatusDataHandler {

    @Override
    protected List<Integer> getProfileType() {
        return Arrays.asList(5);
    }
}
