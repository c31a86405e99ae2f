package com.adventnet.sym.webclient.common.metaqueryfw;

/**
 * Rebuilds a view's query from its base, meta and reference queries; the meta-query framework's
 * DynamicViewQueryGeneratorUtil under this package.
 */
public class DynamicViewQueryGeneratorUtil extends com.me.mdm.scalability.metaqueryfw.DynamicViewQueryGeneratorUtil {
}
