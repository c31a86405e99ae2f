package com.me.dc.server.factory;

/**
 * One value a lite filter offers: the key the filter sends and the name the page shows.
 */
public interface DCLiteFilterValueApi<K, V> {

    K getKey();

    V getDisplayName();
}
