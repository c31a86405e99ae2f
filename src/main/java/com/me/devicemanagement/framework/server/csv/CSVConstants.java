package com.me.devicemanagement.framework.server.csv;

/**
 * The common base of the modules' CSV import constants (MDMCSVConstants and the like); the keys the imports
 * use are declared in the subclasses, this base holds none of its own.
 */
public class CSVConstants {
}
