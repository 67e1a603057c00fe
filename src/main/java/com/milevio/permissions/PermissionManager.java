package com.milevio.permissions;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class PermissionManager {

    public interface PermissionCallback {
        void onComplete(boolean isGranted);
    }

    /**
     * Every request uses this one code. Results are matched by permission name, not by code.
     */
    private static final int REQUEST_ID = 1000;
    private PermissionFragment _permissionFragment;

    /** Constructor which will add the PermissionFragment instance to the specified Activity
     * @param activity the PermissionFragment will be added to this Activity
     */
    public PermissionManager(Activity activity, PermissionCallback completionCallback){
        // The other methods need this fragment to be attached. commit() only schedules the add, so
        // it is attached later.
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        _permissionFragment = new PermissionFragment();
        _permissionFragment.permissionCallback = completionCallback;

        fragmentTransaction.add(_permissionFragment, "fragment_permission");
        fragmentTransaction.commit();
    }

    /** Check if permission is granted
     * @param permissionId the permission id
     * @return true if the permission is granted, false otherwise
     */
    public boolean isPermissionGranted(int permissionId){
        // permissionId is the PermissionType ordinal, for example 2 for Camera. An id outside the
        // enum throws ArrayIndexOutOfBoundsException.
        PermissionType permissionToCheck = PermissionType.values()[permissionId];

        //permissions without a system name are treated as granted
        if (permissionToCheck.getPermissionName().equals(PermissionType.NOT_DEFINED_TAG)){
            return true;
        }

        return _permissionFragment.getContext().checkCallingOrSelfPermission(permissionToCheck.getPermissionName()) == PackageManager.PERMISSION_GRANTED;
    }

    /** Check if should show rational of the permission
     * @param permissionId the permission id
     * @return true if rational should be shown, otherwise false
     */
    public boolean shouldShowRational(int permissionId){
        PermissionType permissionToCheck = PermissionType.values()[permissionId];

        // Types with no system name report true here as well as in isPermissionGranted.
        if (permissionToCheck.getPermissionName().equals(PermissionType.NOT_DEFINED_TAG)){
            return true;
        }

        return _permissionFragment.shouldShowRequestPermissionRationale(permissionToCheck.getPermissionName());
    }

    /** Requests a privilege
     * @param permissionId the permission id
     */
    public void requestPermission(int permissionId){
        // The result comes back later through the callback given to the constructor, not from this
        // call.
        PermissionType permissionToRequest = PermissionType.values()[permissionId];
        _permissionFragment.requestPermission(permissionToRequest, REQUEST_ID);
    }


    /**
     * Opens the system details page for this app's package, where the user can change permissions
     * that are no longer requested through the dialog.
     */
    public void openSettings(){
        Activity currentActivity = _permissionFragment.getActivity();
        String packageName = currentActivity.getPackageName();
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Starts the settings page in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        currentActivity.startActivity(intent);
    }
}
