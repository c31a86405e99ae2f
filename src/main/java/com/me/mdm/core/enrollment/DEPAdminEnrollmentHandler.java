package com.me.mdm.core.enrollment;

/**
 * Apple Business Manager (DEP) enrollment, template type 10.
 */
public class DEPAdminEnrollmentHandler extends AdminEnrollmentHandler {

    public DEPAdminEnrollmentHandler() {
        super(10);
    }
}
