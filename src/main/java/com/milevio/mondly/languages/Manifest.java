/*
 * Holds this package's custom permission names as string constants for code that checks or
 * declares them.
 */
package com.milevio.mondly.languages;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.milevio.mondly.languages.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE="com.milevio.mondly.languages.permission.RECEIVE_ADM_MESSAGE";
    }
}
