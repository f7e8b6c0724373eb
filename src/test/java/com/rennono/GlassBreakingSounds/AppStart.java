/*
 * Launches the main screen under Robolectric with native graphics and waits until its track list
 * has rows. It then prints the toolbar title, each laid-out row, the now-playing labels and the
 * state of the controls. Last, it draws the decor view into a bitmap and writes it as a PNG into
 * the directory named by the shot.dir system property, or the working directory when that is
 * unset. The test passes only if at least one row was laid out.
 */
package com.rennono.GlassBreakingSounds;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the screen as the host would, prints what it shows and writes a screenshot
 * (screen.png). Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio334996 screen = Robolectric.buildActivity(Audio334996.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The condition needs both an adapter and a non-zero item count, because the list can
        // exist before either one does.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
        host.settle();

        System.out.println("Toolbar: " + screen.getSupportActionBar().getTitle());
        // getChildCount counts only the rows laid out on screen, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + i + ": " + text(row, R.id.track_row_title) + " - " + text(row, R.id.track_row_description));
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("Now playing: " + text(root, R.id.track_title) + "  " + text(root, R.id.time_current)
                + " / " + text(root, R.id.time_total));
        // Only the play button's visibility is checked; when it is hidden, the output names the
        // pause button.
        System.out.println("Controls: " + (shown(root, R.id.play) ? "play" : "pause") + " button, seek bar "
                + (root.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled") + ", prev, next, shuffle, repeat");

        // The bitmap takes the decor view's laid-out size, and the NATIVE graphics mode on the
        // class is what lets draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File shot = new File(System.getProperty("shot.dir", "."), "screen.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot.getAbsolutePath());
        assertTrue(list.getChildCount() > 0);
    }

    private static boolean shown(View parent, int id) {
        return parent.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // A missing view gives an empty string, whereas shown calls getVisibility on the lookup
        // and so throws for a missing id.
        return view == null ? "" : String.valueOf(view.getText());
    }
}
