package com.adventnet.sym.webclient.message;

/**
 * The scope-of-management message names that CommonMsgConstants and PatchMsgConstants build on. No
 * message name of this part is read by the code in this tree, so it declares none.
 */
public class SoMMsgConstants {
}
