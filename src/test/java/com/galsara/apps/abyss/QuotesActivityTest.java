/*
 * Checks QuotesActivity against a database filled by insertQuotes. The tests cover paging newest
 * first, 30 quotes at a time with a trailing look-ahead row, and the long-press dialog for copy,
 * send and favourites. They also cover switching between the quotes and favourites tables, the
 * enable/disable toggle and reopening at the last top row. The helpers read the list through its
 * adapter, building row views with getView and taking the id from tv_id, so each assertion sees
 * what a row would show.
 */
package com.galsara.apps.abyss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuotesActivityTest {
	/** Puts quotes with bash_id 1 to count into the database that DatabaseHelper opens. */
	private static void insertQuotes(int count) {
		// The application context puts the rows into the same database the activity opens; ids
		// rise with i, and the quote text carries HTML tags.
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		for (int i = 1; i <= count; i++) {
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.QUOTES_SOURCE_ID, i);
			values.put(DatabaseHelper.QUOTES_POSTED, "2025-01-01");
			values.put(DatabaseHelper.QUOTES_QUOTE, "<div>Quote <b>" + i + "</b></div>");
			db.insert(DatabaseHelper.TABLE_NAME_ABYSSBESTQUOTES, null, values);
		}
		db.close();
	}

	private static String text(View parent, int id) {
		return ((TextView)parent.findViewById(id)).getText().toString();
	}

	private static ListView list(QuotesActivity activity) {
		return (ListView)activity.findViewById(android.R.id.list);
	}

	/** The bash_id that the row at position shows. */
	private static String row(QuotesActivity activity, int position) {
		ListView lv = list(activity);
		// Passing no view to reuse makes the adapter build a new row for that position.
		return text(lv.getAdapter().getView(position, null, lv), R.id.tv_id);
	}

	private static void assertPage(QuotesActivity activity, int page, int pages, int shown, int rows, String top) {
		// The header shows the page, the page count and the number of quotes shown, through
		// pages_template.
		assertEquals(activity.getString(R.string.pages_template, page, pages, shown), text(activity.getWindow().getDecorView(), R.id.tv_pages));
		assertEquals(rows, list(activity).getAdapter().getCount());
		assertEquals(top, row(activity, 0));
	}

	@Test
	public void pagesGoNewestFirstWithALookAheadRow() {
		// 61 quotes make 3 pages, 61 to 32, 31 to 2, and 1; the first two pages add a 31st
		// look-ahead row.
		insertQuotes(61);
		QuotesActivity activity = Robolectric.buildActivity(QuotesActivity.class).setup().get();
		ListView lv = list(activity);
		assertPage(activity, 1, 3, 30, 31, "61");
		assertNotNull(lv.getAdapter().getView(30, null, lv).findViewById(R.id.tv_next));

		activity.findViewById(R.id.btn_next).performClick();
		assertPage(activity, 2, 3, 30, 31, "31");
		// Clicking the look-ahead row at position 30 moves on to the next page, here the last,
		// which holds only quote 1 and no look-ahead row.
		lv.performItemClick(null, 30, 0);
		assertPage(activity, 3, 3, 1, 1, "1");
		activity.findViewById(R.id.btn_prev).performClick();
		assertPage(activity, 2, 3, 30, 31, "31");

		shadowOf(activity).clickMenuItem(R.id.to_last);
		// to_last shows the oldest 30 quotes, 30 down to 1, rather than the single quote that Next
		// left on the last page.
		assertPage(activity, 3, 3, 30, 30, "30");
		shadowOf(activity).clickMenuItem(R.id.to_first);
		assertPage(activity, 1, 3, 30, 31, "61");
	}

	private static AlertDialog longPress(QuotesActivity activity, int position) {
		ListView lv = list(activity);
		assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, 0));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String sentText(QuotesActivity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void longPressCopiesSendsAndAddsToFavourites() {
		// 31 quotes put 31 to 2 in rows 0 to 29 and the look-ahead row at 30.
		insertQuotes(31);
		QuotesActivity activity = Robolectric.buildActivity(QuotesActivity.class).setup().get();
		ListView lv = list(activity);

		AlertDialog dialog = longPress(activity, 0);
		// The quotes table offers three choices, in this order: copy, send and add to favourites.
		assertEquals(3, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text has the stored quote's HTML tags stripped.
		assertEquals("Quote 31", clipboard.getText().toString());

		shadowOf(longPress(activity, 1)).clickOnItem(1);
		assertEquals(activity.getString(R.string.favs_qs_abyssbest, "30") + "\nQuote 30", sentText(activity));

		shadowOf(longPress(activity, 2)).clickOnItem(2);
		assertEquals(activity.getString(R.string.added_to_favs), ShadowToast.getTextOfLatestToast());
		// Row 4 holds quote 27, which becomes the second favourite after quote 29 from row 2.
		shadowOf(longPress(activity, 4)).clickOnItem(2);

		// the look-ahead row gets no dialog
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(lv.getOnItemLongClickListener().onItemLongClick(lv, null, 30, 0));
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

		// each favourite gets its own number, and is sent on as a favourite
		shadowOf(activity).clickMenuItem(R.id.switchsource);
		assertEquals("2", row(activity, 0));
		assertEquals("1", row(activity, 1));
		dialog = longPress(activity, 1);
		// Favourites offer two choices, without add to favourites; item 1 still sends, quoting the
		// favourite's own number.
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		shadowOf(dialog).clickOnItem(1);
		assertEquals(activity.getString(R.string.favs_qs_favs, "1") + "\nQuote 29", sentText(activity));
	}

	private static CharSequence switchTitle(QuotesActivity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// The switch item is titled with the source it would switch to, so it reads title_favs
		// while the quotes table is shown.
		return menu.findItem(R.id.switchsource).getTitle();
	}

	@Test
	public void switchSourceSwapsTablesAndIsKept() {
		insertQuotes(3);
		QuotesActivity activity = Robolectric.buildActivity(QuotesActivity.class).setup().get();
		assertEquals(activity.getString(R.string.title_favs), switchTitle(activity));

		shadowOf(activity).clickMenuItem(R.id.switchsource);
		assertEquals(activity.getString(R.string.title_favs), text(activity.getWindow().getDecorView(), R.id.tv_title));
		assertEquals(activity.getString(R.string.title_abyssbest), switchTitle(activity));
		// The favourites table is empty here, and the list then has no adapter at all.
		assertEquals(null, list(activity).getAdapter());

		// A new activity opens on favourites again, so the chosen source outlives the activity.
		activity = Robolectric.buildActivity(QuotesActivity.class).setup().get();
		assertEquals(activity.getString(R.string.title_favs), text(activity.getWindow().getDecorView(), R.id.tv_title));
		shadowOf(activity).clickMenuItem(R.id.switchsource);
		assertEquals(activity.getString(R.string.title_abyssbest), text(activity.getWindow().getDecorView(), R.id.tv_title));
		assertEquals("3", row(activity, 0));
	}

	@Test
	public void enableDisableMakesEveryRowClickableAndBack() {
		insertQuotes(31);
		QuotesActivity activity = Robolectric.buildActivity(QuotesActivity.class).setup().get();
		// The adapter is read once before the toggles, so the test expects the menu item to change
		// this same adapter.
		ListAdapter adapter = list(activity).getAdapter();
		// By default quote row 0 is disabled, while the look-ahead row at 30 is enabled.
		assertFalse(adapter.isEnabled(0));
		assertTrue(adapter.isEnabled(30));
		shadowOf(activity).clickMenuItem(R.id.enabledisable);
		assertTrue(adapter.isEnabled(0));
		shadowOf(activity).clickMenuItem(R.id.enabledisable);
		assertFalse(adapter.isEnabled(0));
		assertTrue(adapter.isEnabled(30));
	}

	@Test
	public void theNextStartOpensAtTheTopVisibleQuote() {
		insertQuotes(61);
		ActivityController<QuotesActivity> controller = Robolectric.buildActivity(QuotesActivity.class).setup();
		list(controller.get()).setSelection(5);
		// Idling lets the pending selection settle before the lifecycle is run down, which is
		// where the top position is kept.
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop().destroy();

		QuotesActivity activity = Robolectric.buildActivity(QuotesActivity.class).setup().get();
		// Row 5 of page 1 was quote 56 (61 - 5), and the new activity opens with it on top.
		assertEquals("56", row(activity, 0));
	}
}
