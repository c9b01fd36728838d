/*
 * Launches the screen through AppHost as the launcher would. It prints the action bar title, then
 * walks the decor view and prints the id name of each visible TextView and ImageButton, with the
 * text for TextViews. Finally it draws the decor view into a bitmap and writes it to
 * target/screen.png.
 */
package com.daltalin.satar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: launches the screen as the launcher would, prints what it shows and saves a
 * screenshot to target/screen.png. Run with {@code mvn -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Audio531299 activity = new AppHost().launch(null).get();

        System.out.println("Title: " + activity.getActionBar().getTitle());
        print(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. This needs the layout that setup has
        // already run; a zero width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target folder does not exist.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view.getId() != View.NO_ID && (view instanceof TextView || view instanceof ImageButton)) {
            // getResourceEntryName gives the name of the id, for example "track_title".
            String name = view.getResources().getResourceEntryName(view.getId());
            // An ImageButton prints only its id name.
            String text = view instanceof TextView ? ": " + ((TextView)view).getText() : "";
            System.out.println(name + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i));
        }
    }
}
