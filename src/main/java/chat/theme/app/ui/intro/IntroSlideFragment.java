/*
 * Supplies one intro page: an ImageView that shows a drawable, passed in by resource id, scaled to
 * the screen width.
 */
package chat.theme.app.ui.intro;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import chat.theme.app.core.Utils;

import com.squareup.picasso.Picasso;

public class IntroSlideFragment extends Fragment {

    /**
     * Zero means no image; the value is refreshed from the arguments each time the view is
     * created.
     */
    private int resImage = 0;

    public static Fragment instantiateFragment(int res) {
        IntroSlideFragment introSlideFragment = new IntroSlideFragment();
        // Kept in the arguments, which the fragment manager restores with a re-created slide.
        Bundle arguments = new Bundle();
        arguments.putInt("res_image", res);
        introSlideFragment.setArguments(arguments);
        return introSlideFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment must have been built through instantiateFragment, which is what supplies
        // these arguments.
        resImage = getArguments().getInt("res_image");
        ImageView imageView = new ImageView(getContext());
        // MATRIX with the default identity matrix draws the loaded bitmap at its own size from the
        // top-left corner, with no further scaling by the view.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        // A zero id skips loading and returns an empty ImageView.
        if (resImage != 0) {
            int width = Utils.getScreenWidth(getActivity());

            // A target height of 0 lets Picasso keep the aspect ratio while matching the screen
            // width; on a 1080-pixel-wide screen, a 540x960 image becomes 1080x1920.
            Picasso.with(getContext())
                    .load(resImage)
                    .resize(width, 0)
                    .into(imageView);
        }

        return imageView;
    }

}
