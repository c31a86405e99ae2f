package com.me.ems.framework.common.api.utils;

import com.adventnet.i18n.I18N;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The translated texts a page that works before sign-in (the login page, the app catalog ...)
 * needs, by module. Which message keys a module uses is set in i18n-modules.properties beside
 * this class: "&lt;module&gt;=key1,key2,prefix.*" (a trailing ".*" takes every key starting with
 * the prefix). Texts come from the application's messages in the locale asked for.
 */
public final class I18NForModulesUtil {

    private static final Logger LOGGER = Logger.getLogger(I18NForModulesUtil.class.getName());
    private static final String MODULES_FILE = "i18n-modules.properties";
    private static final Properties MODULES = new Properties();

    static {
        try (InputStream in = I18NForModulesUtil.class.getResourceAsStream(MODULES_FILE)) {
            if (in != null) {
                MODULES.load(in);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Cannot read " + MODULES_FILE, ex);
        }
    }

    private I18NForModulesUtil() {
    }

    /**
     * Key to translated text for every key of the modules, in the order the modules list them.
     *
     * @param modules the modules (unknown ones give nothing)
     * @param productSpecific when true, keys set for "&lt;module&gt;.&lt;product code&gt;" are added too
     * @param keyWhenMissing when true, a key with no text maps to itself; otherwise it is left out
     * @param locale the language; null for the default
     */
    public static Map<String, String> getI18NForLoginModule(List<String> modules, Boolean productSpecific, Boolean keyWhenMissing, Locale locale) {
        Map<String, String> texts = new LinkedHashMap<>();
        if (modules == null) {
            return texts;
        }
        ResourceBundle bundle = I18N.getResourceBundleFromCache("i18n.messages", locale == null ? I18N.getLocale() : locale);
        String productCode = null;
        if (Boolean.TRUE.equals(productSpecific)) {
            try {
                productCode = com.me.devicemanagement.framework.webclient.common.ProductUrlLoader.getInstance().getValue("productcode");
            } catch (Exception ex) {
                productCode = null;
            }
        }
        for (String module : modules) {
            List<String> entries = new ArrayList<>(split(MODULES.getProperty(module)));
            if (productCode != null) {
                entries.addAll(split(MODULES.getProperty(module + "." + productCode)));
            }
            for (String entry : entries) {
                if (entry.endsWith(".*")) {
                    String prefix = entry.substring(0, entry.length() - 1);
                    Enumeration<String> keys = bundle.getKeys();
                    while (keys.hasMoreElements()) {
                        String key = keys.nextElement();
                        if (key.startsWith(prefix)) {
                            texts.put(key, bundle.getString(key));
                        }
                    }
                } else {
                    try {
                        texts.put(entry, bundle.getString(entry));
                    } catch (MissingResourceException ex) {
                        if (Boolean.TRUE.equals(keyWhenMissing)) {
                            texts.put(entry, entry);
                        }
                    }
                }
            }
        }
        return texts;
    }

    private static List<String> split(String value) {
        List<String> list = new ArrayList<>();
        if (value != null) {
            for (String part : value.split(",")) {
                if (!part.trim().isEmpty()) {
                    list.add(part.trim());
                }
            }
        }
        return list;
    }
}
