package com.adventnet.sym.webclient.common.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;

/**
 * Column transformer of the product's table views. The role checks of each view (which columns a
 * user sees, which actions a cell offers) are made by the view's own subclass, on top of the
 * framework's rendering here.
 */
public class RolecheckerTransformer extends DefaultTransformer {
}
