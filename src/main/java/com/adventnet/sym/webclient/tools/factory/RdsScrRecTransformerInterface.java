/*
 * Declares two default methods that each throw an Exception, so an implementation has to override
 * both checkIfColumnRendererable and renderCell before either is called.
 */
package com.adventnet.sym.webclient.tools.factory;

import com.adventnet.client.components.web.TransformerContext;

public interface RdsScrRecTransformerInterface {

    default boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        throw new Exception("Invalid implementation is called");
    }

    default void renderCell(TransformerContext tableContext) throws Exception {
        throw new Exception("Invalid implementation is called");
    }
}
