/*
 * Shows the account tab: the signed-in user's name, balance, relationship-type texts, star-rated
 * points and profile picture, and lets the user change the picture or start a withdrawal. Each
 * server call goes through Ion with Basic credentials built from user_id and user_token in the
 * "user" preferences. The profile reply is cached in those preferences as JSON under User's class
 * name and drawn by initProfileDetail. A picture change runs from the bottom dialog through the
 * inherited permission check to the camera or gallery, then the cropper in onActivityResult, then
 * a background upload job plus a POST of the new key, whose success fetches the profile again. A
 * receiver registered between onResume and onPause also fetches the profile again when an update
 * broadcast arrives.
 */
package com.talnovik.introze.accounttab;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talnovik.introze.AddBankDetailsActivity;
import com.talnovik.introze.R;
import com.talnovik.introze.accounttab.myaccount.MyAccountActivity;
import com.talnovik.introze.accounttab.mypoints.MyPointsActivity;
import com.talnovik.introze.baseactivtyfragment.BaseFragment;
import com.talnovik.introze.baseactivtyfragment.FragmentBaseListener;
import com.talnovik.introze.customloader.CustomProgress;
import com.talnovik.introze.jutil.ImageUtil;
import com.talnovik.introze.jutil.JFile;
import com.talnovik.introze.jutil.JFileUtils;
import com.talnovik.introze.jutil.JUser;
import com.talnovik.introze.jutil.JUtils;
import com.talnovik.introze.jutil.Utils;
import com.talnovik.introze.payment.AmountActivity;
import com.talnovik.introze.repository.server.rf.model.user.Status;
import com.talnovik.introze.repository.server.rf.model.user.User;
import com.talnovik.introze.repository.server.rf.model.user.UserDetails;
import com.talnovik.introze.workmanager.WorkerS3Upload;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener for every clickable row of the tab and FragmentBaseListener so
 * the permission outcome for the camera or gallery choice comes back to this fragment.
 */
public class AccountFragment extends BaseFragment implements View.OnClickListener, FragmentBaseListener {

    /**
     * Log tag shared by the points, crop and bank-detail log lines.
     */
    private String TAG = "dAccountFragment";
    private TextView tvPoints, tvName, tvBusiness, tvFriendship, tvDating, tvMutualFriend, tvShortName, tvBalance;
    /**
     * The four ivEdit rows are LinearLayouts; each opens the relationship-type editor with its own
     * type number.
     */
    private LinearLayout llPoints, ivEditB, ivEditD, ivEditF, ivEditMI, llWithdrawal;
    private SimpleDraweeView ivProfile;
    private SharedPreferences spUser;
    private JUser jUser;
    private ImageView ivStarFirst, ivStarSecond, ivStarThird, ivStarFourth, ivStarFifth;
    private RelativeLayout rlProfile;
    /**
     * pic and picUri are kept as fields because the camera is launched in one call and its result,
     * under request code 2222, is read later in onActivityResult.
     */
    private File pic;
    private Uri picUri;
    /**
     * One progress dialog shared by getProfileDetails and uploadProfilePicture, which reuse it;
     * getBankDetail replaces it with a new one.
     */
    private CustomProgress pd;
    /**
     * Request code for the relationship-type editor, kept apart from 1000 (gallery), 2222 (camera)
     * and 7001 (system crop) so onActivityResult can tell the results apart.
     */
    private int CALL_BACK_EDIT_RELATIONTYPE = 1001;
    private String fn, ln, phone, email, fbID;
    /**
     * path holds the last cropped file path and myBitmap the Base64 text of a bitmap returned by
     * the system crop.
     */
    private String path, myBitmap;

    /**
     * Time of the last accepted tap on the points row, in SystemClock.elapsedRealtime
     * milliseconds, used to ignore repeat taps.
     */
    private long mLastClickTime = 0;

    public AccountFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        // Registers this fragment as the FragmentBaseListener before anything else, so the allow
        // and deny callbacks further down are in place before any permission check starts.
        setOnFragmentListener(this);
        jUser = JUser.getInstance(getActivity());
        // The preferences must be opened before initView, which reads the cached profile from
        // spUser.
        initGetIntent();
        initView(view);
        // Trust managers are set on the shared Ion client before getUserPoints, so the first
        // request already uses them.
        setUpSSL();
        getUserPoints();
        return view;
    }

    public void setUpSSL() {
        // Use the platform's default certificate validation.
        try {
            // Passing a null KeyStore to init makes the factory use the system's default trust
            // store.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            // The trust managers go onto Ion's default client, so they apply to every later
            // request made through that client, not only to this fragment's requests; a failure
            // here is only printed.
            Ion.getDefault(getActivity()).getHttpClient().getSSLSocketMiddleware().setTrustManagers(trustManagerFactory.getTrustManagers());
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    private void initGetIntent() {
        // Every credential and cache read in this fragment goes through this private "user"
        // preferences file.
        spUser = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    private void initView(View view) {
        llPoints = view.findViewById(R.id.llPoints);
        ivStarFirst = view.findViewById(R.id.ivStarFirst);
        ivStarSecond = view.findViewById(R.id.ivStarSecond);
        ivStarThird = view.findViewById(R.id.ivStarThird);
        ivStarFourth = view.findViewById(R.id.ivStarFourth);
        ivStarFifth = view.findViewById(R.id.ivStarFifth);
        llPoints.setOnClickListener(this);

        tvPoints = view.findViewById(R.id.tvPoints);

        ivEditB = view.findViewById(R.id.ivEditB);
        ivEditD = view.findViewById(R.id.ivEditD);
        ivEditF = view.findViewById(R.id.ivEditF);
        ivEditMI = view.findViewById(R.id.ivEditMI);

        ivEditB.setOnClickListener(this);
        ivEditD.setOnClickListener(this);
        ivEditF.setOnClickListener(this);
        ivEditMI.setOnClickListener(this);

        ivProfile = view.findViewById(R.id.ivProfile);
        rlProfile = view.findViewById(R.id.rlProfile);
        ivProfile.setOnClickListener(this);
        rlProfile.setOnClickListener(this);
        tvShortName = view.findViewById(R.id.tvShortName);

        tvName = view.findViewById(R.id.tvName);
        tvBalance = view.findViewById(R.id.tvBalance);
        tvBusiness = view.findViewById(R.id.tvBusiness);
        tvDating = view.findViewById(R.id.tvDating);
        tvFriendship = view.findViewById(R.id.tvFriendship);
        tvMutualFriend = view.findViewById(R.id.tvMutualFriend);
        llWithdrawal = view.findViewById(R.id.llWithdrawal);
        llWithdrawal.setOnClickListener(this);

        // The cached profile is looked up under the fully qualified name of User; if it is absent
        // the server is asked, otherwise the tab is drawn from the cache without a request.
        String resultMyProfile = spUser.getString(User.class.getName(), null);
        if (TextUtils.isEmpty(resultMyProfile)) {
            getProfileDetails();
        } else {
            User user = new Gson().fromJson(resultMyProfile, User.class);
            initProfileDetail(user.userDetails);
        }

        // Opens the account screen when a deep link asked for email verification; the deep-link
        // flags are not cleared in this method.
        if (jUser.isForDeepLinking()) {
            if (TextUtils.equals("emailverification", jUser.getDeepLinkScreen())) {
                startActivity(new Intent(getActivity(), MyAccountActivity.class));
            }
        }
    }

    /**
     * Resets the three deep-link values and saves them, so a later initView no longer opens
     * MyAccountActivity.
     */
    private void clearDeeplinkingData() {
        jUser.setDeepLinkId("");
        jUser.setForDeepLinking(false);
        jUser.setDeepLinkScreen("");
        jUser.save(getActivity());
    }

    /**
     * Fetches the user's points and shows one to five star icons with the point count, or hides
     * the points row.
     */
    private void getUserPoints() {

        // Builds the Basic header as Base64 of "user_id:user_token"; for id "7" and token "abc"
        // the text "7:abc" becomes "NzphYmM=". NO_WRAP keeps a line break out of the header value.
        String user_id = spUser.getString("user_id", "");
        String user_token = spUser.getString("user_token", "");
        String credentials = user_id + ":" + user_token;
        String auth = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        Ion.with(this).load("GET", "https://api.service.example/user/point").setHeader("Authorization", "Basic " + auth).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                Log.d(TAG, " getPoints " + result);
                // A failed request arrives with a null result and leaves the row as it is.
                if (result != null) {
                    try {
                        JSONObject jObj = new JSONObject(result);
                        boolean success = jObj.getBoolean("success");
                        if (success) {
                            // has() is checked first because getString throws JSONException when
                            // the key is missing.
                            if (jObj.has("data") && jObj.getString("data") != null) {
                                // The data field is read as a string and parsed, so the server may
                                // send the number either quoted or bare.
                                int data = Integer.parseInt(jObj.getString("data"));
                                // Utils.getStarCount maps the raw points to a star count.
                                // Any result outside 0..5 hides the row through the default case.
                                int starCount = Utils.getStarCount(data);
                                // The row is hidden first and shown again only for counts 1 to 5;
                                // for example a count of 3 shows the first three stars and text
                                // such as "120 points".
                                llPoints.setVisibility(View.GONE);
                                switch (starCount) {
                                    case 0:
                                        break;
                                    case 1:
                                        llPoints.setVisibility(View.VISIBLE);
                                        ivStarFirst.setVisibility(View.VISIBLE);
                                        tvPoints.setText(data + " points");
                                        break;
                                    case 2:
                                        llPoints.setVisibility(View.VISIBLE);
                                        ivStarFirst.setVisibility(View.VISIBLE);
                                        ivStarSecond.setVisibility(View.VISIBLE);
                                        tvPoints.setText(data + " points");
                                        break;
                                    case 3:
                                        llPoints.setVisibility(View.VISIBLE);
                                        ivStarFirst.setVisibility(View.VISIBLE);
                                        ivStarSecond.setVisibility(View.VISIBLE);
                                        ivStarThird.setVisibility(View.VISIBLE);
                                        tvPoints.setText(data + " points");
                                        break;
                                    case 4:
                                        llPoints.setVisibility(View.VISIBLE);
                                        ivStarFirst.setVisibility(View.VISIBLE);
                                        ivStarSecond.setVisibility(View.VISIBLE);
                                        ivStarThird.setVisibility(View.VISIBLE);
                                        ivStarFourth.setVisibility(View.VISIBLE);
                                        tvPoints.setText(data + " points");
                                        break;
                                    case 5:
                                        llPoints.setVisibility(View.VISIBLE);
                                        ivStarFirst.setVisibility(View.VISIBLE);
                                        ivStarSecond.setVisibility(View.VISIBLE);
                                        ivStarThird.setVisibility(View.VISIBLE);
                                        ivStarFourth.setVisibility(View.VISIBLE);
                                        ivStarFifth.setVisibility(View.VISIBLE);
                                        tvPoints.setText(data + " points");
                                        break;
                                    default:
                                        llPoints.setVisibility(View.GONE);
                                        break;
                                }
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id.
        switch (view.getId()) {
            case R.id.llWithdrawal:
                getBankDetail();
                break;
            case R.id.llPoints:
                // Taps on the points row less than 2000 ms after the last accepted one are
                // dropped, so a quick double tap opens MyPointsActivity once.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                startActivity(new Intent(getActivity(), MyPointsActivity.class));
                break;
            // The picture itself opens the camera or gallery dialog.
            case R.id.ivProfile:
                openCameraGalleryDialog();
                break;
            // The numbers sent follow the type mapping in introductionType: B is 1, F is 2, D is 3
            // and MI is 4.
            case R.id.ivEditB:
                introductionType(1);
                break;
            case R.id.ivEditD:
                introductionType(3);
                break;
            case R.id.ivEditF:
                introductionType(2);
                break;
            case R.id.ivEditMI:
                introductionType(4);
                break;
        }
    }

    /**
     * Opens the picker over external image media; the chosen image comes back under request code
     * 1000.
     */
    public void callGalleryIntent() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, 1000);
    }

    /**
     * Starts the editor for one relationship type and waits for its result, so the tab can be
     * redrawn from the cache when it returns RESULT_OK.
     */
    private void introductionType(int type) {
        // type : 1 = Business, 2=friendship, 3=dating, 4=mutual interset
        Intent callIntro = new Intent(getActivity(), EditRelationShipTypeActivity.class);
        callIntro.putExtra("relation_type", type);
        startActivityForResult(callIntro, CALL_BACK_EDIT_RELATIONTYPE);
    }

    // GET SETTING
    private void getProfileDetails() {
        // Same Basic credentials as getUserPoints.
        String user_id = spUser.getString("user_id", "");
        String user_token = spUser.getString("user_token", "");
        String credentials = user_id + ":" + user_token;
        String auth = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        // The progress dialog is created on first use and shown again on later calls.
        if (pd == null)
            pd = CustomProgress.show(getActivity(), null, false, false, null);
        else
            pd.show();
        // Fetches the full profile; this runs when no profile is cached, after an upload, and on
        // each update broadcast.
        Ion.with(this).load("GET", "https://api.service.example/profile_tab").setHeader("Authorization", "Basic " + auth).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                Log.d("SettingProfileResult", "" + result);
                // The dialog is dismissed before the reply is checked, so it closes on failure as
                // well.
                pd.dismiss();
                // An empty body or one that is not JSON changes nothing, as a failed request does.
                User user = null;
                try {
                    user = result == null ? null : new Gson().fromJson(result, User.class);
                } catch (JsonSyntaxException e1) {
                }
                if (user != null) {
                    // Only a successful response replaces the cached profile and redraws the tab.
                    if (user.success) {
                        Toast.makeText(getActivity(), "Profile Pic updated", Toast.LENGTH_SHORT).show();
                        // commit writes the cache synchronously, so later reads of the cache see
                        // the new profile.
                        spUser.edit().putString(User.class.getName(), new Gson().toJson(user)).commit();
                        initProfileDetail(user.userDetails);
                    }
                }
            }
        });
    }

    /**
     * Fills the name, balance, relationship texts and picture from a profile and stores the name,
     * phone and email fields.
     */
    private void initProfileDetail(UserDetails userDetails) {
        phone = userDetails.getPhone();
        email = userDetails.email;
        fn = userDetails.firstName;
        ln = userDetails.lastName;
        Status status = userDetails.status;
        String business = status.business;
        String dating = status.dating;
        String friendship = status.friendship;
        String mutualInterests = status.mutualInterests;

        tvName.setText(fn + " " + ln);
        tvBalance.setText(userDetails.balance + "");
        // Shows the points row when profilePoints is not zero; getUserPoints also sets this row,
        // so whichever finishes last decides what is shown.
        if (userDetails.profilePoints != 0) {
            llPoints.setVisibility(View.VISIBLE);
        } else {
            llPoints.setVisibility(View.GONE);
        }
        // Each empty or null status text falls back to a default string resource for that type.
        if (TextUtils.isEmpty(business)) {
            tvBusiness.setText(getActivity().getResources().getString(R.string.str_business1));
        } else {
            tvBusiness.setText(business);
        }
        if (TextUtils.isEmpty(dating)) {
            tvDating.setText(getActivity().getResources().getString(R.string.str_dating1));
        } else {
            tvDating.setText(dating);
        }
        if (TextUtils.isEmpty(friendship)) {
            tvFriendship.setText(getActivity().getResources().getString(R.string.str_friendship1));
        } else {
            tvFriendship.setText(friendship);
        }
        if (TextUtils.isEmpty(mutualInterests)) {
            tvMutualFriend.setText(getActivity().getResources().getString(R.string.str_interests1));
        } else {
            tvMutualFriend.setText(mutualInterests);
        }

        fbID = userDetails.facebookId;
        // Spaces inside the first and last names are removed so getTwoUpperChar sees exactly two
        // words; a first name "ab c" and last name "de" give "abc de" and the initials "ad".
        setUserProfile(Uri.parse(JUtils.getImageUrl(userDetails.userImage, fbID)), fn.replace(" ", "") + " " + ln.replace(" ", ""));
    }


    /**
     * Load image using {@link SimpleDraweeView} from url
     */
    private void setUserProfile(final Uri uri, final String name) {
        // The listener switches between the loaded image and the initials placeholder.
        final BaseControllerListener<Object> listener =
                new BaseControllerListener<Object>() {
                    @Override
                    public void onFinalImageSet(
                            String id,
                            Object imageInfo,
                            Animatable animatable) {
                        super.onFinalImageSet(id, imageInfo, animatable);
                        // The image has loaded, so the initials behind it are hidden.
                        tvShortName.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        super.onFailure(id, throwable);
                        // When the image cannot load, the initials are drawn in its place.
                        tvShortName.setText(getTwoUpperChar(name));
                        tvShortName.setVisibility(View.VISIBLE);
                    }
                };

        // A new controller per call replaces any earlier load on the same view.
        AbstractDraweeController draweeController =
                Fresco.newDraweeControllerBuilder()
                        .setControllerListener(listener)
                        .setUri(uri)
                        .build();
        ivProfile.setController(draweeController);
    }

    /**
     * Return Upper first latter of first and last name.
     */
    public String getTwoUpperChar(String fullName) {
        // Takes the first character of the first two space-separated words; letters keep their
        // case, as no case change is made here.
        String result = "";
        // With one part (or an empty first name), only its first letter is returned; an empty
        // fullName gives "".
        String[] parts = fullName.trim().split(" ");
        if (parts.length >= 2)
            result = parts[0].substring(0, 1) + parts[1].substring(0, 1);
        else if (!parts[0].isEmpty()) {
            result = parts[0].substring(0, 1);
        }
        return result;
    }

    /**
     * Handles the results of the relationship editor, the gallery, the camera, the system crop and
     * the cropper library.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the editor returns, the tab is redrawn from the cache, or from the server when
        // nothing is cached.
        if (requestCode == CALL_BACK_EDIT_RELATIONTYPE && resultCode == Activity.RESULT_OK) {
            String resultMyProfile = spUser.getString(User.class.getName(), null);
            if (TextUtils.isEmpty(resultMyProfile)) {
                getProfileDetails();
            } else {
                User user = new Gson().fromJson(resultMyProfile, User.class);
                initProfileDetail(user.userDetails);
            }
        } else if (requestCode == 1000 && Activity.RESULT_OK == resultCode) {
            // The gallery result is turned into a file path when the provider has one; otherwise
            // the picked Uri itself is passed on.
            String imgDecodableString = null;
            Uri selectedImage = data.getData();
            // Get the cursor; a provider may give none, or no row or file path column
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            // The DATA column holds a file path for media-store items.
            Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            if (cursor != null) {
                // Move to first row
                int columnIndex = cursor.moveToFirst() ? cursor.getColumnIndex(filePathColumn[0]) : -1;
                // A column index of -1 means the row or the column was not found, and the path
                // stays null.
                imgDecodableString = columnIndex < 0 ? null : cursor.getString(columnIndex);
                cursor.close();
            }
            // Without a file path the cropper reads the picked image through its own Uri.
            String finalPath = "file:///" + imgDecodableString;
            // With no path found, the original content Uri is used so the cropper can still open
            // the image.
            Uri selectedUri = imgDecodableString == null ? selectedImage : Uri.parse(finalPath);
            // picUri is updated for the cropper to open; the camera branch reads it too.
            picUri = selectedUri;
            // Every picked or captured image goes through the same oval, fixed-aspect cropper with
            // at least 150 by 150 pixels; its result returns under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity(picUri)
                    .setMinCropResultSize(150, 150)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.OVAL)
                    .setFixAspectRatio(true)
                    .start(getContext(), this);
        } else if (requestCode == 7001 && Activity.RESULT_OK == resultCode) {
            // Result of the system crop started by cropImage, which asks for the bitmap in the
            // "data" extra.
            if (data != null) {
                try {
                    Bundle extras = data.getExtras();
                    Bitmap photo = extras.getParcelable("data");
                    // The bitmap is kept as Base64 PNG text, and a file path for it is obtained
                    // and sent as the picture.
                    myBitmap = BitMapToString(photo);
                    // Any exception in this branch is swallowed, so a failed crop result leaves
                    // the picture unchanged.
                    String realPathFromBitmap = JFile.getRealPath(getActivity(), photo);
                    uploadProfilePicture(realPathFromBitmap);
                } catch (Exception e) {
                }
            }

        } else if (requestCode == 2222 && Activity.RESULT_OK == resultCode) {

            // Result of the camera launched by onClickLlCamera, which wrote the photo to pic
            // through picUri.
            getActivity().getContentResolver().notifyChange(picUri, null);
            ContentResolver cr = getActivity().getContentResolver();
            Bitmap bitmap;
            try {

                // The photo is loaded first to check that it can be decoded; on failure a toast is
                // shown, but the cropper is still started below.
                bitmap = MediaStore.Images.Media.getBitmap(cr, Uri.fromFile(pic));
                if (bitmap != null) {
                    bitmap = ImageUtil.getImage(Uri.fromFile(pic), getActivity());
                    String realPathFromBitmap = JFileUtils.getRealPath(getActivity(), bitmap);
                    // The decoded bitmap is freed at once, since only the cropper opens the image
                    // after this.
                    bitmap.recycle();
                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Failed to load", Toast.LENGTH_SHORT).show();
            }

            CropImage.activity(picUri)
                    .setMinCropResultSize(150, 150)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropShape(CropImageView.CropShape.OVAL)
                    .setFixAspectRatio(true)
                    .start(getContext(), this);
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Result of the cropper library, for both success and error.
            Log.d(TAG, "cropSuccess ");
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // Only RESULT_OK changes the picture; an error is just logged and a cancel does
            // nothing.
            if (resultCode == Activity.RESULT_OK) {
                Uri resultUri = result.getUri();
                path = resultUri.getPath();
                // The cropped file is shown at once and the initials hidden, before any upload has
                // finished.
                ivProfile.setImageURI(resultUri);
                tvShortName.setVisibility(View.GONE);
                uploadImageToAmazonServer(path);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
                Log.d(TAG, "cropFailed " + error.getMessage());
            }
        }
    }

    /**
     * Queues the file for background upload and tells the server its key straight away; the POST
     * is sent right after queuing, not after the upload job completes.
     */
    public void uploadImageToAmazonServer(String filePath) {
        File file = new File(filePath);
        // The key is the folder, the current time in milliseconds and the file name with no
        // separator; time 1700000000000 and file "c.jpg" give "profile_image/1700000000000c.jpg".
        String keyName = "profile_image/" + System.currentTimeMillis() + file.getName();
        String path = file.toString();
        startUploadOnS3(keyName, path, 0);
        // The server is given the storage key, not the local path.
        uploadProfilePicture(keyName);
    }

    /**
     * Encodes a bitmap as Base64 of its PNG bytes.
     */
    public String BitMapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        // Base64.DEFAULT inserts line breaks into long output, unlike the NO_WRAP used for the
        // headers.
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Asks another app for a square crop through the system crop intent; its bitmap comes back
     * under request code 7001.
     */
    public void cropImage(Uri path) {
        try {
            // The crop action string is not part of the public SDK, so ActivityNotFoundException
            // is caught when no app handles it.
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(path, "image/*");

            cropIntent.putExtra("crop", "true");
            //indicate aspect of desired crop
            cropIntent.putExtra("outputX", 200);
            // outputX and outputY ask for 200 by 200 pixels, and aspect 4 to 4 keeps the crop
            // square.
            cropIntent.putExtra("outputY", 200);
            cropIntent.putExtra("aspectX", 4);
            cropIntent.putExtra("aspectY", 4);
            cropIntent.putExtra("scaleUpIfNeeded", true);
            //retrieve data on return
            cropIntent.putExtra("return-data", true);
            //start the activity - we handle returning in onActivityResult
            startActivityForResult(cropIntent, 7001);
        }
        //respond to users whose devices do not support the crop action
        catch (ActivityNotFoundException anfe) {
            //display an error message
            String errorMessage = "Your device doesn't support the crop action!";
            // Without a crop app the user only sees this toast and the picture is not changed.
            Toast toast = Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /*
      Upload Profile Picture
     */
    private void uploadProfilePicture(String filePath) {
        // Sends the new picture reference to the server; both a storage key and a local path reach
        // here as filePath.
        String user_id = spUser.getString("user_id", "");
        String user_token = spUser.getString("user_token", "");
        String credentials = user_id + ":" + user_token;
        String auth = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        // Same reuse of the shared progress dialog as getProfileDetails.
        if (pd == null)
            pd = CustomProgress.show(getActivity(), null, false, false, null);
        else
            pd.show();
        Ion.with(this)
                .load("POST", "https://api.service.example/upload_picture")
                .setHeader("Authorization", "Basic " + auth)
                .setBodyParameter("profile_picture", filePath)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        Log.d("ImageUploadResult", "" + result);
                        // Dismissed first so the dialog closes even when the reply is null or not
                        // JSON.
                        pd.dismiss();
                        if (result != null) {
                            try {
                                JSONObject jObj = new JSONObject(result);
                                boolean success = jObj.getBoolean("success");
                                // On success the profile is fetched again, which refreshes the
                                // cache and the picture URL.
                                if (success) {
                                    getProfileDetails();
                                }
                            } catch (JSONException exception) {

                            }
                        }
                    }
                });
    }

    /*
     * Start upload Image on Amazon S3 server. In background using WorkManager
     * */
    protected void startUploadOnS3(String keyName, String path, int fileType) {
        // Packs the storage key, local path and file type for the WorkerS3Upload job.
        Data inputData = new Data.Builder()
                .putString("key", keyName)
                .putString("path", path)
                .putInt("file_type", fileType) // 0 = image
                .build();
        OneTimeWorkRequest mRequest = new OneTimeWorkRequest.Builder(WorkerS3Upload.class)
                .setInputData(inputData)
                .build();

        // The upload is queued only when WorkManager returns an instance.
        if (WorkManager.getInstance() != null) {
            WorkManager.getInstance().enqueue(mRequest);
        }
    }

    // Open Camera Gallery Dialog
    protected void openCameraGalleryDialog() {
        // Builds the bottom sheet-like dialog offering camera, gallery or cancel.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        View viewDialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_popup_camera_gallery, null);
        builder.setView(viewDialog);

        final androidx.appcompat.app.AlertDialog screenListDialog = builder.create();
        // A transparent window background lets the custom layout's own shape show.
        screenListDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        screenListDialog.setCanceledOnTouchOutside(true);

        // Each choice closes the dialog and runs the inherited permission check with "CAMERA" or
        // "GALLERY"; the outcome arrives in onReadWriteStoragePermissionAllowShare or
        // onReadWriteStoragePermissionDenyShare.
        viewDialog.findViewById(R.id.llCamera).setOnClickListener(view -> {
            screenListDialog.dismiss();
            checkReadWriteStoragePermissionForShare("CAMERA");
        });

        viewDialog.findViewById(R.id.llGallery).setOnClickListener(view -> {
            screenListDialog.dismiss();
            checkReadWriteStoragePermissionForShare("GALLERY");
        });

        viewDialog.findViewById(R.id.llCancel).setOnClickListener(view -> {
            screenListDialog.dismiss();
        });

        screenListDialog.show();
        // Gravity is set after show, once the dialog's window exists, to pin it to the bottom of
        // the screen.
        screenListDialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Starts the camera, writing the full-size photo to a new file in app-specific storage.
     */
    private void onClickLlCamera() {
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // When no app can take a picture, nothing is launched and nothing is shown.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // pic and picUri are stored before launch because the 2222 result branch reads
                // both.
                pic = getImageFile();
                picUri = JFileUtils.getUriForFile(getActivity(), pic);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
                takePictureIntent.putExtra("return-data", true);
                // The camera app writes through picUri, so each app that can take the intent is
                // granted read and write access to it first.
                grantWriteAccessToURI(getActivity(), takePictureIntent, picUri);
                startActivityForResult(takePictureIntent, 2222);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private File getImageFile() throws IOException {
        // The name is built from the pattern yyyyMMdd_HHmmss; createTempFile then adds its own
        // digits between the prefix and ".jpg", so two photos taken in the same second still get
        // different files.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir gives the app's own Pictures folder on external storage.
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
        );
        return image;
    }

    private static void grantWriteAccessToURI(Context context, Intent intent, Uri uri) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY limits the list to activities that could be chosen for this intent
        // without naming a package.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : resolveInfos) {
            // Grants go to each matching package because the app that will answer is not known
            // before launch.
            context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * Fetches the profile again whenever the update broadcast arrives; it is registered only while
     * the fragment is resumed.
     */
    private BroadcastReceiver brAccountUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getProfileDetails();
        }
    };

    /**
     * Request code for the CAMERA permission request made by requestPermission.
     */
    public static int PERMISSION_REQUEST_CODE = 12345;

    /**
     * True only when the CAMERA permission is already granted.
     */
    private boolean checkPermission() {
        // check permission
        int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // request permission
        this.requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // The camera permission is checked again instead of reading the results. If it is still
        // missing, it is requested again only when the request was cancelled (empty results), not
        // after the user refused it.
        if (checkPermission()) {
            onClickLlCamera();
        } else if (grantResults.length == 0) {
            requestPermission();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (brAccountUpdate != null) {
                // Unregistering throws IllegalArgumentException when the receiver is not
                // registered, and that case is ignored here.
                getActivity().unregisterReceiver(brAccountUpdate);

            }
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (brAccountUpdate != null) {
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away, so only this app's
            // "broadcast_user_details_update" sends trigger a refresh.
            getActivity().registerReceiver(brAccountUpdate, new IntentFilter("broadcast_user_details_update"), Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Checks the server for saved bank details, then opens the withdrawal flow.
     */
    private void getBankDetail() {
        // A new progress dialog is created on each call, and pd now refers to it.
        pd = CustomProgress.show(getActivity(), null, false, false, null);
        String user_id = spUser.getString("user_id", "");
        String user_token = spUser.getString("user_token", "");
        String credentials = user_id + ":" + user_token;
        String auth = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        Ion.with(this).load("GET", "https://api.service.example/check_bank_detail").setHeader("Authorization", "Basic " + auth).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // Dismissed first so the dialog also closes when the request fails.
                pd.dismiss();
                Log.d(TAG, " resultCheckBankDetails " + result);
                // An empty body or one that is not JSON is taken as no reply, as a failed request is.
                AddBankDetailsActivity.ReceiveModel resultCheckBankDetails = null;
                try {
                    resultCheckBankDetails = result == null ? null : new Gson().fromJson(result, AddBankDetailsActivity.ReceiveModel.class);
                } catch (JsonSyntaxException e1) {
                }
                // A null reply only closes the dialog; no screen is opened.
                if (resultCheckBankDetails != null) {
                    if (TextUtils.equals("success", resultCheckBankDetails.result)) {
                        // Save details
                        if (!TextUtils.isEmpty(resultCheckBankDetails.accountNumber) && !TextUtils.isEmpty(resultCheckBankDetails.routingNumber) && !TextUtils.isEmpty(resultCheckBankDetails.name)) {
                            // Bank details are cached only when account number, routing number and
                            // name are all present.
                            spUser.edit().putString(AddBankDetailsActivity.ReceiveModel.class.getName(), new Gson().toJson(resultCheckBankDetails)).commit();
                        }
                        // Both outcomes go to gotoWithdrawal, which reads the cache; a reply
                        // without details still uses details cached on an earlier call.
                        gotoWithdrawal();
                    } else {
                        // No details saved
                        gotoWithdrawal();
                    }
                }
            }
        });
    }

    /**
     * Chooses the next screen from the cached bank details and passes an amount of 10 either way.
     */
    private void gotoWithdrawal() {
        String savedResult = spUser.getString(AddBankDetailsActivity.ReceiveModel.class.getName(), null);
        // With nothing cached, the user enters bank details first, and is_from_profile marks where
        // the screen was opened from.
        if (TextUtils.isEmpty(savedResult)) {
            Intent intent = new Intent(getActivity(), AddBankDetailsActivity.class);
            intent.putExtra("amount", 10);
            intent.putExtra("is_from_profile", true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), AmountActivity.class);
            intent.putExtra("amount", 10);
            AddBankDetailsActivity.ReceiveModel resultCheckBankDetails = new Gson().fromJson(savedResult, AddBankDetailsActivity.ReceiveModel.class);
            // last_4 is the end of the routing number; "123456789" gives "6789".
            intent.putExtra("last_4", resultCheckBankDetails.routingNumber.substring(resultCheckBankDetails.routingNumber.length() - 4));
            startActivity(intent);
        }
    }

    /**
     * Called once the inherited check allows the chosen source: "CAMERA" opens the camera, and any
     * other type opens the gallery.
     */
    @Override
    public void onReadWriteStoragePermissionAllowShare(String type) {
        if (TextUtils.equals("CAMERA", type))
            onClickLlCamera();
        else
            callGalleryIntent();
    }

    /**
     * A denied permission leaves the picture unchanged and shows nothing.
     */
    @Override
    public void onReadWriteStoragePermissionDenyShare(String type) {

    }
}
