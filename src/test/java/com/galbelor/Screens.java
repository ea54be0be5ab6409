/*
 * Draws an activity into a PNG and prints its view tree, for tests and RunApp to show a screen.
 * capture paints the decor view at its laid-out size, writePng stores that bitmap under the
 * screenshots folder, and describe walks the same decor view depth-first into an indented text
 * outline.
 */
package com.galbelor;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Test helpers: draw an activity into a PNG, describe its view tree as text. */
final class Screens {
    private Screens() {
    }

    /** Draws the activity's decor view into a bitmap (needs @GraphicsMode(NATIVE) for real pixels). */
    static Bitmap capture(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's current width and height, so the activity must already be
        // laid out (setup() and an idle looper); at 0x0, Bitmap.createBitmap throws
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    static File writePng(Bitmap bitmap, String name) throws IOException {
        // The folder comes from the screenshots.dir system property, relative to the working
        // folder when not absolute, and defaults to target/screenshots.
        File dir = new File(System.getProperty("screenshots.dir", "target/screenshots"));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static String describe(View root) {
        StringBuilder sb = new StringBuilder();
        describe(root, 0, sb);
        return sb.toString();
    }

    private static void describe(View v, int depth, StringBuilder sb) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        sb.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                // Ids with no resource entry, such as ones made at run time, fall back to hex.
                sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException e) {
                sb.append(" #").append(Integer.toHexString(v.getId()));
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" \"").append(((TextView) v).getText()).append('"');
        }
        // Each line ends with left,top and size, e.g. TextView #title "Hi" [0,0 480x56].
        sb.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append("]\n");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), depth + 1, sb);
            }
        }
    }
}
