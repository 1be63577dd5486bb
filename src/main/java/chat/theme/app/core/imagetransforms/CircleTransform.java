/*
 * Picasso transformation that crops a bitmap to its centred square and draws that square as an
 * antialiased circle on a new bitmap of the same side. The source and the square crop are both
 * recycled, so only the returned bitmap stays in use. key() supplies the name Picasso uses for
 * this transform.
 */
package chat.theme.app.core.imagetransforms;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());

        // Offsets centre the crop. Example: a 300x200 source gives size 200, x 50 and y 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        // getConfig can return null, so ARGB_8888 is used then.
        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap dest = Bitmap.createBitmap(size, size, config);

        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap may hand back the source itself when the crop covers the whole image;
        // recycling it then would free the pixels the shader still needs.
        if (squaredBitmap != source) {
            source.recycle();
        }

        Canvas canvas = new Canvas(dest);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = size / 2f;
        // Drawing a circle of radius size/2 centred in the square leaves the corners transparent.
        canvas.drawCircle(r, r, r, paint);

        squaredBitmap.recycle();
        return dest;
    }

    @Override
    public String key() {
        return "circle";
    }
}
