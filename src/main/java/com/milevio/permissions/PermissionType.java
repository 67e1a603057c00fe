/*
 * Maps each permission kind to its Android manifest permission string and back again. The static
 * block fills permissionName once all constants exist. Unknown and SpeechRecognition get
 * NOT_DEFINED_TAG, which callers treat as needing no system request. getPermission returns Unknown
 * for any unmatched string, so it never returns SpeechRecognition.
 */
package com.milevio.permissions;

import android.Manifest;

public enum PermissionType
{
    /**
     * Order matters because PermissionManager looks up values() by the caller's integer id: 0 is
     * Unknown and 5 is ReadExternalStorage.
     */
    Unknown,
    Microphone,
    Camera,
    SpeechRecognition,
    WriteExternalStorage,
    ReadExternalStorage;

    public static String NOT_DEFINED_TAG = "NOT_DEFINED";
    static
    {
        Microphone.permissionName = "android.permission.RECORD_AUDIO";
        Camera.permissionName = "android.permission.CAMERA";
        SpeechRecognition.permissionName = NOT_DEFINED_TAG;
        Unknown.permissionName = NOT_DEFINED_TAG;
        WriteExternalStorage.permissionName = "android.permission.WRITE_EXTERNAL_STORAGE";
        ReadExternalStorage.permissionName = "android.permission.READ_EXTERNAL_STORAGE";
    }

    private String permissionName;

    /** @return the permission name of the PermissionType */
    public String getPermissionName(){
        return permissionName;
    }

    /**
     * Extract a permission from a string
     * @return the matching PermissionType
     */
    public static PermissionType getPermission(String permissionName) {
        // Uses exact string equality with the Manifest constants, which hold the same strings as
        // the literals above; a null argument throws.
        return permissionName.equals(Manifest.permission.RECORD_AUDIO) ? Microphone :
                permissionName.equals(Manifest.permission.CAMERA) ? Camera :
                        permissionName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ? WriteExternalStorage :
                            permissionName.equals(Manifest.permission.READ_EXTERNAL_STORAGE) ? ReadExternalStorage :
                                    Unknown;
    }
}
