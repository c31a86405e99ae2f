/*
 * Declares one method that maps a document id, a session id and two strings to a String.
 */
package com.me.mdm.server.doc;

public interface DocViewApi {
    String getDocViewUrl(int docId, long sessionId, String eid, String ovr);
}
