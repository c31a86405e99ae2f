package com.me.dc.configuration.core;

/**
 * Empty interface; declares no constants or methods for implementers.
 */
public interface ConfigKeyConstants {
}
