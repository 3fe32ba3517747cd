/*
 * Receives BaseActivity's share permission outcome, with the media type that was requested.
 */
package com.talnovik.introze.baseactivtyfragment;

public interface FragmentBaseListener {
    void onReadWriteStoragePermissionAllowShare(String mediaType);
    void onReadWriteStoragePermissionDenyShare(String mediaType);
}
