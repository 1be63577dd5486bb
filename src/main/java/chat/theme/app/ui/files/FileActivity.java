/*
 * Shows one stored file, chosen by a long id passed in the launching intent and read from Realm,
 * and picks how to present it from the extension at the end of its URL. Images are drawn into the
 * view by Picasso, and other known kinds show a placeholder icon. The options menu can open the
 * URL in another app, save an image to the public Downloads folder, or delete the file on the
 * server and then locally. Saving checks or requests write permission, then loads the bitmap again
 * with this activity as the Picasso Target, whose onBitmapLoaded writes it out as a JPEG.
 */
package chat.theme.app.ui.files;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.Utils;
import chat.theme.app.core.objects.File;
import chat.theme.app.core.services.ThemeChatApi;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.realm.Realm;

import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * File Activity and specific file responsibility
 */
public class FileActivity extends AppCompatActivity implements Target {

    // region Public Static Fields
    public static final String EXTRA_ID = "file_id";
    // endregion

    // region Private Static Fields
    private static final String TAG = "File";
    // endregion

    // region Private Fields
    private ThemeChatApi api;
    /**
     * Opened in onCreate and closed in onDestroy; currentFile is a live object read from this
     * instance.
     */
    private Realm realm;
    /**
     * Set only when the intent carries an id; the open, download and delete actions all read it.
     */
    private File currentFile;
    /**
     * Stays null for an unknown extension or a missing id; the menu then shows Open and hides
     * Download, because only the image value enables downloading.
     */
    private FileType fileType;
    private ImageView imageView;

    /**
     * Becomes true once write access is confirmed, either directly or in
     * onRequestPermissionsResult, and nothing in this class sets it back to false.
     */
    private boolean writePermissions = false;
    // endregion

    // region Override Methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);

        realm = Realm.getDefaultInstance();
        api = ThemeChatApplication.getApi();

        imageView = findViewById(R.id.file_image);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            // Pour permettre la navigation "Up"
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The value -1 marks a missing extra, in which case nothing is loaded and the action bar
        // keeps its default title.
        long id_file = getIntent().getLongExtra(EXTRA_ID, -1);
        if (id_file != -1) {
            currentFile = realm.where(File.class).equalTo("id_file", id_file).findFirst();
            String url = currentFile.getUrl();
            // Takes the text after the last dot, so "…/photo.png" gives "png"; a URL with no dot
            // gives index -1 + 1 = 0, which is the whole URL, and that falls to the default case.
            String extension = url.substring(url.lastIndexOf(".") + 1);

            // The match is case-sensitive, so "JPG" is not treated as an image.
            switch (extension) {
                case "jpg":
                case "png":
                    fileType = FileType.image;
                    // region IMAGE

                    Picasso.with(this)
                            .load(url)
                            .fit()
                            .centerInside()
                            .into(imageView);
                    // endregion
                    break;
                case "mp4":
                case "avi":
                case "mov":
                    fileType = FileType.video;
                    // A dark background behind the icon shows that this is a placeholder rather
                    // than file content.
                    imageView.setBackgroundColor(ContextCompat.getColor(this, R.color.black54a));
                    imageView.setImageResource(R.drawable.ic_attachment_video);
                    break;
                case "doc":
                case "docx":
                case "pdf":
                case "xls":
                case "xlsx":
                case "ppt":
                case "pptx":
                    fileType = FileType.document;
                    imageView.setBackgroundColor(ContextCompat.getColor(this, R.color.black54a));
                    imageView.setImageResource(R.drawable.ic_attachment_document);
                    break;
                case "mp3":
                    fileType = FileType.audio;
                    imageView.setBackgroundColor(ContextCompat.getColor(this, R.color.black54a));
                    imageView.setImageResource(R.drawable.ic_attachment_audio);
                    break;
                // An unknown extension leaves the image view empty and fileType null.
                default:
                    break;
            }

            if (actionBar != null) {
                actionBar.setTitle(currentFile.getTitle());
                // The subtitle is the edited date, formatted by Utils for display.
                actionBar.setSubtitle(Utils.getImageAttachmentDateFormatted(this, currentFile.getEdited()));
            }
        }

        // Records one analytics screen view each time the activity is created, including after
        // recreation.
        Tracker tracker = ((ThemeChatApplication) getApplication()).getDefaultTracker();
        tracker.setScreenName("File");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with Realm.getDefaultInstance() in onCreate.
        realm.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_file, menu);

        // Open is hidden for images because they are already shown in place.
        if (fileType == FileType.image) {
            menu.findItem(R.id.menu_open).setVisible(false);
        }

        // Download is offered only for images, since saving decodes the file as a bitmap.
        if (fileType != FileType.image) {
            menu.findItem(R.id.menu_download).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                return true;

            case R.id.menu_open:
                Uri uri = Uri.parse(currentFile.getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);

                return true;

            case R.id.menu_download:
                // Below Android M, the permission is granted at install time, so the flag can be
                // set right away.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int hasWriteExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (hasWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {

                        // When a rationale is due, the system request starts only after the user
                        // taps the dialog's positive button.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // Provide an additional rationale to the user. This would happen if the user denied the
                            // request previously, but didn't check the "Don't ask again" checkbox.
                            new MaterialDialog.Builder(this)
                                    .title(R.string.permission_write_external_storage_explained_title)
                                    .content(R.string.permission_write_external_storage_explained_content)
                                    .positiveText(R.string.working_gotit)

                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        @SuppressLint("NewApi")
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            // The request code 557 must match the case in
                                            // onRequestPermissionsResult, which resumes the
                                            // download.
                                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 557);
                                        }
                                    })
                                    .show();
                        } else {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 557);
                        }
                    } else {
                        writePermissions = true;
                    }
                } else {
                    writePermissions = true;
                }

                // If a request was just launched, the flag is still false here, and the download
                // starts from the permission callback instead.
                if (writePermissions) {
                    Picasso.with(this).load(currentFile.getUrl()).into(this);
                }
                return true;

            case R.id.menu_delete:
                // The call is asynchronous, so the menu handler returns at once and the result
                // arrives in one of the two methods below.
                api.destroyFile(currentFile.getId_file()).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The local Realm record is deleted only after the server confirms the
                        // deletion. The delete must run inside a transaction, and the screen
                        // closes afterwards because currentFile is no longer valid. An answer after
                        // onDestroy closed the Realm has no screen left to update.
                        if (realm.isClosed()) return;
                        if (response.isSuccessful()) {
                            realm.beginTransaction();
                            currentFile.deleteFromRealm();
                            realm.commitTransaction();

                            finish();
                        }
                        else
                        {
                            // A non-2xx answer leaves the local record and the screen unchanged.
                            Toast.makeText(getContext(), R.string.server_error_content, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // On a network failure nothing is deleted, either locally or on the
                        // server.
                        Toast.makeText(getContext(), R.string.network_error, Toast.LENGTH_LONG).show();
                    }
                });

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Gives the anonymous callback a way to reach this activity as its Context.
     */
    private Context getContext() {
        return this;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a title such as "../x.jpg" ends up
     * outside the directory and is rejected. Appending the separator stops a sibling such as
     * ".../Download2/a" from matching ".../Download", and it also rejects the directory itself.
     */
    private static boolean isInsideDirectory(java.io.File directory, java.io.File file) throws IOException {
        String base = directory.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base + java.io.File.separator);
    }

    /**
     * Nothing is shown while the bitmap loads.
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Checked again because this callback only writes after a confirmed grant.
        if (writePermissions) {
            java.io.File directory = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS);
            java.io.File file;
            // The stored title is used as-is as the file name, with no extension added.
            file = new java.io.File(directory, currentFile.getTitle());

            try {
                if (!isInsideDirectory(directory, file)) {
                    throw new IOException("Invalid file name: " + currentFile.getTitle());
                }

                // createNewFile returns false for an existing path, so an earlier copy is removed
                // first and the new save replaces it.
                if (file.exists()) {
                    file.delete();
                }

                if (file.createNewFile()) {
                    FileOutputStream ostream = new FileOutputStream(file);
                    // The file is always written as JPEG at quality 92, even when the source was a
                    // PNG.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 92, ostream);
                    ostream.close();

                    Toast.makeText(this, R.string.image_attachment_saved, Toast.LENGTH_SHORT).show();

                    // A media scan makes the new file visible to gallery and file apps without a
                    // reboot.
                    MediaScannerConnection.scanFile(this,
                            new String[]{file.getAbsolutePath()}, null, null);
                }
            } catch (Exception e) {
                // Any error, including a rejected name, is logged and reported with the permission
                // error message.
                Log.e(TAG, "File error", e);
                Toast.makeText(this, R.string.image_attachment_error_permission, Toast.LENGTH_LONG).show();
            }
        } else {
            // Reached if the load completes without a confirmed write grant.
            Toast.makeText(this, R.string.image_attachment_error_permission, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // Called when Picasso cannot download or decode the image, so nothing is written.
        Toast.makeText(this, R.string.image_attachment_load_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode) {
            case 557: //permissions write
                // An empty result array means the request was interrupted, so only an explicit
                // grant counts.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    writePermissions = true;

                    // Starts the download that the menu action could not complete while permission
                    // was pending.
                    Picasso.with(this).load(currentFile.getUrl()).into(this);
                }
                break;
            default:
                // Other request codes are left to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    // endregion

    // region Private Enums

    private enum FileType {
        /**
         * The value is set from the URL extension in onCreate and drives which menu items are
         * visible.
         */
        image,
        document,
        video,
        audio
    }

    // endregion
}
