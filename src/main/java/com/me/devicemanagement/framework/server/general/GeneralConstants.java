package com.me.devicemanagement.framework.server.general;

/**
 * Constants shared by the framework's general settings and the classes that implement this interface to use
 * them unqualified.
 */
public interface GeneralConstants {
}
