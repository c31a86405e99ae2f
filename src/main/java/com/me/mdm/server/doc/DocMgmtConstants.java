package com.me.mdm.server.doc;

/**
 * Base of the document management key classes; DocAPIConstants extends it with the keys of the
 * document API. The files of this tree name no constant of its own.
 */
public class DocMgmtConstants {
}
