package com.me.dc.som.core;

/**
 * The base of DCAPIConstants, where the scope of management keeps its own DC API error codes and
 * payload keys. The DC API reads all of its codes and keys through DCAPIConstants.
 */
public class SoMDCAPIConstants {
}
