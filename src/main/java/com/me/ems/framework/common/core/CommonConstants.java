package com.me.ems.framework.common.core;

/**
 * Constants shared by the framework's REST layer; each product adds its own in a subclass.
 */
public class CommonConstants {
}
