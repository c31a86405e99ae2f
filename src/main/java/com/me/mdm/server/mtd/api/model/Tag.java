package com.me.mdm.server.mtd.api.model;

/**
 * A group of the MTD tag type (GROUP_TYPE 11).
 */
public class Tag extends Group {
}
