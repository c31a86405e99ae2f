package com.me.devicemanagement.framework.webclient.api.util;

/**
 * Constants of the console's APIs, which the modules' API constant classes implement to use them unqualified.
 */
public interface APIConstants {
}
