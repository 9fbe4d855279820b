/*
 * Boots MainActivity through setup() and visible(), so its decor view is attached and laid out
 * before anything is read. The test then prints every visible non-empty text in tree order and
 * draws the decor view into a bitmap of the same size, saved as PNG.
 */
package com.cyvivan.bolaaremusic.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric (README: `mvn -q test -Dtest=StartApp`): boots the
 * Application from the manifest, launches the launcher, prints the screen's visible text and
 * writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		View root = activity.getWindow().getDecorView();
		StringBuilder text = new StringBuilder();
		collectText(root, text);
		System.out.print(text);

		// Width and height are only non-zero after layout; Bitmap.createBitmap throws for a zero
		// size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative path resolves against the working directory of the test run.
		File png = new File("target/screen.png");
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen picture: " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth-first in child order. A view that is INVISIBLE or GONE is skipped with
	 * its whole subtree. Buttons are TextViews, so their labels are collected too.
	 */
	private static void collectText(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectText(group.getChildAt(i), text);
			}
		}
	}
}
