package com.adventnet.sym.server.som;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.sym.server.patch.filter.EolSystemsViewFilterHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The end-of-life groups of Windows in the update data's "end_of_life_os": Windows 11 and Windows
 * 10 (each a list of service packs and editions) and the legacy versions (one list of OS names a
 * version). A group's key is its name in lower case.
 */
public enum EolOSName implements OSTypeMapper {

    WINDOWS_11, WINDOWS_10, LEGACY;

    private static final Logger LOGGER = Logger.getLogger(EolOSName.class.getName());

    @Override
    public Criteria getEoLCriteria(String tableAlias) {
        return EolSystemsViewFilterHandler.getWindowsEoLSystemsCriteria(name().toLowerCase(Locale.ROOT), tableAlias, true);
    }

    /** One legacy version; its key under "legacy" is its name in lower case. */
    public enum Legacy implements OSTypeMapper {

        WINDOWS_XP, WINDOWS_VISTA, WINDOWS_7, WINDOWS_8, WINDOWS_8_1;

        @Override
        public Criteria getEoLCriteria(String tableAlias) {
            try {
                String eolData = ApiFactoryProvider.getCommonUpdatesAPI().getValue("end_of_life_os");
                if (eolData == null) {
                    return null;
                }
                JSONObject legacy = new JSONObject(eolData).optJSONObject("legacy");
                JSONArray osNames = legacy == null ? null : legacy.optJSONArray(name().toLowerCase(Locale.ROOT));
                if (osNames == null || osNames.length() == 0) {
                    return null;
                }
                List<String> names = new ArrayList<>();
                for (int i = 0; i < osNames.length(); i++) {
                    names.add(osNames.getString(i));
                }
                return new Criteria(Column.getColumn(tableAlias, "OS_NAME"), names.toArray(new String[0]), QueryConstants.IN);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "The end-of-life data of " + name() + " cannot be read", ex);
                return null;
            }
        }
    }
}
