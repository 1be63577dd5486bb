/*
 * Supplies the objects the send-image screen needs: a Realm, a progress dialog, a horizontal
 * layout manager, the thumbnail adapter and the list of image paths. The list is built from the
 * activity's EXTRA_URI_LIST by turning each Uri into a file path and dropping any that fail. The
 * activity itself serves as the Context and as the adapter's click listener. No provider here has
 * a scope annotation, so Dagger runs the method again for each request.
 */
package chat.theme.app.ui.sendimageattachment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import chat.theme.app.R;
import chat.theme.app.core.Utils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;

import dagger.Module;
import dagger.Provides;

import io.realm.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Module
public class SendImageAttachmentModule {

    @Provides
    Realm provideRealm() {
        // The receiver owns this instance and must close it; the activity does so in onDestroy.
        return Realm.getDefaultInstance();
    }

    @Provides
    MaterialDialog provideProgressDialog(Context context) {
        // progress(true, 0) makes an indeterminate spinner, so the maximum of 0 has no effect.
        return new MaterialDialog.Builder(context)
                .content(R.string.attachment_loading)
                .progress(true, 0)
                .build();
    }

    @Provides
    @NonNull
    RecyclerView.LayoutManager provideLinearLayoutManager(Context context) {
        // Horizontal and not reversed, so thumbnails run from the start edge in list order.
        return new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
    }

    @Provides
    @NonNull
    RecyclerView.Adapter provideRecyclerViewAdapter(List<AbsoluteImagePath> dataSet,
                                                    LayoutInflater inflater,
                                                    Picasso picasso,
                                                    ImageAdapter.OnImageClickListener listener) {

        // Returns the raw RecyclerView.Adapter type, which is the type the activity's field asks
        // for.
        return new ImageAdapter(inflater, dataSet, picasso, listener);
    }

    @Provides
    LayoutInflater provideLayoutInflater(Context context) {
        return LayoutInflater.from(context);
    }

    @Provides
    List<AbsoluteImagePath> provideDataSet(SendImageAttachmentActivity activity) {
        Intent intent = activity.getIntent();
        List<AbsoluteImagePath> dataSet = new ArrayList<>();

        ArrayList<Uri> uriList = intent.getParcelableArrayListExtra(SendImageAttachmentActivity.EXTRA_URI_LIST);

        for (Uri uri : uriList) {
            String absolutePath = null;

            try {
                // An IOException is swallowed and treated like a null result, so that Uri is
                // simply skipped.
                absolutePath = Utils.getFilePathFromURI(activity, uri);
            } catch (IOException ignore) { }

            // Skipping keeps the indexes dense. For example, 3 Uris where the second fails give a
            // 2-element list, whose uploads get orders 1 and 2.
            if (absolutePath == null) {
                continue;
            }

            AbsoluteImagePath path = new AbsoluteImagePath(absolutePath);
            dataSet.add(path);
        }

        return dataSet;
    }

    @Provides
    Context provideContext(SendImageAttachmentActivity activity) {
        // The activity is the Context for the inflater, the dialog and the layout manager.
        return activity;
    }

    @Provides
    ImageAdapter.OnImageClickListener provideImageClickListener(SendImageAttachmentActivity activity) {
        // Returning the activity makes its onImageClick the handler for thumbnail taps.
        return activity;
    }
}
