/*
 * Shows the files stored in the local Realm as a two-column grid, refreshes that table from the
 * server, and uploads new files picked from the camera, the gallery or a document picker.
 * onRefresh replaces the stored File rows with the server's list, and the adapter reads a sorted
 * Realm query of the same table, so notifyDataSetChanged redraws from it. An upload runs from the
 * FAB through the attachment sheet, a storage permission check on Android 6 and later, an activity
 * result, and then sendDocument, which posts a multipart body and merges the returned File into
 * Realm. The Realm opened when the view is created is closed in onDestroy, and both response
 * callbacks check it first.
 */
package chat.theme.app.ui.files;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.Utils;
import chat.theme.app.core.objects.File;
import chat.theme.app.core.services.ThemeChatApi;
import chat.theme.app.ui.ContainerActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FileListFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Request codes passed to startActivityForResult. onActivityResult branches on them, and the
     * last two are also stored in currentRequest while a permission request is pending.
     */
    public static final int REQUEST_TAKE_PHOTO = 0x01;
    public static final int REQUEST_GET_IMAGE = 0x02;
    public static final int REQUEST_GET_DOCUMENT = 0x03;

    private static final String TAG = "FileList";

    /**
     * Set by createImageFile with a "file:" prefix, so sendDocument can parse it the same way as
     * picker results. The camera's returned Intent is never read for the photo.
     */
    private String currentPhotoPath;

    private MaterialDialog sendingDialog;
    private BottomSheetDialog attachmentDialog;
    /**
     * Written only just before a storage permission request. onRequestPermissionsResult uses it to
     * reopen the matching picker. Its initial 0 matches no request code, so a grant then opens
     * nothing.
     */
    private int currentRequest;

    private RecyclerView list;
    private SwipeRefreshLayout refreshLayout;

    private FileAdapter adapter;

    private Realm realm;

    private CoordinatorLayout mainLayout;
    private FloatingActionButton fab;
    private ThemeChatApi api;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_file_list, container, false);

        // The main layout and the FAB belong to the host activity. If the activity is missing, fab
        // stays null and the FAB setup below is skipped.
        ContainerActivity activity = (ContainerActivity) getActivity();
        list = v.findViewById(R.id.list);
        refreshLayout = v.findViewById(R.id.pullToRefresh);

        if (activity != null) {
            mainLayout = activity.getMainLayout();
            fab = activity.getFab();
        }

        // The FAB is shared with the activity, so its listener and icon are set again each time
        // this view is created.
        if (fab != null) {
            fab.setOnClickListener(this);
            fab.setImageResource(R.drawable.ic_group_add);
            Utils.enableHideFabOnScroll(list, fab);
        }

        api = ThemeChatApplication.getApi();
        // A re-created view keeps the same instance, which is closed in onDestroy.
        if (realm == null) realm = Realm.getDefaultInstance();
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("photo_path");
        }
        // The adapter constructor queries realm, so the Realm must be opened above before this
        // line. Stable ids come from getItemId.
        adapter = new FileAdapter();
        adapter.setHasStableIds(true);
        // Two spans match the adapter's itemSize, which is half the screen width.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);

        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(this);
        // Starts the first server load. Until it answers, the grid shows whatever File rows Realm
        // already holds.
        onRefresh();

        // Reports a screen view named by TAG to the application's analytics tracker.
        ThemeChatApplication application = (ThemeChatApplication) getActivity().getApplication();
        Tracker tracker = application.getDefaultTracker();
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every visible row from the current query results when the screen comes back to
        // the front.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera may outlive this screen; its photo's path comes back with the new one.
        outState.putString("photo_path", currentPhotoPath);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the Realm invalidates the adapter's results. The network callbacks check
        // isClosed for this reason.
        realm.close();
    }

    @Override
    public void onClick(View v) {
        showAttachmentDialog();
    }

    @Override
    public void onRefresh() {
        // Called both at view creation and by the pull-to-refresh gesture, and it clears the
        // refresh spinner on every outcome.
        api.listFile().enqueue(new Callback<List<File>>() {
            @Override
            public void onResponse(Call<List<File>> call, Response<List<File>> response) {
                // An answer after onDestroy closed the Realm has no screen left to update.
                if (realm.isClosed()) return;
                if(response.isSuccessful()) {
                    // The delete and the copy run in one transaction, so files missing from the
                    // new list are removed. The table is committed only in its final state, never
                    // empty between the two steps.
                    realm.beginTransaction();
                    realm.delete(File.class);
                    realm.copyToRealmOrUpdate(response.body());
                    realm.commitTransaction();
                    adapter.notifyDataSetChanged();
                }
                // A non-2xx answer leaves the cached rows untouched and only stops the spinner.
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(Call<List<File>> call, Throwable t) {
                // A network failure shows a short snackbar on the host activity's layout.
                Snackbar.make(mainLayout, R.string.network_error, Snackbar.LENGTH_SHORT).show();
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Builds the bottom sheet only on the first call and caches it, so later FAB taps just show
     * the same sheet with its three buttons.
     */
    public void showAttachmentDialog() {
        if (attachmentDialog == null) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.layout_chat_attachment, null);
            ImageButton cameraBtn = view.findViewById(R.id.comment_attachment_camera);
            ImageButton photoBtn = view.findViewById(R.id.comment_attachment_photo);
            ImageButton documentBtn = view.findViewById(R.id.comment_attachment_document);

            cameraBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dispatchTakePictureIntent();
                }
            });
            photoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runtime permission checks apply only from Android 6. Below that the picker
                    // opens at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // Stored before asking, because the permission answer arrives later in
                            // onRequestPermissionsResult, which needs to know which picker to
                            // open.
                            currentRequest = REQUEST_GET_IMAGE;
                            // When the user has denied before, an explanation dialog appears
                            // first, and the permission is requested only after its positive
                            // button is tapped.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                new MaterialDialog.Builder(getContext())
                                        .title(R.string.permission_read_external_storage_explained_title)
                                        .content(R.string.permission_read_external_storage_explained_content)
                                        .positiveText(R.string.working_gotit)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            @SuppressLint("NewApi")
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                // Requested through the fragment, so the answer is
                                                // delivered to this fragment's
                                                // onRequestPermissionsResult, where code 556 is
                                                // matched.
                                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 556);
                                            }
                                        })
                                        .show();
                            } else {
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 556);
                            }
                        } else {
                            dispatchGetImageIntent();
                        }
                    } else {
                        dispatchGetImageIntent();
                    }
                }
            });
            // Same permission flow as the photo button, but it records REQUEST_GET_DOCUMENT and
            // ends in the document picker.
            documentBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            currentRequest = REQUEST_GET_DOCUMENT;
                            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                new MaterialDialog.Builder(getContext())
                                        .title(R.string.permission_read_external_storage_explained_title)
                                        .content(R.string.permission_read_external_storage_explained_content)
                                        .positiveText(R.string.working_gotit)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            @SuppressLint("NewApi")
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 556);
                                            }
                                        })
                                        .show();
                            } else {
                                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 556);
                            }
                        } else {
                            dispatchGetDocumentIntent();
                        }
                    } else {
                        dispatchGetDocumentIntent();
                    }
                }
            });

            attachmentDialog = new BottomSheetDialog(getContext());
            attachmentDialog.setContentView(view);
        }
        attachmentDialog.show();
    }

    /**
     * Nothing happens unless some app can handle the capture intent. If createImageFile throws,
     * photoFile stays null and the camera is not started.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            java.io.File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
            }
            if (photoFile != null) {
                // With EXTRA_OUTPUT the camera writes the full image to photoFile. That is why the
                // result handler reads currentPhotoPath instead of the returned Intent.
                // A file: URI may not leave the app, so the camera writes through the FileProvider.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), "chat.theme.app.fileprovider", photoFile));
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * createTempFile inserts a unique part between prefix and suffix, giving names such as
     * camera12345.jpg in the app's external "files" directory. As a side effect it records the
     * path for the camera result.
     */
    private java.io.File createImageFile() throws IOException {
        java.io.File image = java.io.File.createTempFile(
                "camera",  /* prefix */
                ".jpg",         /* suffix */
                getActivity().getExternalFilesDir("files")      /* directory */
        );
        // The "file:" prefix lets sendDocument's Uri.parse(...).getPath() recover the plain path.
        // For example, "file:/x/files/camera12345.jpg" becomes "/x/files/camera12345.jpg".
        currentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    private void dispatchGetImageIntent() {
        // Picks one image from the shared images collection. The chosen item's URI comes back in
        // the result Intent's data.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_GET_IMAGE);
    }

    private void dispatchGetDocumentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // The combined type string is set on the intent. On API 19 and later, the same types are
        // also passed as an array through EXTRA_MIME_TYPES.
        intent.setType("application/*,audio/mpeg,video/msvideo,video/avi,video/x-msvideo");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/*", "audio/mpeg", "video/msvideo", "video/avi", "video/x-msvideo"});
        }
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, REQUEST_GET_DOCUMENT);
    }

    /**
     * Expects a "file:" URI string. getPath strips the scheme, the file is sent as form field
     * "file" under its own name, and one cached progress dialog stays visible until either
     * callback hides it.
     */
    private void sendDocument(String filePath) {
        java.io.File attachment = new java.io.File(Uri.parse(filePath).getPath());
        RequestBody requestFile =
                RequestBody.create(MediaType.parse("multipart/form-data"), attachment);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", attachment.getName(), requestFile);
        if (sendingDialog == null) {
            sendingDialog = new MaterialDialog.Builder(getContext())
                    .content(R.string.attachment_loading)
                    .progress(true, 0)
                    .build();
        }
        sendingDialog.show();
        api.createFile(body).enqueue(new Callback<File>() {
            @Override
            public void onResponse(Call<File> call, Response<File> response) {
                // After onDestroy the Realm is closed and the fragment has no context for a toast.
                if (realm.isClosed()) return;
                // copyToRealmOrUpdate inserts the returned File or overwrites the row with the
                // same primary key. The grid then scrolls to position 0, where the descending
                // "edited" sort places the most recently edited file.
                if (response.isSuccessful()) {
                    realm.beginTransaction();
                    realm.copyToRealmOrUpdate(response.body());
                    realm.commitTransaction();
                    adapter.notifyDataSetChanged();
                    list.smoothScrollToPosition(0);
                } else {
                    // Only 400 gets user feedback, shown as a size error toast. A 405 is logged,
                    // and any other error code just closes the progress dialog.
                    switch (response.code()) {
                        case 400:
                            Toast.makeText(getContext(), R.string.attachment_error_size, Toast.LENGTH_LONG).show();
                            break;
                        case 405:
                            Log.wtf(TAG, "Method not allowed");
                            break;
                    }
                }
                // Hidden on both the success and the error branch, so the dialog never stays up
                // after an answer.
                sendingDialog.hide();
            }

            @Override
            public void onFailure(Call<File> call, Throwable t) {
                // A failed request only closes the progress dialog, with no message.
                sendingDialog.hide();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, and the attachment sheet stays open in that
        // case.
        if (resultCode == Activity.RESULT_OK) {
            // A fragment re-created while the picker was open has no sheet.
            if (attachmentDialog != null) attachmentDialog.hide();
            if (requestCode == REQUEST_TAKE_PHOTO) {
                // The photo was written straight to currentPhotoPath through EXTRA_OUTPUT, so the
                // returned data Intent is not needed here.
                sendDocument(currentPhotoPath);
            } else if (requestCode == REQUEST_GET_IMAGE) {
                try {
                    // The picked content URI goes through Utils.getFilePathFromURI, and its result
                    // is prefixed with "file:" to match the camera path's form. If the conversion
                    // throws, the error is only logged and nothing is uploaded.
                    sendDocument("file:" + Utils.getFilePathFromURI(getContext(), data.getData()));
                } catch (IOException e) {
                    Log.w(TAG, "onActivityResult : getImage : getFilePathFromURI", e);
                }
            } else if (requestCode == REQUEST_GET_DOCUMENT) {
                try {
                    // Same conversion as the image branch, but for the document picker's result. A
                    // failure is logged and nothing is sent.
                    sendDocument("file:" + Utils.getFilePathFromURI(getContext(), data.getData()));
                } catch (IOException e) {
                    Log.w(TAG, "onActivityResult : getDocument : getFilePathFromURI", e);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 556:
                // An empty result array means the request was interrupted. It is treated like a
                // denial, and neither case opens a picker.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (currentRequest == REQUEST_GET_IMAGE) {
                        dispatchGetImageIntent();
                    } else if (currentRequest == REQUEST_GET_DOCUMENT) {
                        dispatchGetDocumentIntent();
                    }
                }
                break;
            default:
                // Codes other than 556 are passed on to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Maps the tapped position to the adapter's Realm row and opens FileActivity with that row's
     * id as "file_id".
     */
    private void onFileClick(int position) {
        File file = adapter.getResults().get(position);
        Intent fileIntent = new Intent(getContext(), FileActivity.class);
        fileIntent.putExtra("file_id", file.getId_file());
        startActivity(fileIntent);
    }

    /**
     * The whole item view is clickable, not only the image.
     */
    private class FileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView image;

        public FileHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.file_image);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Uses the holder's current adapter position rather than the position at bind time, so
            // a click follows the row after the data has changed.
            onFileClick(getAdapterPosition());
        }
    }

    /**
     * Binds rows straight from a Realm query sorted by "edited" in descending order. Item count,
     * ids and clicks all read the same results object.
     */
    private class FileAdapter extends RecyclerView.Adapter<FileHolder> {
        private
        @NonNull
        RealmResults<File> results;
        private int itemSize;

        public FileAdapter() {
            results = realm.where(File.class).sort("edited", Sort.DESCENDING).findAll();
            // Half the screen width gives square cells for the two-column grid. For example, a
            // screen 1080 wide gives itemSize 540.
            itemSize = Utils.getScreenWidth(getActivity()) / 2;
        }

        @Override
        public FileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_file_list_item, parent, false);
            return new FileHolder(v);
        }

        @Override
        public void onBindViewHolder(FileHolder holder, int position) {
            // The extension is the text after the URL's last dot, so ".../report.docx" gives
            // "docx". With no dot, lastIndexOf returns -1 and substring(0) returns the whole URL.
            // Matching is case-sensitive, so "JPG" also falls to the default.
            File file = results.get(position);
            String url = file.getUrl();
            int i = url.lastIndexOf(".");
            String extension = url.substring(i + 1);

            int mediaType;
            // Fixes each cell's image to itemSize in both directions, so every tile has the same
            // size whatever it holds.
            holder.image.setMinimumHeight(itemSize);
            holder.image.setMaxHeight(itemSize);
            holder.image.setMinimumWidth(itemSize);
            holder.image.setMaxWidth(itemSize);
            // Holders are recycled, so the previous row's picture, and its load if still pending,
            // are cleared first. Extensions with mediaType -1 match no case below and stay blank.
            holder.image.setImageDrawable(null);
            Picasso.with(getContext()).cancelRequest(holder.image);

            switch (extension) {
                case "jpg":
                    mediaType = 0;
                    break;
                case "png":
                    mediaType = 1;
                    break;
                case "pdf":
                    mediaType = 2;
                    break;
                case "doc":
                    mediaType = 3;
                    break;
                case "docx":
                    mediaType = 4;
                    break;
                case "xls":
                    mediaType = 5;
                    break;
                case "xlsx":
                    mediaType = 6;
                    break;
                case "ppt":
                    mediaType = 7;
                    break;
                case "pptx":
                    mediaType = 8;
                    break;
                case "mov":
                    mediaType = 9;
                    break;
                case "mp4":
                    mediaType = 10;
                    break;
                case "avi":
                    mediaType = 11;
                    break;
                case "mp3":
                    mediaType = 12;
                    break;
                default:
                    mediaType = -1;
                    break;
            }

            // Codes 0 and 1 load the image itself through Picasso, scaled to fill the cell. 9 to
            // 11 show the video icon, 12 the audio icon, and 2 to 8 the document icon.
            switch (mediaType) {
                case 0:
                case 1:
                    Picasso.with(getContext())
                            .load(url)
                            .fit()
                            .centerCrop()
                            .into(holder.image);
                    break;
                case 9:
                case 10:
                case 11:
                    holder.image.setImageResource(R.drawable.ic_attachment_video);
                    break;
                case 12:
                    holder.image.setImageResource(R.drawable.ic_attachment_audio);
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    holder.image.setImageResource(R.drawable.ic_attachment_document);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return results.size();
        }

        @Override
        public long getItemId(int position) {
            // The server id doubles as the stable id, so RecyclerView can match rows across
            // notifyDataSetChanged even after the refresh reorders or replaces them.
            return results.get(position).getId_file();
        }

        /**
         * Exposes the live query so onFileClick can look up the row behind a tapped position.
         */
        public RealmResults<File> getResults() {
            return results;
        }
    }
}
