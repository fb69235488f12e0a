/*
 * Exercises the download path end to end. startSite runs QuoteSite on a free local port and routes
 * the app's HTTP through it with the JVM proxy properties. download fills in the form and waits
 * for the worker, and count checks the rows that reached the quotes table. The first two tests go
 * through the activities; the third calls the downloader's parsing directly on hand-built pages
 * and then on a small served data set.
 */
package com.galsara.apps.abyss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import site.QuoteSite;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private HttpServer mSite;

	/** Starts the site stand-in and points the JVM's proxy at it, as the README says. */
	private void startSite(Path data, int perPage) throws Exception {
		// Port 0 lets the system pick a free port, and the proxy port below is read back from the
		// bound address so that requests for the site reach this server.
		mSite = QuoteSite.start(0, data, perPage);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mSite.getAddress().getPort()));
	}

	@After
	public void stopSite() {
		// JUnit makes a new instance for each test, so mSite stays null when a test never reached
		// startSite.
		if (mSite != null)
			mSite.stop(0);
	}

	/** Types the page count, sets stop on duplicates, presses Start and waits for the worker. */
	private static void download(DownloadActivity activity, String pages, boolean stopOnDup) throws Exception {
		((EditText)activity.findViewById(R.id.et_pages_count)).setText(pages);
		((CheckBox)activity.findViewById(R.id.cb_stop_on_dup)).setChecked(stopOnDup);
		Button start = (Button)activity.findViewById(R.id.btn_ok);
		start.performClick();
		// The click is expected to disable Start until the worker ends. Idling the main looper
		// runs what the worker posts there, which is what enables the button again, and the 30
		// second limit lets the assert below fail instead of hanging.
		for (long end = System.currentTimeMillis() + 30000; !start.isEnabled() && System.currentTimeMillis() < end; ) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(start.isEnabled());
	}

	private static int count(Activity activity, String where, String... args) {
		SQLiteDatabase db = new DatabaseHelper(activity).getWritableDatabase();
		// where is pasted into the SQL and args fill its ? marks in order; passing "1" counts
		// every row.
		Cursor c = db.rawQuery("select count(*) from quotes where " + where, args);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	@Test
	public void downloadSavesThePagesAndTheListShowsThem() throws Exception {
		startSite(Paths.get("stubs/quotes.txt"), 10);
		QuotesActivity quotes = Robolectric.buildActivity(QuotesActivity.class).setup().get();
		shadowOf(quotes).clickMenuItem(R.id.update);
		Intent request = shadowOf(quotes).getNextStartedActivityForResult().intent;
		DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, request).setup().get();

		download(activity, "2", false);

		// pages 4 and 3 of the site: 6 and 10 quotes
		assertEquals(16, count(activity, "1"));
		assertEquals(1, count(activity, "bash_id = ? and posted = ? and quote like ?", "474", "2025-03-20", "<div>The last slice%"));
		// No id outside 442 to 474 was stored, so nothing beyond the two newest pages got in.
		assertEquals(0, count(activity, "bash_id > ? or bash_id < ?", "474", "442"));
		// The progress line is left at the last page handled: page 3, with 10 added and 0 skipped.
		assertEquals(activity.getString(R.string.download_progress_data, 3, 10, 0),
				((TextView)activity.findViewById(R.id.tv_progress)).getText().toString());
		assertEquals(activity.getString(R.string.download_finished, 16), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		// Handing the result back makes the list reload from the table: page 1 of 1 with 16 quotes
		// and 16 rows.
		shadowOf(quotes).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(quotes.getString(R.string.pages_template, 1, 1, 16),
				((TextView)quotes.findViewById(R.id.tv_pages)).getText().toString());
		assertEquals(16, ((ListView)quotes.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void emptyCountTakesThreePagesAndStopOnDuplicatesSavesNothingTwice() throws Exception {
		startSite(Paths.get("stubs/quotes.txt"), 10);
		DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		// An empty count downloads three pages, 6 + 10 + 10 = 26 quotes.
		download(activity, "", false);
		assertEquals(26, count(activity, "1"));

		activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		// A second run over the same three pages with stop on duplicates adds nothing, shows
		// no_quotes and leaves the activity open.
		download(activity, "3", true);
		assertEquals(26, count(activity, "1"));
		assertEquals(activity.getString(R.string.no_quotes), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	/**
	 * Uses the site's markup: the number in a span, a leading q div with no quote in it, then one
	 * q div per id in the given order, all dated 2025-01-01.
	 */
	private static String page(int number, int... ids) {
		StringBuilder html = new StringBuilder("<html><body><span>" + number + "</span><div class=\"q\">top</div>");
		for (int id : ids)
			html.append("<div class=\"q\">\n<div>\n<a href=\"#\">#</a>" + id + "<br>2025-01-01</div>\n<div>Quote " + id + "</div>\n</div>");
		return html.append("</body></html>\n").toString();
	}

	private static AbstractQuoteDownloader downloader(DownloadActivity activity, SQLiteDatabase db) throws Exception {
		// The nested downloader class can't be reached from here, so its constructor is found by
		// name and opened by reflection; it writes into the quotes table.
		Constructor<?> c = Class.forName(DownloadActivity.class.getName() + "$BashQuoteDownloader")
				.getDeclaredConstructor(DownloadActivity.class, SQLiteDatabase.class, String.class);
		c.setAccessible(true);
		return (AbstractQuoteDownloader)c.newInstance(activity, db, DatabaseHelper.TABLE_NAME_ABYSSBESTQUOTES);
	}

	@Test
	public void downloaderSkipsDuplicatesAbortsOnTheFourthAndFallsBackOnGaps() throws Exception {
		DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).get();
		SQLiteDatabase db = new DatabaseHelper(activity).getWritableDatabase();
		AbstractQuoteDownloader d = downloader(activity, db);

		d.parsePage(page(7, 103, 102, 101, 100), false);
		assertEquals(7, d.QuotesSitePageNumber);
		assertEquals(4, d.PageSavedQuotes);

		// 104 and 99 are new, while 103 to 101 were stored by the first page, so 2 are saved and 3
		// skipped.
		d.parsePage(page(7, 104, 103, 102, 101, 99), false);
		assertEquals(2, d.PageSavedQuotes);
		assertEquals(3, d.PageSkippedQuotes);

		// With stop on duplicates, the leading run 104 to 101 ends the page with STATUS_ABORT
		// before 98 is reached.
		d.parsePage(page(7, 104, 103, 102, 101, 98), true);
		assertEquals(AbstractQuoteDownloader.STATUS_ABORT, d.Status);
		assertEquals(0, count(activity, "bash_id = ?", "98"));

		// 120 goes in before 88 falls back; the page is rolled back, so nothing counts as saved.
		d.parsePage(page(7, 120, 88), false);
		assertEquals(AbstractQuoteDownloader.STATUS_FALLBACK_PAGE, d.Status);
		assertEquals(0, d.PageSavedQuotes);
		assertEquals(0, count(activity, "bash_id = ? or bash_id = ?", "120", "88"));

		// An empty span is no page number.
		d.parsePage("<html><body><span></span></body></html>", false);
		assertEquals(7, d.QuotesSitePageNumber);

		// After a fallback on page 1 the walk turns back up to page 2.
		db.delete("quotes", null, null);
		Path data = Files.createTempFile("quotes", ".txt");
		Files.write(data, Arrays.asList("101|d|a", "102|d|b", "150|d|c", "151|d|d", "152|d|e", "153|d|f"));
		// Two quotes per page give three pages: page 1 holds 101 and 102, page 2 holds 150 and
		// 151, and page 3 holds 152 and 153.
		startSite(data, 2);
		final List<Integer> pages = new ArrayList<Integer>();
		d.setOnPageProcessedListener(new AbstractQuoteDownloader.OnPageProcessedListener() {
			public void onPageProcessed(int page, int quotesAdded, int quotesSkipped) {
				pages.add(page);
			}
			public void onAllPagesProcessed(int status, int quotesAdded) {
			}
		});
		// Four visits start at the newest page. Pages 3 and 2 save 153 to 150, page 1 falls back
		// and is rolled back, and the fourth visit, to page 2, finds only duplicates, so 4 are
		// saved in all.
		d.parsePages(4, false, true);
		assertEquals(Arrays.asList(3, 2, 1, 2), pages);
		assertEquals(4, d.TotalSavedQuotes);
		db.close();
	}
}
