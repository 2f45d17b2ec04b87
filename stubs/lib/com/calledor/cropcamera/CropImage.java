// Stand-in for the maker's crop screen com.calledor.cropcamera.CropImage (not served), written
// from the app's callers, which start it with "image-path", "scale", "aspectX" and "aspectY": it
// cuts the centre of the picture to aspectX:aspectY, writes it back to the same file and returns
// RESULT_OK (RESULT_CANCELED when the picture cannot be read). "scale" is not used.
package com.calledor.cropcamera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;

public class CropImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("image-path");
        int aspectX = getIntent().getIntExtra("aspectX", 1);
        int aspectY = getIntent().getIntExtra("aspectY", 1);
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int result = RESULT_CANCELED;
        if (bitmap != null) {
            // The widest aspectX:aspectY box that fits, in the centre.
            int w = Math.min(bitmap.getWidth(), bitmap.getHeight() * aspectX / aspectY);
            int h = w * aspectY / aspectX;
            Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, w, h);
            try (FileOutputStream out = new FileOutputStream(path)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                result = RESULT_OK;
            } catch (Exception e) {
                // The picture stays as it was.
            }
        }
        setResult(result);
        finish();
    }
}
