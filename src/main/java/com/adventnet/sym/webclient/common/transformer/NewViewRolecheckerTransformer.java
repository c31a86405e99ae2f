package com.adventnet.sym.webclient.common.transformer;

/**
 * Column transformer of the product's web-console (new) table views; see RolecheckerTransformer.
 */
public class NewViewRolecheckerTransformer extends RolecheckerTransformer {
}
