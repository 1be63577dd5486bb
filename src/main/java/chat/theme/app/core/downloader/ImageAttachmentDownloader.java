/*
 * Loads chat image attachments into an ImageView with Picasso, trying the local cache before the
 * network for each request. When a blurred preview URL is given, the blurred preview loads first
 * and the full image follows it, whether or not the preview succeeded. Sizing comes from the
 * setResizeType methods and applies to every request built afterwards.
 */
package chat.theme.app.core.downloader;

import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import jp.wasabeef.picasso.transformations.BlurTransformation;

public class ImageAttachmentDownloader {

    private enum ImageFitType {
        squared, fitToView
    }

    /**
     * One of the setResizeType methods must be called before any download: makeRequestForImage
     * switches on fitType, and a switch on a null enum throws NullPointerException.
     */
    private ImageFitType fitType;
    private int pixelSize;
    private Picasso picasso;
    private Transformation transformation;

    public ImageAttachmentDownloader(Picasso picasso, BlurTransformation blurTransformation) {
        this.picasso = picasso;
        this.transformation = blurTransformation;
    }

    public void setResizeTypeSquared(int pixelSize) {
        this.fitType = ImageFitType.squared;
        this.pixelSize = pixelSize;
    }

    public void setResizeTypeFitToView() {
        this.fitType = ImageFitType.fitToView;
    }

    public void downloadIntoView(final ImageView imageView, final String fullImageUrl, final String blurredImageUrl) {
        if (blurredImageUrl == null) {
            downloadIntoView(imageView, fullImageUrl);
            return;
        }

        // Two separate builders are made because requestImageFromCache sets an OFFLINE network
        // policy on the builder it receives, and reusing that builder for the network attempt
        // would keep the policy.
        downloadIntoView(
                imageView,
                makeRequestForBlurredImage(blurredImageUrl),
                makeRequestForBlurredImage(blurredImageUrl),
                new Callback() {
                    @Override
                    public void onSuccess() {
                        // The full image follows the preview on both outcomes, so a missing
                        // preview never stops the full image from loading.
                        downloadIntoView(imageView, fullImageUrl);
                    }

                    @Override
                    public void onError() {
                        downloadIntoView(imageView, fullImageUrl);
                    }
                }
        );
    }

    public void downloadIntoView(ImageView imageView, String imageUrl) {
        downloadIntoView(imageView,
                makeRequestForImage(imageUrl),
                makeRequestForImage(imageUrl),
                null);
    }

    /**
     * Tries the cache-only request first. On a hit the caller's callback, if not null, gets
     * onSuccess; on a miss the network request runs and reports to that same callback.
     */
    private void downloadIntoView(final ImageView imageView, final RequestCreator requestCreator, final RequestCreator requestToNetwork, final Callback callback) {
        requestImageFromCache(requestCreator, imageView, new Callback() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError() {
                requestImageFromNetwork(requestToNetwork, imageView, callback);
            }
        });
    }

    private RequestCreator makeRequestForImage(final String imageUrl) {
        RequestCreator requestCreator = picasso.load(imageUrl);

        switch (fitType) {
            case squared:
                // For example, pixelSize 200 gives a 200x200 bitmap cropped around its centre.
                requestCreator =
                        requestCreator
                                .resize(pixelSize, pixelSize)
                                .centerCrop();
                break;
            case fitToView:
                // fit() waits for the view's measured size, and centerInside scales the image so
                // it lies wholly inside that size.
                requestCreator =
                        requestCreator
                                .fit()
                                .centerInside();
                break;
        }

        return requestCreator;
    }

    private RequestCreator makeRequestForBlurredImage(String blurredImageUrl) {
        return makeRequestForImage(blurredImageUrl)
                .transform(transformation);
    }

    private void requestImageFromCache(RequestCreator requestCreator, ImageView imageView, Callback callback) {
        // noPlaceholder keeps the view's current drawable, such as a blurred preview, instead of
        // clearing it while the load runs.
        requestCreator
                .networkPolicy(NetworkPolicy.OFFLINE)
                .noPlaceholder()
                .into(imageView, callback);
    }

    private void requestImageFromNetwork(RequestCreator requestCreator, ImageView imageView, Callback callback) {
        requestCreator.noPlaceholder().into(imageView, callback);
    }

}
