/*
 * Starts the app under Robolectric, prints what the home screen shows and saves a picture of it.
 * It waits until the content frame holds a fragment, then prints the activity title and every
 * visible text. When a dialog is showing, it prints that dialog's texts too. snapshot then draws
 * the activity window on a 480×800 canvas and, if a dialog shows, centres it on top. layout
 * measures and places a view before it is drawn, because nothing draws on its own in this run.
 */
package it.dcl.autobusaroundmi;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import it.dcl.autobusaroundmi.activities.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: runs the app in Robolectric as Android starts it (the manifest's
 * Application, then HomeActivity), prints what the screen shows and writes
 * target/screenshot-home.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start, resume and visible, as a launch does.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs the main looper, for up to 20 seconds, until the home fragment is in place.
        AppTestSupport.idleUntil(() -> activity.findViewById(R.id.content_frame) != null
                && activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) != null);
        System.out.println("== " + activity.getTitle());
        System.out.print(AppTestSupport.screenText(activity));
        // Null when no dialog was ever created. A dismissed one is still returned, hence the
        // isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen = activity.getWindow().getDecorView();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            System.out.print(AppTestSupport.screenText(dialog.getWindow().getDecorView()));
            screen = dialog.getWindow().getDecorView();
        }
        File file = new File("target/screenshot-home.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality argument has no effect on PNG, which is lossless.
            snapshot(activity.getWindow().getDecorView(), screen).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    /** The activity's window, with a dialog's window drawn over its middle when one shows. */
    private static Bitmap snapshot(View window, View top) {
        // A fixed 480×800 canvas, so the picture's size does not depend on the screen Robolectric
        // reports.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        layout(window, 480, 800, View.MeasureSpec.EXACTLY).draw(canvas);
        if (top != window) {
            // AT_MOST lets the dialog take the height of its content, up to the full 800. Its
            // width of 440 leaves 20 px at each side.
            layout(top, 440, 800, View.MeasureSpec.AT_MOST);
            // Centres the dialog vertically. For example, a dialog measured at 300 px is drawn
            // from y = 250.
            canvas.translate(20, (800 - top.getMeasuredHeight()) / 2f);
            top.draw(canvas);
        }
        return bitmap;
    }

    private static View layout(View view, int width, int height, int heightMode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, heightMode));
        // The height comes from the measure pass, so a view measured with AT_MOST is laid out no
        // taller than its content.
        view.layout(0, 0, width, view.getMeasuredHeight());
        return view;
    }
}
