package com.me.mdm.core.lockdown.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The apps of a Windows kiosk rule, in the order they are shown.
 */
public class LockdownAppToRule {

    public Long ruleID;

    public List<LockdownApplication> lockdownApplications = new ArrayList<LockdownApplication>();
}
