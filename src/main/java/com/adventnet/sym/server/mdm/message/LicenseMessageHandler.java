/*
 * Reports a Boolean status for a customer from the enrollment license-limit check, giving false
 * when the limit is reached and true otherwise.
 */
package com.adventnet.sym.server.mdm.message;

import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseMessageHandler implements MessageListener {
	public static Logger logger = Logger.getLogger("MDMLogger");
	@Override
	public Boolean getMessageStatus(Long customerId) {
		try {
            if (MDMEnrollmentUtil.isLicenseLimitReached(customerId)) {
                return false;
            }
            return true;
        }
        catch (final Exception ex) {
        	// A failed check also yields false, the same result as a reached limit.
        	logger.log(Level.SEVERE, "Exception while getting details if mobile device license has reached", ex);
			return false;
        }
	}

}
