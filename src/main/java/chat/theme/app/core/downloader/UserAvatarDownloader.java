/*
 * Loads a contact's avatar with Picasso as a centre-cropped square of sizeInDp, converted to
 * pixels, and passed through the circle transformation. The cache is tried first, and a network
 * request is made only on a cache miss; that request shows the error drawable if it fails.
 */
package chat.theme.app.core.downloader;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import chat.theme.app.R;
import chat.theme.app.core.Utils;
import chat.theme.app.core.imagetransforms.CircleTransform;
import chat.theme.app.core.objects.Contact;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class UserAvatarDownloader {

    private Picasso picasso;
    private CircleTransform transform;
    private int sizeInDp;

    public UserAvatarDownloader(Picasso picasso, CircleTransform circleTransform, int sizeInDp) {
        this.picasso = picasso;
        this.transform = circleTransform;
        this.sizeInDp = sizeInDp;
    }

    public void downloadIntoView(Contact contact, ImageView imageView) {
        downloadIntoView(contact, imageView, R.drawable.user_default);
    }

    public void downloadIntoView(@NonNull final Contact contact, final ImageView imageView, @DrawableRes final int errorDrawableResId) {
        final String imageUrl = contact.getImage();
        // Converting with the target view's resources makes the pixel size follow that view's
        // screen density.
        final int pixelSize = Utils.dptopx(imageView.getResources(), sizeInDp);

        requestImageFromCache(makeRequestForImage(imageUrl, pixelSize), imageView, new Callback() {
            @Override
            public void onSuccess() { }

            @Override
            public void onError() {
                // A fresh builder is made because the first one carries the OFFLINE policy set in
                // requestImageFromCache.
                RequestCreator requestCreator = makeRequestForImage(imageUrl, pixelSize);
                requestImageFromNetwork(requestCreator, errorDrawableResId, imageView);
            }
        });
    }

    private RequestCreator makeRequestForImage(final String imageUrl, int pixelSize) {
        return picasso.load(imageUrl)
                .resize(pixelSize, pixelSize)
                .centerCrop()
                .transform(transform);
    }

    private void requestImageFromCache(RequestCreator requestCreator, ImageView imageView, Callback callback) {
        // No error drawable is set on the cache attempt, so a miss leaves the view for the network
        // request to fill.
        requestCreator
                .networkPolicy(NetworkPolicy.OFFLINE)
                .into(imageView, callback);
    }

    private void requestImageFromNetwork(RequestCreator requestCreator, @DrawableRes int errorDrawableResId, ImageView imageView) {
        requestCreator
                .error(errorDrawableResId)
                .into(imageView);
    }
}
