/*
 * Shows one image attachment full size, with its comment and date. The date, comment text and
 * image address come from the launching intent's extras "date_extra", "comment_extra" and
 * "image_extra". The date goes into the toolbar subtitle, the comment into a text view, and the
 * image address to an ImageAttachmentDownloader built on Picasso with a blur transformation. Each
 * creation sends one screen view to the app's analytics tracker, and the toolbar's up arrow acts
 * as the back button.
 */
package chat.theme.app.ui.imageattachment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import chat.theme.app.R;
import chat.theme.app.ThemeChatApplication;
import chat.theme.app.core.downloader.ImageAttachmentDownloader;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;

import jp.wasabeef.picasso.transformations.BlurTransformation;

/**
 * An image attachment in full, with the comment's text and who sent it when.
 */
public class ImageAttachmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_attachment);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is cleared so that the toolbar shows only the date; a missing date extra
            // leaves the subtitle null.
            actionBar.setTitle(null);
            actionBar.setSubtitle(getIntent().getStringExtra("date_extra"));
        }
        ((TextView) findViewById(R.id.image_attachment_comment)).setText(getIntent().getStringExtra("comment_extra"));

        ImageAttachmentDownloader downloader = new ImageAttachmentDownloader(Picasso.with(this), new BlurTransformation(this));
        // The fit-to-view mode is chosen before downloadIntoView is called for the image view.
        downloader.setResizeTypeFitToView();
        downloader.downloadIntoView((ImageView) findViewById(R.id.image_attachment), getIntent().getStringExtra("image_extra"));

        Tracker analytics = ((ThemeChatApplication) getApplication()).getDefaultTracker();
        analytics.setScreenName("ImageAttachment");
        analytics.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leaves the screen as the back key does, and the item still goes on to the
            // superclass.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
