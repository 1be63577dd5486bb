/*
 * Screen that previews images passed in as Uris, lets the user add a comment and sends all the
 * images to a chat. The injected image list drives both the thumbnail strip and the send loop.
 * Tapping a thumbnail calls back onImageClick, which shows that image in the large preview. On
 * send, one foreground-service intent per image is started with a 1-based order, the comment goes
 * only with the first image, and the screen closes. If no path could be resolved, it shows an
 * error toast and closes at once.
 */
package chat.theme.app.ui.sendimageattachment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.factory.IntentServiceFactory;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import dagger.android.AndroidInjection;

import io.realm.Realm;

import java.util.List;

import javax.inject.Inject;

public class SendImageAttachmentActivity extends AppCompatActivity
        implements ImageAdapter.OnImageClickListener {

    /**
     * Intent extra keys: the chat id and comment pack id are longs, and the Uris arrive as a
     * parcelable ArrayList that the module's data-set provider reads.
     */
    public static final String EXTRA_CHAT = "chat_extra";
    public static final String EXTRA_COMMENT_PACK = "comment_pack";
    public static final String EXTRA_URI_LIST = "uri_list_extra";

    private static final String TAG = "SendImageAttachment";

    @Inject
    RecyclerView.LayoutManager layoutManager;

    @Inject
    RecyclerView.Adapter adapter;

    @Inject
    List<AbsoluteImagePath> imageList;

    @Inject
    MaterialDialog progressDialog;

    @Inject
    Realm realm;

    @Inject
    Picasso picasso;

    @BindView(R.id.attachment_comment)
    TextInputEditText commentView;

    @BindView(R.id.attachment_image)
    ImageView imageView;

    @BindView(R.id.attachment_image_list)
    RecyclerView imageListRecyclerView;

    /**
     * Both default to 0 when the extra is absent.
     */
    private long chatId;
    private long commentPackId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so every @Inject field is set before the rest of
        // this method reads it.
        AndroidInjection.inject(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_imageattachment_send);
        // Binding has to follow setContentView because it searches the window's view tree, and
        // setupRecyclerView below needs the bound list view.
        ButterKnife.bind(this);

        setupToolbar();
        enableBackButton();
        setupRecyclerView();

        Intent intent = getIntent();
        chatId = intent.getLongExtra(EXTRA_CHAT, 0);
        commentPackId = intent.getLongExtra(EXTRA_COMMENT_PACK, 0);

        // Empty when nothing was passed or when every Uri failed to resolve to a file path.
        if (imageList.size() == 0) {
            Toast.makeText(getApplicationContext(), R.string.attachment_error_file, Toast.LENGTH_LONG)
                    .show();
            exitFromPage();
            // Returning here skips the preview and screen tracking for a screen that is already
            // closing.
            return;
        }

        // Shows the first image by default; tapping a thumbnail replaces it through onImageClick.
        Uri uri = imageList.get(0).toUri();
        loadImageIntoView(imageView, uri);

        ThemeChatApplication application = (ThemeChatApplication) getApplication();
        Tracker tracker = application.getDefaultTracker();

        // Records one screen view under TAG each time onCreate gets this far with at least one
        // image.
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void enableBackButton() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    private void setupRecyclerView() {
        imageListRecyclerView.setLayoutManager(layoutManager);
        imageListRecyclerView.setAdapter(adapter);

        // Hides the strip when there is nothing to choose between: 1 item gives GONE, 2 give
        // VISIBLE.
        int visibility = (adapter.getItemCount() > 1) ? View.VISIBLE : View.GONE;
        imageListRecyclerView.setVisibility(visibility);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (realm != null) {
            // The Realm comes from getDefaultInstance in the module, so this screen must close the
            // instance it was given.
            realm.close();
        }

        if (progressDialog != null) {
            // Dismissing here keeps a still-showing dialog from outliving its window.
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow leaves the screen the same way as back.
            exitFromPage();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onImageClick(AbsoluteImagePath path) {

        Uri uri = path.toUri();
        loadImageIntoView(imageView, uri);
    }

    @OnClick(R.id.attachment_send)
    public void onSendClick() {
        sendAllImages();
        // Closes right after the services are started; the uploads go on without this screen.
        exitFromPage();
    }

    private void exitFromPage() {
        this.onBackPressed();
    }

    private void sendAllImages() {
        // Read once; the loop clears this copy after the first image, and the text field itself is
        // left unchanged.
        String comment = commentView.getText().toString();

        for (int i = 0; i < imageList.size(); i++) {
            // Converting to a Uri and back with getPath() yields the stored file path.
            String absolutePath = imageList.get(i).toUri().getPath();
            // Order is 1-based: three images upload as orders 1, 2 and 3.
            int order = i + 1;

            // Only the first upload carries the comment. For example, 3 images with comment "hi"
            // send "hi", "" and "" for orders 1, 2 and 3.
            if (!comment.equals("") && i > 0) {
                comment = "";
            }

            IntentServiceFactory factory = new IntentServiceFactory(this);
            Intent intent = factory.makeUploadAttachment(chatId, commentPackId, absolutePath, comment, order);

            // ContextCompat uses a foreground service start where the platform requires one and a
            // plain service start otherwise.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void loadImageIntoView(ImageView view, Uri uri) {
        // centerInside shows the whole image within the preview, unlike the cropped thumbnails.
        picasso.load(uri)
                .fit()
                .centerInside()
                .into(view);
    }
}
