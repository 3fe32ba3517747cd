/*
 * Checks the storage-read, storage-write and camera permissions before a share and reports the
 * outcome for a media type. If all three are already granted, the result is delivered at once.
 * Otherwise all three are requested, and onRequestPermissionsResult reports a grant or a denial
 * later. Both paths send the outcome to the fragment listener when one is registered, and
 * otherwise to the activity's own overridable hooks. The listener and the pending media type are
 * kept in fields so the asynchronous result can reach the same receiver.
 */
package com.talnovik.introze.baseactivtyfragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class BaseActivity extends AppCompatActivity {

    private String mediaType;
    /**
     * Identifies this request in onRequestPermissionsResult; results with any other request code
     * fall through the switch and are ignored.
     */
    private static final int PERMISSION_REQUEST_SHARE = 127;
    /**
     * Set from a fragment through BaseFragment; when non-null it receives the outcome instead of
     * the activity hooks. Only one listener is held, and each registration replaces the previous
     * one.
     */
    private FragmentBaseListener fragmentBaseListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public final void setOnFragmentListener(FragmentBaseListener listener) {
        fragmentBaseListener = listener;
    }

    public void checkReadWriteStoragePermissionForShare(String mediaType) {
        // Stored because a grant may arrive later in onRequestPermissionsResult, which otherwise
        // has no way to know the media type; a newer call overwrites it.
        this.mediaType = mediaType;
        int readStorage = ContextCompat.checkSelfPermission(BaseActivity.this.getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStorage = ContextCompat.checkSelfPermission(BaseActivity.this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readCamera = ContextCompat.checkSelfPermission(BaseActivity.this.getApplicationContext(), Manifest.permission.CAMERA);
        // All three must be granted. If even one is missing, all three are requested again
        // together.
        if (readStorage == PackageManager.PERMISSION_GRANTED &&
                writeStorage == PackageManager.PERMISSION_GRANTED && readCamera == PackageManager.PERMISSION_GRANTED) {
            if(fragmentBaseListener != null){
                fragmentBaseListener.onReadWriteStoragePermissionAllowShare(mediaType);
            }else {
                readWriteStoragePermissionAllow(mediaType);
            }
        } else {
            // The order of this array fixes the order of grantResults: index 0 is read, 1 is write
            // and 2 is camera.
            ActivityCompat.requestPermissions(BaseActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, PERMISSION_REQUEST_SHARE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SHARE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    // The indices follow the permission order given to requestPermissions in
                    // checkReadWriteStoragePermissionForShare.
                    boolean readStoragePermission = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    boolean writeStoragePermission = (grantResults[1] == PackageManager.PERMISSION_GRANTED);
                    boolean cameraPermission = (grantResults[2] == PackageManager.PERMISSION_GRANTED);
                    if (readStoragePermission && writeStoragePermission && cameraPermission) {
                        if(fragmentBaseListener != null){
                            fragmentBaseListener.onReadWriteStoragePermissionAllowShare(mediaType);
                        }else {
                            readWriteStoragePermissionAllow(mediaType);
                        }

                    } else {
                        if(fragmentBaseListener != null){
                            fragmentBaseListener.onReadWriteStoragePermissionDenyShare(mediaType);
                        }else {
                            readWriteStoragePermissionDeny(mediaType);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Called on a grant only when no fragment listener is set; it is empty, so nothing happens
     * unless a subclass overrides it.
     */
    protected void readWriteStoragePermissionAllow(String mediaType) {

    }

    /**
     * Called on a denial only when no fragment listener is set; it is empty unless a subclass
     * overrides it.
     */
    protected void readWriteStoragePermissionDeny(String mediaType) {
    }
}
