package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.teltatec.jotnotscanner.android.R;

public class BitmapUtils {

    // The longest side, in pixels, of a page preview: that of the thumbnail it is shown in.
    public static int getPreviewSize(Activity activity) {
        float width = activity.getResources().getDimension(R.dimen.thumbnail_width);
        float height = activity.getResources().getDimension(R.dimen.thumbnail_height);
        return (int) Math.max(width, height);
    }

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * A plain grey bitmap in the page's shape (aspectRatio is width over height), as large as fits
     * within width × height.
     */
    public static Bitmap createPlaceholder(Activity activity, int width, int height, float aspectRatio) {
        int placeholderWidth = width;
        int placeholderHeight = Math.round(width / aspectRatio);
        if (placeholderHeight > height) {
            placeholderHeight = height;
            placeholderWidth = Math.round(height * aspectRatio);
        }
        Bitmap placeholder = Bitmap.createBitmap(Math.max(placeholderWidth, 1), Math.max(placeholderHeight, 1), Bitmap.Config.ARGB_8888);
        placeholder.eraseColor(Color.LTGRAY);
        return placeholder;
    }
}
