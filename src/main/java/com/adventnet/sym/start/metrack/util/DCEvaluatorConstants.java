package com.adventnet.sym.start.metrack.util;

/**
 * The keys of the desktop modules' evaluation (trial usage) tracking, which DCEvaluatorUtil
 * implements. No key of this part is read by the code in this tree, so it declares none.
 */
public interface DCEvaluatorConstants {
}
