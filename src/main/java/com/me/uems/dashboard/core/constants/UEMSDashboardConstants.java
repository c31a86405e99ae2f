package com.me.uems.dashboard.core.constants;

/**
 * Flag values of the dashboard's card tables (1 is set).
 */
public class UEMSDashboardConstants {

    /** The card shows its filter. */
    public static final Integer SHOW_FILTER = 1;
    public static final Integer CARD_LOCK_TRUE = 1;
    public static final Integer CARD_NOMOVE_TRUE = 1;
    public static final Integer CARD_NORESIZE_TRUE = 1;
}
