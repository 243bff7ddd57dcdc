/*
 * Binds an image path column into chosen ImageViews. The picture is loaded only when the row's
 * "downloaded" flag is 1, its mime_type starts with "image/" and the path is not blank; otherwise
 * the view is cleared.
 */
package eu.torveren.client4jira.lib.adapters;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import eu.torveren.client4jira.lib.JiraLog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A set of ImageView ids and matching urls will be in the resulting cursor.
 *
 */
public class ImageViewBinder implements SimpleCursorAdapter.ViewBinder {
    private final ArrayList<Integer> viewIds = new ArrayList<>();

    public ImageViewBinder(Integer... textViewIds) {
        viewIds.addAll(Arrays.asList(textViewIds));
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean result = false;
        if (viewIds.contains(view.getId()) && view instanceof ImageView) {

            // Read outside the try; a null mime_type is treated as not an image.
            String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
            boolean isImage = mimeType != null && mimeType.startsWith("image/");
            boolean canLoad = false;
            try {
                boolean downloaded =
                        cursor.getShort(cursor.getColumnIndex("downloaded")) == 1;
                String path = cursor.getString(columnIndex);

                // All four conditions must hold. For example, downloaded 1, mime "image/png" and
                // path "/x.png" loads the image, while a path of spaces or downloaded 0 clears the
                // view.
                canLoad = downloaded && isImage && path != null && path.trim().length() != 0;

                ImageView imageView = (ImageView) view;
                if (canLoad) {
                    imageView.setImageURI(Uri.parse(path));
                } else {
                    // Clearing matters for recycled views, which would otherwise keep the previous
                    // row's image.
                    imageView.setImageURI(null);
                }
                result = true;
            } catch (Exception e) {
                JiraLog.errorWithThrowable("Failed to display image", e);
            }
        }
        return result;
    }
}
