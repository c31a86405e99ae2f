// Stand-in for the maker's view framework: the account signed in on the current thread.
package com.adventnet.client.util.web;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

public class WebClientUtil {

    /** The account id of the signed-in user; null when nobody is signed in. */
    public static Long getAccountId() {
        Credential credential = AuthUtil.getUserCredential();
        return credential == null ? null : credential.getAccountId();
    }
}
