/*
 * Runs one Android runtime permission request at a time for a PermissionType and reports the
 * result through permissionCallback. requestPermission either completes at once with true or
 * records the type and asks the system. onRequestPermissionsResult matches the returned names
 * against that recorded type and posts the result to the UI thread. permissionCallback must be set
 * before either method runs.
 */
package com.milevio.permissions;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

public class PermissionFragment extends Fragment {

    private PermissionType _requestedPermission;
    public PermissionManager.PermissionCallback permissionCallback;



    public void requestPermission(PermissionType permissionType, int requestId){

        // Types whose name is NOT_DEFINED_TAG never reach the system and count as granted;
        // _requestedPermission keeps its old value.
        if (permissionType.getPermissionName().equals(PermissionType.NOT_DEFINED_TAG)){
            permissionCallback.onComplete(true);
            return;
        }

        _requestedPermission = permissionType;
        requestPermissions(new String[]{permissionType.getPermissionName()}, requestId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissionsName, @NonNull int[] grantResults) {

        boolean isGranted = false;

        for (int i=0;i<permissionsName.length;i++){
            String permissionName = permissionsName[i];

            // Each returned name is mapped back through getPermission and compared with the
            // recorded type.
            if (_requestedPermission != PermissionType.getPermission(permissionName)){
                continue;
            }

            if (grantResults[i] == PackageManager.PERMISSION_GRANTED){
                isGranted = true;
            }else{
                isGranted = false;
            }

            // Only the first matching entry decides the result; with no match, such as empty
            // arrays, false is reported.
            break;
        }

        final boolean finalIsGranted = isGranted;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                permissionCallback.onComplete(finalIsGranted);
            }
        });
    }
}
