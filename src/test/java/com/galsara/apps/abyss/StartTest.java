/*
 * Launches whatever activity the package's launcher intent names, on an empty database. It checks
 * that the activity shows the quotes title with a zero page header. It also checks that
 * abyss/data.sqlite was created under external storage at version 2, with both the quotes and
 * favorites tables.
 */
package com.galsara.apps.abyss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensQuotesOnAnEmptyDatabase() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The class comes from the launch intent's component, so the test follows the manifest's
		// launcher entry rather than a fixed class.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		assertEquals(activity.getString(R.string.title_abyssbest), ((TextView)activity.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(activity.getString(R.string.pages_template, 0, 0, 0), ((TextView)activity.findViewById(R.id.tv_pages)).getText().toString());

		File file = new File(Environment.getExternalStorageDirectory(), "abyss/data.sqlite");
		assertTrue(file.exists());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(2, db.getVersion());
		// Binding both names in one in-list and counting the rows checks that each table exists,
		// whatever other tables the file holds.
		Cursor tables = db.rawQuery("select name from sqlite_master where type = 'table' and name in (?, ?)",
				new String[] {"quotes", "favorites"});
		assertEquals(2, tables.getCount());
		tables.close();
		db.close();
	}
}
