package com.me.dc.server.factory;

/**
 * The OSD add-on's calls that scope of management needs. The calls the product makes are all
 * declared by DCOSDApi, which extends this type; the add-on supplies the implementation.
 */
public interface SoMOSDApi {
}
