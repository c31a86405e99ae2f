package com.me.devicemanagement.framework.webclient.search;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The search boxes' suggestion classes (SuggestQueryIfc), by the id a search box uses, as listed in
 * suggest-search.properties beside this class.
 */
public class SuggestSearchHandler {

    private static final Logger LOGGER = Logger.getLogger(SuggestSearchHandler.class.getName());
    private static final Properties CLASSES = new Properties();

    static {
        try (InputStream in = SuggestSearchHandler.class.getResourceAsStream("suggest-search.properties")) {
            if (in != null) {
                CLASSES.load(in);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Unable to read the suggestion classes", ex);
        }
    }

    /** The suggestion class of the search box; null when the id names none. */
    public String getClassNameFromId(String id) {
        return id == null ? null : CLASSES.getProperty(id);
    }
}
