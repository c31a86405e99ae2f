/*
 * Supplies the inherited AppCatalogUpdatesHandler logic with the group catalog table and resource
 * type 101.
 */
package com.me.mdm.server.apps.appupdatepolicy.core;

/**
 * The app catalog of groups (MdAppCatalogToGroup).
 */
public class AppUpdateToCGHandler extends AppCatalogUpdatesHandler {

    @Override
    protected String getCatalogTable() {
        return "MdAppCatalogToGroup";
    }

    @Override
    protected int getResourceType() {
        return 101;
    }
}
