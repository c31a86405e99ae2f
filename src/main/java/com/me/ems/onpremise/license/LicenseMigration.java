package com.me.ems.onpremise.license;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The migration of an uploaded licence file before it is validated. Converting a licence file of an
 * older format is the work of the maker's licence library, which this build does not hold: the file
 * is left exactly as uploaded, so its validation (whose stand-in refuses) sees it as given and no
 * migration changes what a licence allows.
 */
public class LicenseMigration {

    private static final Logger LOGGER = Logger.getLogger("LicenseLogger");

    public static void handleMigration(String licensePath) {
        LOGGER.log(Level.INFO, "Licence file {0} is validated as uploaded; this build migrates no licence file", licensePath);
    }
}
