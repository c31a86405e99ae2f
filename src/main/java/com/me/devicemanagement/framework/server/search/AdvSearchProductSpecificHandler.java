package com.me.devicemanagement.framework.server.search;

import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The edition's part of the advanced search, called when the licensed product or edition changes
 * (the licence handlers on start and on migration, DCLicenseListenerImpl on an edition change).
 * The search's indexer (which reads the product's pages and documents into its index files) is
 * not in this tree, so the plainest working form is kept here: updateMainIndexFile records in the
 * server parameters that the main index is to be rebuilt, whether the product's documents go into
 * it, and why, for the indexer to pick up; disableAdvSearchForCertainEdition switches the search
 * off for the free edition and on for the others (SearchConfiguration).
 * A product sets its own subclass under DM_SEARCH_PRODUCT_SPECIFIC_HANDLER_CLASS.
 */
public class AdvSearchProductSpecificHandler {

    static final String MAIN_INDEX_UPDATE_PARAM = "ADV_SEARCH_MAIN_INDEX_UPDATE";
    static final String MAIN_INDEX_DOCS_PARAM = "ADV_SEARCH_MAIN_INDEX_DOCS";

    private static final Logger LOGGER = Logger.getLogger("AdvSearchError");

    /**
     * Marks the main index for rebuilding.
     * @param includeDocs whether the product's documents are indexed with its pages (true only when the full
     *                    product is licensed, as on migrating to it)
     * @param reason      why, e.g. "DCM startup" or "Migrated to DC"
     */
    public void updateMainIndexFile(Boolean includeDocs, String reason) {
        LOGGER.log(Level.INFO, "Main index of the advanced search to be updated ({0}), documents included: {1}", new Object[]{reason, includeDocs});
        SyMUtil.updateSyMParameter(MAIN_INDEX_DOCS_PARAM, String.valueOf(Boolean.TRUE.equals(includeDocs)));
        SyMUtil.updateSyMParameter(MAIN_INDEX_UPDATE_PARAM, reason);
    }

    /** Switches the advanced search off for the free edition, and back on for the others. */
    public void disableAdvSearchForCertainEdition() {
        boolean free = LicenseProvider.getGeneralLicenseAPI().isFreeLicense();
        SearchConfiguration.getConfiguration().setSearchEnabled(!free);
    }
}
