// Stand-in for the maker's platform security library: how much a request weighs, and on whom.
package com.zoho.security.apiimpact;

public class APIImpact {

    public enum ImpactScope { USER, ORG, SERVER }

    private final int impact;
    private final ImpactScope scope;

    public APIImpact(int impact, ImpactScope scope) {
        this.impact = impact;
        this.scope = scope;
    }

    public int getImpact() {
        return impact;
    }

    public ImpactScope getScope() {
        return scope;
    }
}
