/*
 * Holds one browser favourite entry, parsed from a request map and written as an IEFavoritesConfig
 * row. setConfigProps must run before getRow, or the defaults (an add with empty strings) are
 * written. The caller supplies the config data item ID, since this class does not build its own
 * parent row.
 */
package com.me.dc.configuration.api.v1.service.config;

import com.adventnet.persistence.Row;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;

import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BrowserFavourites {
    /**
     * Map keys read by setConfigProps; URL is upper case, unlike the others.
     */
    public static final String OPERATION       = "operation";
    public static final String NAME            = "name";
    public static final String FOLDER          = "folder";
    public static final String URL             = "URL";

    public String         operationString = "add";
    public String         name            = "";
    public String         folder          = "";
    public String         url             = "";
    /**
     * Numeric form of operationString written to ACTION; the default of 1 matches the default
     * "add".
     */
    public Integer        operation       = 1;

    private static Logger configActionlog = Logger
                                                  .getLogger("ConfigActionLogger");

    public void setConfigProps(LinkedHashMap configHash, Properties props)
            throws DCAPIException {
        // The check below ignores case, so "ADD" and "Add" also give 1; any other text, such as
        // "delete", gives 2.
        this.operationString = (configHash.get(OPERATION) == null) ? "add"
                : (String) configHash.get(OPERATION);
        // 1 = add, 2 = any other operation
        if (this.operationString.equalsIgnoreCase("add")) {
            this.operation = 1;
        } else {
            this.operation = 2;
        }

        this.name = (configHash.get(NAME) == null) ? "" : (String) configHash
                .get(NAME);
        this.folder = (configHash.get(FOLDER) == null) ? "" : (String) configHash
                .get(FOLDER);
        // The URL is required only for adds; for other operations url keeps its earlier value, ""
        // on a fresh instance.
        if (this.operation == 1) {
            if (configHash.get(URL) == null) {
                configActionlog.log(Level.WARNING, "Input fields missing in Browser Config...");
                throw new DCAPIException(DCAPIErrorCodes.CONFIG_FORM_INPUT_MISSING, "dc.config.errormsg.input_missing",
                        new String[0]);
            }
            this.url = (String) configHash.get(URL);
        }
    }

    /**
     * Copies the current fields into a new row, with ACTION holding the 1 or 2 code rather than
     * the operation text.
     */
    public Row getRow(Object configDataItemId) {
        Row ieFavoriteRow = new Row("IEFavoritesConfig");
        ieFavoriteRow.set("CONFIG_DATA_ITEM_ID", configDataItemId);
        ieFavoriteRow.set("ACTION", this.operation);
        ieFavoriteRow.set("FAVORITE_NAME", this.name);
        ieFavoriteRow.set("FOLDER_PATH", this.folder);
        ieFavoriteRow.set("TARGET_URL", this.url);
        return ieFavoriteRow;
    }
}
