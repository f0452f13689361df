/*
 * Gets one image for a caller and returns it as a file. onCreate starts the camera or gallery
 * chosen by the image_picker_option extra, onActivityResult turns that app's answer into a Bitmap,
 * scaleDown optionally shrinks it, and the JPEG is written to the cache directory. Each failure on
 * the way ends through cancel, so the caller receives either RESULT_OK with a file Uri or
 * RESULT_CANCELED. showImagePickerOptions is a separate static helper for choosing the option
 * first.
 */
package com.ixbetra;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo (image_picker_option 0) or picks one from the gallery (1), optionally scales it
 * down to max_width x max_height, saves it as a JPEG in the cache and returns its Uri under "path".
 */
public class ImagePickerActivity extends AppCompatActivity {

    /**
     * Request codes that tell onActivityResult which app answered.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;

    public interface PickerOptionListener {
        void onTakeCameraSelected();

        void onChooseGallerySelected();
    }

    /**
     * Asks whether the image comes from the camera or the gallery.
     */
    public static void showImagePickerOptions(Context context, final PickerOptionListener listener) {
        // Row 0 calls onTakeCameraSelected; any other row, here row 1, calls
        // onChooseGallerySelected.
        String[] options = {"دوربین", "گالری"};
        new AlertDialog.Builder(context)
                .setTitle("انتخاب تصویر")
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            listener.onTakeCameraSelected();
                        } else {
                            listener.onChooseGallerySelected();
                        }
                    }
                })
                .setNegativeButton("لغو", null)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is already waiting for the camera or gallery.
        if (savedInstanceState != null) return;

        // A missing or unknown option (default -1) ends the activity as cancelled without starting
        // anything.
        int option = getIntent().getIntExtra("image_picker_option", -1);
        try {
            if (option == 0) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
            } else if (option == 1) {
                Intent pick = new Intent(Intent.ACTION_PICK);
                pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(pick, REQUEST_GALLERY);
            } else {
                cancel();
            }
        } catch (ActivityNotFoundException e) {
            cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or an answer with no intent, ends here.
        if (resultCode != RESULT_OK || data == null) {
            cancel();
            return;
        }
        Bitmap bitmap = null;
        if (requestCode == REQUEST_CAMERA) {
            // Without an output file the camera returns only a thumbnail, under "data".
            Bundle extras = data.getExtras();
            Object thumbnail = extras == null ? null : extras.get("data");
            if (thumbnail instanceof Bitmap) bitmap = (Bitmap) thumbnail;
        } else if (requestCode == REQUEST_GALLERY && data.getData() != null) {
            // Try-with-resources closes the stream; data BitmapFactory cannot decode yields null,
            // which the check below turns into a cancel.
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
        }
        if (bitmap == null) {
            cancel();
            return;
        }

        // The limits default to the bitmap's own size, so a missing max_width or max_height leaves
        // that side unconstrained.
        if (getIntent().getBooleanExtra("set_bitmap_max_width_height", false)) {
            bitmap = scaleDown(bitmap, getIntent().getIntExtra("max_width", bitmap.getWidth()),
                    getIntent().getIntExtra("max_height", bitmap.getHeight()));
        }

        // The timestamp keeps files from separate picks apart unless two land in the same
        // millisecond.
        File file = new File(getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            cancel();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("path", Uri.fromFile(file)));
        finish();
    }

    /**
     * Fits the bitmap within maxWidth x maxHeight, keeping its aspect ratio; never scales up.
     */
    private static Bitmap scaleDown(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (maxWidth <= 0 || maxHeight <= 0) return bitmap;
        // The smaller ratio wins so that both sides fit: 1000x500 with limits 400x400 gives
        // min(0.4, 0.8) = 0.4, so 400x200.
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        if (scale >= 1f) return bitmap;
        // Rounding can reach 0 for a very thin image, so each side is kept at least 1 pixel.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    private void cancel() {
        // Shared exit for every failure path.
        setResult(RESULT_CANCELED);
        finish();
    }
}
