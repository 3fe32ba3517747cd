/*
 * Shows a full-screen list of country names and reports the tapped one back to
 * PhoneVerificationActivity. The list is the activity's own countryList, reached through its
 * static phoneVerificationActivity field, so that field must be set before the dialog is shown. A
 * tap stores the name, a picked flag and the row index in static fields, calls updateUi on the
 * activity and closes the dialog. Because those fields are static, they outlive this instance and
 * are shared by every copy of the dialog.
 */
package com.talnovik.introze.loginflow.countrypicker;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talnovik.introze.PhoneVerificationActivity;
import com.talnovik.introze.R;
import com.viethoa.RecyclerViewFastScroller;
import com.viethoa.models.AlphabetItem;

import java.util.ArrayList;
import java.util.List;

public class CountryDialogFragment extends DialogFragment {

    /**
     * Holds the dialog built in onCreateDialog.
     */
    private Dialog dialog;
    View view;
    RecyclerView mRecyclerView_country;
    Button btnCancel;
    RecyclerViewFastScroller fastScroller;
    private List<AlphabetItem> mAlphabetItems;
    ArrayList<String> al_subcat = new ArrayList<>();
    /**
     * Replaced in initialiseUIForCountry by the activity's list, so a tapped index reads the same
     * list the adapter shows.
     */
    ArrayList<String> al_country_names = new ArrayList<>();
    /**
     * Index of the last tapped row, kept after the dialog closes.
     */
    public static int pos;
    /**
     * Set to true on each pick. Nothing in this class sets it back to false.
     */
    public static boolean isPicked=false;
    public static String pickedCountry ="";

    public CountryDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    /**
     * Builds a title-less dialog around an empty full-size layout with a transparent background
     * and full-screen window size. The DialogFragment then places the view from onCreateView in
     * this dialog.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout rel = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rel.setLayoutParams(params);
        dialog = new Dialog(getActivity());
        // The no-title feature must be requested before setContentView, or Android throws an
        // AndroidRuntimeException.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set the dialog content to an empty full-size layout
        dialog.setContentView(rel);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getActivity(),
                android.R.color.transparent)));

        // Make the dialog fill the screen
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Return the newly created dialog
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_country_dialog, container, false);
        mRecyclerView_country = view.findViewById(R.id.recycler_view_for_country);
        fastScroller = view.findViewById(R.id.fast_scroller);

        btnCancel = view.findViewById(R.id.btnCancel);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // This must run before the scroll below, because it sets the layout manager; without it
        // getLayoutManager() returns null.
        initialiseUIForCountry();

        // A value of -1 means nothing was picked earlier. Otherwise the list opens scrolled to the
        // activity's remembered row, which the adapter also highlights.
        if(PhoneVerificationActivity.phoneVerificationActivity.pos!=-1){
            mRecyclerView_country.getLayoutManager().scrollToPosition((PhoneVerificationActivity.phoneVerificationActivity.pos));
        }
        // The touch listener turns a tap into onClick with the adapter position of the tapped row.
        mRecyclerView_country.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), mRecyclerView_country, new ClickListener() {
            @Override
            public void onClick(View view, final int pos) {
                // The pickedCountry field receives the entry from the country name list at the
                // tapped position, not a separate code list.
                pickedCountry = al_country_names.get(pos);
                isPicked = true;
                CountryDialogFragment.pos=pos;
                // The activity is told of the pick while the fragment is still attached, and only
                // then is the dialog dismissed.
                PhoneVerificationActivity.phoneVerificationActivity.updateUi();
                dismiss();
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    protected void initialiseUIForCountry() {
        // This shares the activity's list by reference, so the adapter and the tap handler index
        // the same entries.
        al_country_names = PhoneVerificationActivity.phoneVerificationActivity.countryList;

        mRecyclerView_country.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView_country.setAdapter(new RecyclerViewAdapterwithAlphabets(al_country_names));
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("API123","onCreate");

        // Set style
        Boolean fullScreen = false;
        if (getArguments() != null){
            fullScreen = getArguments().getBoolean("fullScreen");
        }
        if (fullScreen) {
            // setStyle only takes effect before the dialog is created, which is why it is called
            // here in onCreate.
            setStyle(0, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public interface DialogListener {
        public void onFinishEditDialog(String inputText);
    }

}
