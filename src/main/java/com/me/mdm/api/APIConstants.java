package com.me.mdm.api;

/**
 * Keys of the MDM API request and response JSON; each module's ApiConstants extends it with its own.
 */
public class APIConstants {
}
