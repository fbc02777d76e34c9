// Stand-in for the server's permission checker (permissions are stored, not enforced).
package com.renretec.aggregate.common.security;

public class ServerPermissionChecker {
    public static String getManagerPermissions() {
        return "manager";
    }
}
