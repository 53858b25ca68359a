/*
 * Lets the user pick an audio file, uploads it with progress, then requests a preview of the
 * uploaded master and opens the Preview screen. Tapping the upload button runs openFilePicker,
 * which starts a chooser under request code 1 once storage read permission is granted, or asks for
 * the permission under code 3. onActivityResult opens the chosen file, replaces the upload button
 * with a progress ring and starts a FileUploadTask. If ResponseChecker accepts the upload result,
 * a JsonPostTask goes to the preview endpoint; its response saves user details to shared
 * preferences and opens Preview when the main activity is resumed. onDestroyView restores the idle
 * views.
 */
package app.handlers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.FileNotFoundException;
import java.io.InputStream;

import app.api.FileUploadTask;
import app.api.JsonPostTask;
import app.api.ProductPrices;
import app.ui.MessageBar;
import lorsadex.app.CircleProgressBar;
import lorsadex.app.Main;
import lorsadex.app.Preview;
import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFragment extends Fragment {
    public Main mainActivity;
    public ImageButton ibUpload;
    public TextView tvTap;
    public TextView tvUploading;
    public TextView tvPercentage;
    public TextView tvMastering;
    public CircleProgressBar progressBar;
    public TextView tvSlogan1, tvSlogan2;
    /**
     * Master object from the upload response, sent as the body of the preview request.
     */
    public JSONObject masterJson;
    public Animation fadeOut, fadeInDelayed;
    public JsonPostTask previewTask;
    public Activity activity;
    public Context context;
    public View rootView;
    public Uri selectedUri;

    public UploadFragment() {
    }

    /**
     * Uses the activity field set in onAttach, which the fragment lifecycle runs before
     * onCreateView. The themed context stored here is used later for animations, content
     * resolving, URLs and preferences.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Use this to return your custom view for this Fragment
        context = new ContextThemeWrapper(activity, R.style.AppTheme);
        LayoutInflater localInflater = inflater.cloneInContext(context);
        // Inflate the layout for this fragment
        rootView = localInflater.inflate(R.layout.fragment_upload, container, false);
        tvUploading = rootView.findViewById(R.id.tvUploading);
        ibUpload = rootView.findViewById(R.id.ibUpload);
        ImageButton ibUploading = rootView.findViewById(R.id.ibUploading);
        tvTap = rootView.findViewById(R.id.tvTap);
        tvPercentage = rootView.findViewById(R.id.tvPercentage);
        tvMastering = rootView.findViewById(R.id.tvMastering);
        progressBar = rootView.findViewById(R.id.custom_progressBar);
        progressBar.setColor(requireContext().getColor(R.color.colorPrimary_80));

        tvSlogan1 = rootView.findViewById(R.id.tvSlogan1);
        tvSlogan2 = rootView.findViewById(R.id.tvSlogan2);
        fadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        fadeOut.setFillAfter(true);   // the hint stays faded until onDestroyView fades it back in
        fadeInDelayed = AnimationUtils.loadAnimation(context, R.anim.fade_in_delayed);
        Animation fadeInMid = AnimationUtils.loadAnimation(context, R.anim.fade_in_mid);
        Animation fadeInLarge = AnimationUtils.loadAnimation(context, R.anim.fade_in_large);
        // The two slogans and the tap hint each get their own fade-in animation when the view is
        // built.
        tvSlogan1.startAnimation(fadeInDelayed);
        tvSlogan2.startAnimation(fadeInMid);
        tvTap.startAnimation(fadeInLarge);

        ibUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker();
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        ApiUtils.log("FragmentUpload", "onPause");
        super.onPause();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Casts the host twice: to Main for its flags and menu, and to Activity for permission
        // checks and message bars. A host of any other type fails with a ClassCastException that
        // names it.
        try {
            mainActivity = (Main) activity;
            this.activity = (Activity) activity;
        } catch (ClassCastException castException) {
            throw new ClassCastException(
                    activity.toString() + " Not MainActivity class instance");
        }
    }

    @Override
    public void onResume() {
        ApiUtils.log("FragmentUpload", "onResume");
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Hides the mastering spinner, its label and the progress ring, and shows the upload
        // button again.
        rootView.findViewById(R.id.pbMastering).setVisibility(View.GONE);
        tvMastering.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        ibUpload.setVisibility(View.VISIBLE);
        tvTap.startAnimation(fadeInDelayed);
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the code both file-picker launches use. A cancelled pick or any other
        // code only reaches the superclass call.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            selectedUri = data.getData();
            try {
                // openInputStream throws before any view is changed, so an unreadable pick leaves
                // the idle screen as it was; the exception only goes to the log and to
                // Crashlytics.
                InputStream inputStream = context.getContentResolver()
                        .openInputStream(selectedUri);
                String fileName = ApiUtils.getFileName(selectedUri, context);
                tvTap.startAnimation(fadeOut);
                tvUploading.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(100);
                progressBar.setProgress(0);
                tvPercentage.setText("0%");
                tvPercentage.setVisibility(View.VISIBLE);
                ibUpload.setVisibility(View.INVISIBLE);
                // Hides the upload option in the activity's menu through a flag and rebuilds the
                // menu. The flag returns to false only in the successful preview response below.
                mainActivity.uploadHidden = true;
                mainActivity.invalidateOptionsMenu();

                String url = ApiUtils.getUrl("upload",context);
                FileUploadTask uploadTask = new FileUploadTask(url,
                        inputStream, ApiUtils.getToken(context), fileName);
                uploadTask.callback = new FileUploadTask.UploadCallback() {
                    @Override
                    public void onProgress(Integer... values) {
                        // values[0] is drawn against the maximum of 100 set above: 37 fills the
                        // ring to 37 and shows "37%".
                        progressBar.setProgress(values[0]);
                        tvPercentage.setText(String.valueOf(values[0]) + "%");
                    }

                    @Override
                    public void onResult(JSONObject res) throws JSONException {
                        // A response that fails the check leaves the progress ring and percentage
                        // on screen and the menu flag still set.
                        if (ResponseChecker.checkResponse(res, context, activity)) {
                            masterJson = res.getJSONObject("master");
                            tvUploading.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            tvPercentage.setVisibility(View.GONE);
                            rootView.findViewById(R.id.pbMastering).setVisibility(View.VISIBLE);
                            tvMastering.setVisibility(View.VISIBLE);

                            // This inner url shadows the upload url. The master object just
                            // received is posted to the preview endpoint with the stored token.
                            String url = ApiUtils.getUrl("preview",context);

                            previewTask = new JsonPostTask(url,
                                    masterJson, ApiUtils.getToken(context), null);
                            previewTask.callback = new JsonPostTask.PostCallback() {

                                @Override
                                public void onResponse(JSONObject res) throws JSONException {
                                    if (ResponseChecker.checkResponse(res, context, activity)) {
                                        mainActivity.uploadHidden = false;
                                        JSONObject user_data = res.getJSONObject("user_data");

                                        // save the user data
                                        SharedPreferences.Editor editor = context.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
                                        // Each value is saved only when it is present and
                                        // non-empty, so a blank field never overwrites a stored
                                        // one. A later check wins for the same key: with
                                        // user_nicename "a" and username "b" both set, username is
                                        // stored as "b", and email beats user_email in the same
                                        // way.
                                        if (user_data.has("user_id")) {
                                            String user_id = user_data.getString("user_id");
                                            if (user_id.length() > 0) {
                                                editor.putString("user_id", user_id);
                                            }
                                        }
                                        if (user_data.has("user_nicename")) {
                                            String user_nicename = user_data.getString("user_nicename");
                                            if (user_nicename.length() > 0) {
                                                editor.putString("username", user_nicename);
                                            }
                                        }
                                        if (user_data.has("username")) {
                                            String username = user_data.getString("username");
                                            if (username.length() > 0) {
                                                editor.putString("username", username);
                                            }
                                        }
                                        if (user_data.has("user_email")) {
                                            String user_email = user_data.getString("user_email");
                                            if (user_email.length() > 0) {
                                                editor.putString("email", user_email);
                                            }
                                        }
                                        if (user_data.has("email")) {
                                            String email = user_data.getString("email");
                                            if (email.length() > 0) {
                                                editor.putString("email", email);
                                            }
                                        }
                                        // The token is stored under the key bearer.
                                        if (user_data.has("token")) {
                                            String token = user_data.getString("token");
                                            if (token.length() > 0) {
                                                editor.putString("bearer", token);
                                            }
                                        }

                                        if (user_data.has("prices")) {
                                            new ProductPrices(user_data, context);
                                        }
                                        // getBoolean throws JSONException when the value is
                                        // neither a boolean nor a "true"/"false" string, and that
                                        // exception propagates out of onResponse before the editor
                                        // is applied.
                                        if (user_data.has("update")) {
                                            boolean updateAvailable = user_data
                                                    .getBoolean("update");
                                            editor.putBoolean("update",
                                                    updateAvailable);
                                            ApiUtils.log(null, "Update is: " + updateAvailable);
                                        }
                                        // Apply the changes
                                        editor.apply();

										// Mastering has finished at this point, so the spinner and
										// label are hidden and the menu is rebuilt with the upload
										// option back.
										tvMastering.setVisibility(View.GONE);
										rootView.findViewById(R.id.pbMastering).setVisibility(View.GONE);
										mainActivity.invalidateOptionsMenu();

                                        // Preview opens only while the main activity is resumed;
                                        // otherwise nothing is launched and previewRequested is
                                        // left unchanged. The master passed on comes from the
                                        // preview response, not from masterJson.
                                        if (mainActivity.resumed) {
                                            mainActivity.previewRequested = true;
                                            Intent i = new Intent(context, Preview.class);
                                            i.putExtra("master", res.getJSONObject("master").toString());
                                            startActivity(i);
                                        }
                                    }
                                }

                            };
                            previewTask.execute();
                        }
                    }

                };
                uploadTask.execute();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks storage read permission on every tap. When the permission is missing, it is requested
     * under code 3, and the picker opens only after onRequestPermissionsResult sees a grant.
     */
    public void openFilePicker() {
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent();
            intent.setType("audio/*");
            intent.putExtra("resetViews", false);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(
                    Intent.createChooser(intent, "Select Track"), 1);
        } else {
            requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    3);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // On a grant, the picker starts directly, without a chooser and without the resetViews
            // extra, still under request code 1 so onActivityResult handles it the same way. A
            // refusal or empty result shows a short red message asking for permissions.
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent();
                    intent.setType("audio/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(intent, 1);

                } else {
                    MessageBar.Builder messageBuilder = MessageBar.builder();
                    messageBuilder.setActivity(activity);
                    messageBuilder.text = requireContext().getString(R.string.need_permissions);
                    messageBuilder.duration = Snackbar.LENGTH_SHORT;
                    messageBuilder.red().show();
                }
            }
        }
    }
}
