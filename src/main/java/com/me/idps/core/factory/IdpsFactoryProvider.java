package com.me.idps.core.factory;

import com.adventnet.sym.winaccess.ADAccessProvider;
import com.me.idps.core.model.DomainModel;
import com.me.idps.core.oauth.OauthImpl;

/**
 * The directory access of each directory kind (DMDomain CLIENT_ID). Active Directory (2) is reached through the
 * server's AD access provider, whose answer on the domain's controller decides, and has no OAuth sign-in. The
 * cloud directories (3 Azure AD, 101 G Suite, 301 Okta) are signed in to over OAuth, whose kind is the directory
 * kind; they are outside services this server does not reach, so their domains never answer here.
 */
public class IdpsFactoryProvider {

    public static final int ACTIVE_DIRECTORY = 2;

    public static final int AZURE_AD = 3;

    public static final int GSUITE = 101;

    public static final int OKTA = 301;

    public static IdpsAccessAPI getIdpsAccessAPI(int directoryType) {
        if (directoryType == ACTIVE_DIRECTORY) {
            return new IdpsAccessAPI() {
                @Override
                public boolean isADDomainReachable(DomainModel domainModel) {
                    return domainModel != null
                            && Boolean.parseBoolean(ADAccessProvider.getInstance().getDCStatus(domainModel.getName()).getProperty("status"));
                }

                @Override
                public int getOAuthType() {
                    throw new UnsupportedOperationException("Active Directory has no OAuth sign-in");
                }
            };
        }
        if (!isOauthDirectory(directoryType)) {
            throw new IllegalArgumentException("No directory access for the kind " + directoryType);
        }
        return new IdpsAccessAPI() {
            @Override
            public boolean isADDomainReachable(DomainModel domainModel) {
                return false;
            }

            @Override
            public int getOAuthType() {
                return directoryType;
            }
        };
    }

    /** The OAuth sign-in of the kind getOAuthType gives. */
    public static OauthImpl getOauthImpl(int oauthType) {
        if (!isOauthDirectory(oauthType)) {
            throw new IllegalArgumentException("No OAuth sign-in for the kind " + oauthType);
        }
        return new OauthImpl(oauthType);
    }

    private static boolean isOauthDirectory(int directoryType) {
        return directoryType == AZURE_AD || directoryType == GSUITE || directoryType == OKTA;
    }
}
