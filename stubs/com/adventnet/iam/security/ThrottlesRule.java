// Stand-in for the maker's request-security library: a named group of throttle rules of an action.
package com.adventnet.iam.security;

public class ThrottlesRule {

    public enum KeyType { URL, IP, USER }

    private final String name;

    public ThrottlesRule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
