// Stand-in for the server's caller controller: who makes a call (permissions are not enforced).
package com.renretec.aggregate.common.context;

public class CallerController {
    private final String username;

    public CallerController(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
