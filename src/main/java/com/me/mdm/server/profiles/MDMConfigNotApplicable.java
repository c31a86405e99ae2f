package com.me.mdm.server.profiles;

import java.util.List;

/**
 * A profile's collection being applied to devices, as handed to the listeners that tell on which of the
 * devices one of its configurations cannot apply.
 */
public class MDMConfigNotApplicable {

    public List<Long> resourceList;

    public Long collectionId;

    public Long customerId;
}
