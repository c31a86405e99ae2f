package com.adventnet.sym.webclient.patch;

/**
 * The patch messages' handler under its older name, which the message handlers of patch and
 * inventory log under: the same handler as PatchMsgHandler.
 */
public class PatchMessageHandler extends PatchMsgHandler {
}
