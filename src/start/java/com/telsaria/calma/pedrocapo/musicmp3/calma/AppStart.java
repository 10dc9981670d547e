package com.telsaria.calma.pedrocapo.musicmp3.calma;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric: opens the manifest's launcher activity, does the host's part
 * that Robolectric leaves undone (AppHost hands the app the services it binds and runs the services
 * it starts), prints what the screen shows and saves a screenshot as target/app-start.png.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		Activity activity = host.launch();
		for (int i = 0; i < 10 && host.runStartedServices(); i++) {
		}

		System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.recycler);
		for (int i = 0; i < rows.getChildCount(); i++) {
			System.out.println("Row " + (i + 1) + ": " + texts(rows.getChildAt(i)));
		}
		System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));

		View window = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target/app-start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			return "[" + ((TextView) view).getText() + "]";
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View child = ((ViewGroup) view).getChildAt(i);
				if (child.getVisibility() == View.VISIBLE) {
					text.append(texts(child));
				}
			}
		}
		return text.toString();
	}

}
