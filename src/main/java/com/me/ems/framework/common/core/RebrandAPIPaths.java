package com.me.ems.framework.common.core;

/**
 * Paths of the rebranding API; each product adds its own in a subclass.
 */
public class RebrandAPIPaths {
}
