/*
 * Supplies the inherited AppCatalogUpdatesHandler logic with the user catalog table and resource
 * type 2.
 */
package com.me.mdm.server.apps.appupdatepolicy.core;

/**
 * The app catalog of users (MdAppCatalogToUser).
 */
public class AppUpdatesToUserHandler extends AppCatalogUpdatesHandler {

    @Override
    protected String getCatalogTable() {
        return "MdAppCatalogToUser";
    }

    @Override
    protected int getResourceType() {
        return 2;
    }
}
