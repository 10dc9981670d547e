/*
 * Checks what a fresh launch shows before anything plays: the toolbar title, one row per entry of
 * the track titles array with the first row's title, both time labels at 0:00, and the no_track
 * text in the title field.
 */
package com.telsaria.calma.pedrocapo.musicmp3.calma;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherScreenShowsTitleRowsAndIdleControls() {
		AppHost host = new AppHost();
		Audio470077 activity = host.launch();
		Application app = host.app;

		assertEquals(app.getString(R.string.Audio470077_activity_title), activity.getSupportActionBar().getTitle());
		RecyclerView rows = activity.findViewById(R.id.recycler);
		String[] titles = app.getResources().getStringArray(R.array.Audio470077_track_titles);
		assertEquals(titles.length, rows.getAdapter().getItemCount());
		// getChildAt(0) reads the first laid-out row view, which must show the first entry of the
		// titles array.
		assertEquals(titles[0], ((TextView) rows.getChildAt(0).findViewById(R.id.audio_row_title)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
		assertEquals(app.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

}
