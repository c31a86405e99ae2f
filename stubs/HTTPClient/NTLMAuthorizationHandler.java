// Stand-in for the NTLM handler that the HTTPClient library (HTTPClient:HTTPClient, served) lacks:
// answers challenges as the library's default handler does, with the credentials of its prompter.
package HTTPClient;

public class NTLMAuthorizationHandler extends DefaultAuthHandler {

    /** Installs the prompter that answers for this handler; returns the one it replaces. */
    public static synchronized AuthorizationPrompter setAuthorizationPrompter(AuthorizationPrompter prompter) {
        return DefaultAuthHandler.setAuthorizationPrompter(prompter);
    }
}
