// Stands in for the maker's licence library, which no registry serves. Licence files are not read or
// validated here: every reading and validating call refuses, so the product's licence checks stay in force.
package com.adventnet.tools.prevalent;

import java.util.HashMap;
import java.util.Map;

/** The content of a licence file: its details by id and its users by name. */
public class DataClass {

    private final Map<String, Details> details = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();

    public Details getDetails(String id) {
        return details.get(id);
    }

    public User getUserObject(String userName) {
        return users.get(userName);
    }
}
