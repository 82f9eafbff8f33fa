/*
 * Requests the permission as soon as the fragment is created; the answer arrives later through the
 * callback, so any bind happens after the caller has returned.
 */
package com.zalnobex.ibeacon;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Asks for coarse location, binds the plug-in when it is granted and then removes itself.
 */
public class PermissionRequestFragment extends Fragment {

    private static final int REQUEST_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result means the request was interrupted; like a denial, it skips the bind.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            BeaconService service = BeaconService.getInstance();
            service.getBeaconManager().bind(service);
        }
        // Removed on either answer, so no fragment outlives its request.
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
