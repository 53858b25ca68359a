/*
 * Lets the user edit five tag fields and a square cover image for the track the hosting Preview
 * shows. onCreateView fills the fields from the metadata and loads any existing art. Tapping the
 * image or its button starts a pick, crop and upload chain through onActivityResult, and a
 * successful upload stores the returned URL in both uploadedUrl and metadata.art. Text edits are
 * not written back to metadata here; collectTags returns them in a fixed order for the caller.
 * imageSelected and uploadedUrl are shared by the click handlers, the activity results and the
 * upload callback.
 */
package lorsadex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import app.api.FileUploadTask;
import app.handlers.ApiUtils;
import app.handlers.ResponseChecker;
import app.logging.AppLog;
import app.ui.MessageBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the tag fields and cover art of the hosting Preview's masterItem.metadata. The host
 * activity must be a Preview, or the cast in onCreateView throws ClassCastException.
 */
public class TagsFragment extends Fragment {

    /**
     * Holds this fragment for the anonymous click listeners, where this would name the listener;
     * Crop.pickImage gets the fragment so that results come back to its onActivityResult.
     */
    public Fragment self;
    public Activity activity;
    /**
     * Themed wrapper used to read resource strings and the API URL and token.
     */
    public Context themedContext;
    public Preview preview;
    /**
     * Decides what the image button does: pick a new image while false, remove the image while
     * true.
     */
    public Boolean imageSelected = false;
    public Dialog upgradeDialog;
    public FloatingActionButton fabImage;
    /**
     * After a successful crop this holds the URI returned under "output", which uploadImage opens.
     */
    public Uri imageUri;
    public ImageView imageView;
    /**
     * Used as the uploaded file's name, with ".jpg" appended.
     */
    public String uploadName;
    /**
     * Starts empty so collectTags reports "" for art when no image was loaded or uploaded, and is
     * emptied again when the image is removed.
     */
    public String uploadedUrl = "";
    public EditText songTitleEdit;
    public EditText artistEdit;
    public EditText albumEdit;
    public EditText albumArtistEdit;
    public EditText composerEdit;

    public TagsFragment() {
        super();
        this.self = this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // First of two steps: a picked image only goes to the cropper, and only the crop result in
        // the next branch updates the view and uploads.
        if (requestCode == Crop.REQUEST_PICK) {
            if (resultCode == Activity.RESULT_OK) {
                Uri imageUri = data.getData();
                // Every crop writes to the same "cropped" file in the cache directory, replacing
                // the previous image.
                File croppedFile = new File(getActivity().getCacheDir(), "cropped");
                Uri croppedImage = Uri.fromFile(croppedFile);
                Intent cropper = new Intent();
                cropper.setData(imageUri);
                cropper.putExtra("output", croppedImage);
                // Aspect extras of 1 and 1 make the crop square.
                cropper.putExtra("aspect_x", 1);
                cropper.putExtra("aspect_y", 1);
                cropper.setClass(getActivity(), CropImageActivity.class);
                // This request code must match the branch below, which reads the crop result.
                this.self.startActivityForResult(cropper, Crop.REQUEST_CROP);
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                this.fabImage.setImageDrawable(requireContext().getDrawable(R.drawable.delete));
                this.imageSelected = true;
                // Read back under the same "output" key that was passed to the cropper.
                this.imageUri = data.getParcelableExtra("output");
                this.imageView.setImageURI(imageUri);
                // The upload starts as soon as the crop succeeds, before the caller collects the
                // text tags.
                this.uploadImage();
            } else if (resultCode == Crop.RESULT_ERROR) {
                // Only Crop.RESULT_ERROR shows the bar; any other unsuccessful result changes
                // nothing.
                MessageBar.Builder builder = MessageBar.builder();
                builder.setActivity(getActivity());
                builder.setMessage(requireContext().getString(R.string.something_went_wrong));
                builder.duration = Snackbar.LENGTH_LONG;
                builder.red().show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View currentView = inflater.inflate(R.layout.fragment_tags, container, false);

        this.preview = (Preview) getActivity();
        this.themedContext = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        this.activity = getActivity();

        this.imageView = (ImageView) currentView.findViewById(R.id.image);
        this.songTitleEdit = (EditText) currentView.findViewById(R.id.etSongTitle);
        this.artistEdit = (EditText) currentView.findViewById(R.id.etArtist);
        this.albumEdit = (EditText) currentView.findViewById(R.id.etAlbum);
        this.albumArtistEdit = (EditText) currentView.findViewById(R.id.etAlbumArtist);
        this.composerEdit = (EditText) currentView.findViewById(R.id.etComposer);

        this.upgradeDialog = new Dialog(getActivity(), R.style.MyDialogTheme);

        this.upgradeDialog.setContentView(R.layout.upgrade_dialog);
        ((TextView) this.upgradeDialog.findViewById(R.id.tvMessage)).setText(R.string.upgrade_message_2);
        Button upgrade = (Button) this.upgradeDialog.findViewById(R.id.bUpgrade);
        Button cancel = (Button) this.upgradeDialog.findViewById(R.id.bCancel);

        this.fabImage = (FloatingActionButton) currentView.findViewById(R.id.fabImage);
        this.fabImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the image sets uploadedUrl and metadata.art to "" at once, with no
                // server call, so collectTags then reports no art.
                if (!imageSelected) {
                    Crop.pickImage(getActivity(), self);
                } else {
                    imageView.setImageResource(R.drawable.addpicture);
                    uploadedUrl = "";
                    preview.masterItem.metadata.art = uploadedUrl;
                    fabImage.setImageDrawable(requireContext().getDrawable(R.drawable.addblacklite));
                    imageSelected = false;
                }
            }
        });

        this.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image itself only opens the picker; removing the image works only through
                // the button.
                if (!imageSelected) {
                    Crop.pickImage(getActivity(), self);
                }
            }
        });

        // Fields start from the Preview's metadata, whose Metadata constructor gives "" for tags
        // the server omitted.
        this.songTitleEdit.setText(this.preview.masterItem.metadata.songName);
        this.artistEdit.setText(this.preview.masterItem.metadata.artist);
        this.albumEdit.setText(this.preview.masterItem.metadata.album);
        this.albumArtistEdit.setText(this.preview.masterItem.metadata.albumArtist);
        this.composerEdit.setText(this.preview.masterItem.metadata.composer);

        // If a track has a loaded image, download the image
        if (this.preview.masterItem.metadata.art.length() > 0) {
            // art holds a relative path and the full URL is app_url plus that path, while
            // uploadedUrl keeps the relative form so that collectTags returns it as received.
            String artUrl = this.themedContext.getResources().getString(R.string.app_url) + this.preview.masterItem.metadata.art;
            Picasso.get().load(artUrl).into(this.imageView);
            this.uploadedUrl = this.preview.masterItem.metadata.art;
        }

        return currentView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] p, int[] grantResults) {
        // For request code 3, a grant retries the upload; a denial or an empty result shows the
        // red permissions bar.
        if(requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.uploadImage();
                Log.d("uploadFile", "Starting upload now");
            } else {
                MessageBar.Builder builder = MessageBar.builder();
                builder.setActivity(getActivity());
                builder.text = this.requireContext().getString(R.string.need_permissions);
                builder.duration = Snackbar.LENGTH_LONG;
                builder.red().show();
            }
        }
    }

    /**
     * Returns title, artist, album, album artist, composer and art URL in that order; if a view is
     * null, the exception is logged and the fields not yet read stay "".
     */
    public  String[] collectTags() {
        String title = "";
        String artist = "";
        String album = "";
        String albumArtist = "";
        String composer = "";
        try {
            title = this.songTitleEdit.getText().toString();
            artist = this.artistEdit.getText().toString();
            album = this.albumEdit.getText().toString();
            albumArtist = this.albumArtistEdit.getText().toString();
            composer = this.composerEdit.getText().toString();
        } catch (NullPointerException e) {
            AppLog.logException(e, e);
        }

        return new String[]{title, artist, album, albumArtist, composer, this.uploadedUrl};
    }

    /**
     * Needs imageUri to be set; it opens the URI through the content resolver and hands the stream
     * to FileUploadTask with the "upload-image" API URL and the stored token.
     */
    public void uploadImage() {
        InputStream inputStream = null;
        try {
            // If the URI cannot be opened, the exception is printed and recorded to Crashlytics,
            // nothing is uploaded and the user sees no message.
            inputStream = this.getActivity().getContentResolver().openInputStream(this.imageUri);
            FileUploadTask uploadTask = new FileUploadTask(ApiUtils.getUrl("upload-image", this.themedContext), inputStream, ApiUtils.getToken(this.themedContext), this.uploadName + ".jpg");
            uploadTask.callback = new FileUploadTask.UploadCallback() {
                @Override
                public void onProgress(Integer... progress) {
                }
                @Override
                public void onResult(JSONObject result) throws JSONException {
                    // On a rejected response the image stays displayed, but uploadedUrl and
                    // metadata.art keep their previous values.
                    if (ResponseChecker.checkResponse(result, themedContext, activity)) {
                        // Setting metadata.art as well lets Master.toJson write the new art into
                        // the "meta" JSON.
                        uploadedUrl = result.getString("url");
                        TagsFragment.this.preview.masterItem.metadata.art = uploadedUrl;
                        MessageBar.Builder builder = MessageBar.builder();
                        builder.setActivity(activity);
                        builder.setBackgroundColor(requireContext().getColor(R.color.colorPrimary_80));
                        builder.setMessage(requireContext().getString(R.string.saved));
                        builder.duration = Snackbar.LENGTH_LONG;
                        builder.build().show();
                    }
                }
            };
            uploadTask.execute();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
