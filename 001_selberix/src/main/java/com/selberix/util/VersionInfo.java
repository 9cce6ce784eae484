/*
 * Supplies fixed version and build constants for the client and for the JDBC level it reports,
 * read through static getters that share no mutable state and need no call order.
 */
package com.selberix.util;

public class VersionInfo {
    /**
     * The string orders its parts as major.minor.patch.build, so patch 5 comes before build 953.
     * It is not built from the int constants below, so it must be edited alongside them.
     */
    private static final String CLIENT_VERSION = "2015.2.5.953";
    private static final int MAJOR_VERSION = 2015;
    private static final int MINOR_VERSION = 2;
    private static final int BUILD_NUMBER = 953;
    private static final int PATCH_NUMBER = 5;
    private static final String JAR_FILE_NAME = "cachejdbc.jar";
    /**
     * Kept apart from the JDBC major and minor numbers, so all three must change together.
     */
    private static final String JDBC_VERSION = "4.2";
    private static final int JDBC_MAJOR_VERSION = 4;
    private static final int JDBC_MINOR_VERSION = 2;
    private static final String COMPILED_AT = "Fri 02/17/2017 20:54:43.69";
    
    public static final String getJDBCVersion() {
        return JDBC_VERSION;
    }

    public static final int getJDBCMajorVersion() {
        return JDBC_MAJOR_VERSION;
    }

    public static final int getJDBCMinorVersion() {
        return JDBC_MINOR_VERSION;
    }

    public static final int getMinorVersion() {
        return MINOR_VERSION;
    }

    public static final int getMajorVersion() {
        return MAJOR_VERSION;
    }

    public static final int getBuildNumber() {
        return BUILD_NUMBER;
    }

    public static final int getPatchNumber() {
        return PATCH_NUMBER;
    }

    public static final String getClientVersion() {
        return CLIENT_VERSION;
    }
	
    public static final String getJarFileName() {
        return JAR_FILE_NAME;
    }
    
    /**
     * Returns a literal fixed in source, not a time read when the code runs.
     */
    public static final String compiledAt() {
        return COMPILED_AT;
    }
}
