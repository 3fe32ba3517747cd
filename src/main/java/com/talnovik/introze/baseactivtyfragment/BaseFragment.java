/*
 * Lets a fragment run the host's share permission check and register itself for the result by
 * casting its activity to BaseActivity, so the host must be a BaseActivity. Both calls silently do
 * nothing while the fragment is not attached.
 */
package com.talnovik.introze.baseactivtyfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected final void checkReadWriteStoragePermissionForShare(String mediaType) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).checkReadWriteStoragePermissionForShare(mediaType);
        }
    }

    /**
     * Registering replaces any listener that another fragment set on the same activity.
     */
    protected final void setOnFragmentListener(FragmentBaseListener listener) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).setOnFragmentListener(listener);
        }
    }
}
