package com.me.dc.rebrand.core;

import java.util.Map;

/**
 * Saves the rebranding of the product: the logos and names the console and the agents show.
 */
public interface RebrandSaveAPI {

    boolean save(Map rebrandDetails) throws Exception;

    Map getRebrandDetails() throws Exception;

    boolean saveWebconsoleMSP(Map rebrandDetails) throws Exception;
}
