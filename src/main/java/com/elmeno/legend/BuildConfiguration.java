/*
 * Constants for a release build: version code and name, the commit hash that also ends the version
 * name, the application id, the build type, the flavor and the file provider authority.
 */
package com.elmeno.legend;

final public class BuildConfiguration {

    public static final String FLAVOR = "";

    public static final String GIT_SHA = "b1cbe6a";

    /**
     * Parsed from a string literal, so it is false in this build.
     */
    public static final boolean DEBUG = Boolean.parseBoolean("false");

    public static final int VERSION_CODE =  1070204;

    public static final String VERSION_NAME = "1.7.2.677-b1cbe6a";

    public static final String APPLICATION_ID = "com.elmeno.legend";

    public static final String BUILD_TYPE = "release";

    public static final String FILE_AUTHORITY = "com.elmeno.legend.files";

}
