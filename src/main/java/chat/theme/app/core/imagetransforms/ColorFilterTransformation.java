package chat.theme.app.core.imagetransforms;

/**
 * Paints a colour over the image, such as a translucent black behind a title.
 */
public class ColorFilterTransformation extends jp.wasabeef.picasso.transformations.ColorFilterTransformation {

    public ColorFilterTransformation(int color) {
        super(color);
    }
}
