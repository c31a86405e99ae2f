package com.adventnet.sym.server.util;

/**
 * The scope-of-management server constants that DCServerConstants builds on. No constant of this
 * part is read by the code in this tree, so it declares none.
 */
public class SoMServerConstants {
}
