/*
 * Renews the MDM signing root certificate once it is at least 365 days old. The creation time is
 * read as an epoch-millisecond string from a stored parameter. A missing value is logged as
 * severe, and any exception is logged as a warning.
 */
package com.adventnet.sym.server.mdm.task;

import com.adventnet.sym.server.mdm.certificates.signedcertificate.SignRootCertificateGenerator;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SignRootCARenewalTask {

    public Logger logger = Logger.getLogger("MDMIosEnrollmentClientCertificateLogger");

    public void executeCertificateRenewal() {

        try {

            String signingCertCreatedDate = SyMUtil.getSyMParameterFromDB("MDM_SIGN_CERT_CREATED_DATE");
            this.logger.log(Level.INFO, "Checking mdm signing certificate for renewal with created Date {0}", new Object[]{signingCertCreatedDate});

            if (signingCertCreatedDate != null) {
                // A non-numeric value throws NumberFormatException, which the catch block below
                // logs.
                long certificateCreatedDateInMilli = Long.parseLong(signingCertCreatedDate);
                long currentDateInMilli = new Date().getTime();

                long diffInMilli = currentDateInMilli - certificateCreatedDateInMilli;
                // Conversion truncates toward zero, so 364.9 days gives 364 and no renewal yet. A
                // creation time in the future gives a negative count.
                long diffInDays = TimeUnit.DAYS.convert(diffInMilli, TimeUnit.MILLISECONDS);

                if(diffInDays >= 365){
                    SignRootCertificateGenerator.renewCertificate();
                    logger.log(Level.INFO, "Signing Certificate Renewal Task Executed successfully");
                }

            } else {
                // Without the stored date, no renewal is attempted.
                this.logger.log(Level.SEVERE, "Mdm Signing certificate created date parameter not found!");
            }

        } catch (Exception e) {
            this.logger.log(Level.WARNING, "Error while Renewing SignRootCA {0}", new Object[]{e});
        }

    }
}
