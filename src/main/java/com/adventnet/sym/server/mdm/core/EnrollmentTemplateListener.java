/*
 * Callback contract for components told when an enrollment template is invalidated, sharing the
 * "MDMEnrollment" logger.
 */
package com.adventnet.sym.server.mdm.core;

import java.util.logging.Logger;

public interface EnrollmentTemplateListener {
	public static final Logger logger = Logger.getLogger("MDMEnrollment");
	public void templateInvalidated(EnrollmentTemplateEvent templateEvent);
}
