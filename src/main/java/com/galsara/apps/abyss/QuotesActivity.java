/*
 * Pages through quotes stored in a local SQLite table, newest bash_id first, and switches between
 * the "quotes" and "favorites" tables. setQuotesTable picks the table and restores the saved
 * position, and setPage runs the page query and updates the header text and the list adapter. The
 * prev, next and menu actions all call setPage again, using the bash_id bounds it kept from the
 * last page. On pause, and when the table changes, the bash_id of the top visible row is written
 * to preferences under a key suffixed per table, so the list reopens at the same place.
 * Long-pressing a quote offers copy, share and, outside favorites, add-to-favorites.
 */
package com.galsara.apps.abyss;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.ClipboardManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class QuotesActivity extends ListActivity
{
	private SQLiteDatabase mDb;
	private SharedPreferences mPreferences;
	/**
	 * Page count for the current table; -1 means not yet counted, and setPage then counts it
	 * lazily.
	 */
	private int mTotalPages;
	/**
	 * bash_id of the first row fetched by setPage; the prev button pages back to it and it is the
	 * fallback saved position.
	 */
	private int mCurrentFirstQuote;
	/**
	 * bash_id of the last row fetched; when 31 rows came back this is the extra row, which becomes
	 * the first row of the next page.
	 */
	private int mCurrentLastQuote;
	/**
	 * Rows fetched for the page, up to QUOTES_PER_PAGE + 1; more than QUOTES_PER_PAGE means an
	 * older page exists.
	 */
	private int mCurrentQuotesOnPage;
	private Context mContext;
	private int mCurrentPage;
	private String mCurrentQuotesTable = "";
	private ImageButton mBtnPrev;
	private ImageButton mBtnNext;
	private TextView mTvCurrPage;
	private TextView mTvTitle;
	/**
	 * Appended to the preference and saved-state keys so each table keeps its own position.
	 */
	private String mCurrentLastVisibleSuffix = "";

	public static final int QUOTES_PER_PAGE = 30;
	public static final String LAST_VISIBLE_SUFFIX_FAVORITES = "-favs";
	public static final String LAST_VISIBLE_SUFFIX_ABYSS_BEST = "";

	private int getTotalPages()
	{
		Cursor getTotPage = mDb.rawQuery("select count(*) from "+mCurrentQuotesTable , null);
		getTotPage.moveToFirst();
		// Rounds up so a partial page counts, e.g. 61 rows gives ceil(61 / 30) = 3; an empty table
		// gives 0.
		int pages = (int)Math.ceil((double)getTotPage.getInt(0) / (double)QUOTES_PER_PAGE);
		getTotPage.close();
		return pages;
	}

	private void setPage(int startFrom, int endTo, boolean bExactlyEnd)
	{
		String query;
		// One row more than a page is fetched so that its presence shows whether a next page
		// exists.
		int quotesPerPage = QUOTES_PER_PAGE + 1;

		// Used by the last-page jump so that exactly one page comes back and no next-page row
		// appears.
		if (bExactlyEnd)
			quotesPerPage--;

		if (startFrom == 0 && endTo == 0)
		{
			query = "select _id, bash_id, posted, quote from "+mCurrentQuotesTable+" order by 2 desc limit 0, "+String.valueOf(quotesPerPage);
		}
		else if(startFrom != 0)
		{
			// Next page: starts at and includes startFrom, which is the extra row of the previous
			// page.
			query = "select _id, bash_id, posted, quote from "+mCurrentQuotesTable+" where bash_id <= "+String.valueOf(startFrom)+" order by 2 desc limit 0, "+String.valueOf(quotesPerPage);
		}
		else
		{
			// Previous page: the subquery takes the 31 smallest bash_ids at or above endTo, and
			// the union with all lower ids, sorted descending and limited to 31, returns just
			// those rows, so the old first quote becomes the extra last row. With endTo 1 and 30
			// rows it gives the 30 oldest quotes.
			query = "select _id, bash_id, posted, quote from "+mCurrentQuotesTable+
					" where bash_id in (select bash_id from "+mCurrentQuotesTable+" where bash_id >= "+String.valueOf(endTo)+" order by 1 asc limit 0, "+String.valueOf(quotesPerPage)+")" +
					" union select _id, bash_id, posted, quote from "+mCurrentQuotesTable+" where bash_id < "+String.valueOf(endTo) +" order by 2 desc limit 0, "+String.valueOf(quotesPerPage);
		}

		Cursor cursor = mDb.rawQuery(query, null);
		
		if( cursor.getCount() <= 0 )
		{
			// Empty result: the header shows zeros and the adapter is dropped, so the list is
			// cleared.
			mTvCurrPage.setText(String.format(getString(R.string.pages_template), 0, 0, 0));
			// changeCursor closes the dropped page's cursor
			if (getListAdapter() != null)
				((QuoteAdapter)getListAdapter()).changeCursor(null);
			setListAdapter(null);
			cursor.close();
		}
		else
		{
			cursor.moveToLast();
			mCurrentLastQuote = cursor.getInt(cursor.getColumnIndex("bash_id"));
			cursor.moveToFirst();
			mCurrentFirstQuote = cursor.getInt(cursor.getColumnIndex("bash_id"));
			mCurrentQuotesOnPage = cursor.getCount();

			// Page number comes from how many quotes are newer than the first one, e.g. 45 newer
			// rows gives ceil(45 / 30) + 1 = 3; it is clamped to the total because pages are not
			// aligned to multiples of 30.
			Cursor getCurrPage = mDb.rawQuery("select count(*) from "+mCurrentQuotesTable+" where bash_id > "+String.valueOf(mCurrentFirstQuote),
					null);
			getCurrPage.moveToFirst();
			mCurrentPage = (int)Math.ceil((double)getCurrPage.getInt(0) / (double)QUOTES_PER_PAGE) + 1;
			getCurrPage.close();
			if (mTotalPages < 0)
				mTotalPages = getTotalPages();
			if (mCurrentPage > mTotalPages)
				mCurrentPage = mTotalPages;
			
			// The extra next-page row is left out of the count shown in the header.
			int cqop = mCurrentQuotesOnPage;
			if (mCurrentQuotesOnPage > QUOTES_PER_PAGE)
				cqop = QUOTES_PER_PAGE;
			mTvCurrPage.setText(String.format(getString(R.string.pages_template), mCurrentPage, mTotalPages, cqop));

			Log.d("abyss", String.valueOf(mCurrentQuotesOnPage));
						
			if (getListAdapter() != null)
			{
				QuoteAdapter adapter = (QuoteAdapter)getListAdapter();
				adapter.changeCursor(cursor);
				// Set only when an existing adapter is reused; a newly built adapter does not get
				// this assignment here.
				adapter.Count = mCurrentQuotesOnPage;
				getListView().setSelectionAfterHeaderView();
			}
			else
			{
				try
				{
					QuoteAdapter adapter = 
						new QuoteAdapter(this, R.layout.quote, cursor,
								new String[] {BaseColumns._ID},
								new int[] {android.R.id.text1}
								);
					setListAdapter(adapter);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private void setQuotesTable(String newTable, Bundle savedInstanceState)
	{
		// Saves the position of the table being left; on the first call from onCreate no table is
		// set yet.
		if (!mCurrentQuotesTable.equals(""))
			saveTopVisible();
		
		mCurrentQuotesTable = newTable;
		mCurrentLastVisibleSuffix = "";
		// Tables other than these two get no title and the empty suffix, so they share the
		// position key used by "quotes".
		if (newTable.equals("quotes"))
		{
			mCurrentLastVisibleSuffix = LAST_VISIBLE_SUFFIX_ABYSS_BEST;
			mTvTitle.setText(getString(R.string.title_abyssbest));
		}
		else if (newTable.equals("favorites"))
		{
			mCurrentLastVisibleSuffix = LAST_VISIBLE_SUFFIX_FAVORITES;
			mTvTitle.setText(getString(R.string.title_favs));
		}
		else
			mTvTitle.setText("");
		
		// Resets page state; setting mTotalPages to -1 makes the next setPage recount pages for
		// the new table.
		mCurrentFirstQuote = -1;
		mCurrentPage = -1;
		mCurrentQuotesOnPage = -1;
		mTotalPages = -1;

		// The position from preferences is checked before the saved instance state, and the newest
		// page is the fallback.
		if (mPreferences.contains("top-visible"+mCurrentLastVisibleSuffix))
		{
			int pos = mPreferences.getInt("top-visible"+mCurrentLastVisibleSuffix, 0);
			setPage(pos, 0, false);
		}
		else if (savedInstanceState != null && savedInstanceState.containsKey("abyss-first-visible"+mCurrentLastVisibleSuffix))
		{
			int pos = savedInstanceState.getInt("abyss-first-visible"+mCurrentLastVisibleSuffix);
			setPage(pos, 0, false);
		}
		else
		{
			setPage(0, 0, false);
		}
	}

	private String getQuoteSourceForFavs()
	{
		return (mCurrentQuotesTable.equals("quotes") ? getString(R.string.favs_qs_abyssbest) : getString(R.string.favs_qs_favs));
	}
	
	private void addToFavorites(String quote, String quoteSource)
	{
		ContentValues values = new ContentValues();
		values.put("quote", quote);
		values.put("posted", quoteSource);

		mDb.insert("favorites", null, values);
		// Gives the new row a bash_id equal to its _id, because paging sorts and filters on
		// bash_id.
		mDb.execSQL("update favorites set bash_id = _id where bash_id is null");
		
		Toast.makeText(mContext, R.string.added_to_favs, Toast.LENGTH_SHORT).show();

		// Position 0 makes the favorites list open at its newest page the next time it is
		// restored.
		mPreferences.edit().putInt("top-visible-favs", 0).commit();
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);

	    mContext = this;
		mBtnPrev = (ImageButton)findViewById(R.id.btn_prev);
		mBtnNext = (ImageButton)findViewById(R.id.btn_next);
		mTvCurrPage = (TextView)findViewById(R.id.tv_pages);
		mTvTitle = (TextView)findViewById(R.id.tv_title);
	    mDb = new DatabaseHelper(this).getWritableDatabase();
	    mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

	    mBtnPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// Prev loads the page that ends at the current first quote.
				if (mCurrentPage > 1)
					setPage(0, mCurrentFirstQuote, false);
			}
		});       
	    mBtnNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				// Next is only possible when the extra row was fetched.
				if (mCurrentQuotesOnPage > QUOTES_PER_PAGE)
					setPage(mCurrentLastQuote, 0, false);
			}
		});       
	    
	    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{				
				// The row after the 30 quote rows is the extra row, so tapping it moves to the
				// next page.
				if (position >= QUOTES_PER_PAGE && mCurrentQuotesOnPage > QUOTES_PER_PAGE)
					setPage(mCurrentLastQuote, 0, false);
			}
		});

	    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(final AdapterView<?> parent, final View view, int position, long id)
			{
				boolean consumed = false;
				
				QuoteAdapter adapter = (QuoteAdapter)getListAdapter();
				// Positions at or past QUOTES_PER_PAGE are the extra row, so no menu is shown for
				// them.
				if (adapter != null && position < QUOTES_PER_PAGE)
				{
					// Favorites gets only two actions, so case 2 below can only be chosen while
					// viewing "quotes".
					final String[] actions = 
						(mCurrentQuotesTable.equals("favorites")) ?
							new String[] {getString(R.string.long_action_copy), getString(R.string.long_action_send)} :
							new String[] {getString(R.string.long_action_copy), getString(R.string.long_action_send), getString(R.string.long_action_tofavs)};
					final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

					Cursor c = adapter.getCursor();
					c.moveToPosition(position);
					final String quote = c.getString(c.getColumnIndex("quote"));
					// The source label is a format string filled with the quote's bash_id.
					final String quoteSource = String.format(getQuoteSourceForFavs(), c.getString(c.getColumnIndex("bash_id")));
					builder.setAdapter(
							new ArrayAdapter<String>(mContext,
									     android.R.layout.simple_dropdown_item_1line,
									     actions),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case 0: {
											// Copy
											ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
											// Html.fromHtml strips markup so the clipboard gets
											// plain text.
											clipboard.setText(Html.fromHtml(quote).toString().trim());
										}
										break;
										case 1: {
											// Send to...
											Intent sendTo = new Intent(Intent.ACTION_SEND);
								            sendTo.setType("text/html");
								            sendTo.putExtra(Intent.EXTRA_TEXT, quoteSource+"\n"+Html.fromHtml(quote).toString().trim());
								            startActivity(Intent.createChooser(sendTo, getString(R.string.send_choose)));
										}
										break;
										case 2:
											// Add to favorites
											addToFavorites(quote, quoteSource);
											break;
										}
									}
						});
					builder.create().show();
					consumed = true;
				}
				
				return consumed;
			}
		});

	    setQuotesTable(mPreferences.getString("quotes-type", "quotes"), savedInstanceState);
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
	    // The switch item is titled with the source that the tap will switch to.
	    if (mCurrentQuotesTable.equals("quotes")) {
	    	MenuItem si = menu.findItem(R.id.switchsource);
	    	si.setTitle(getString(R.string.title_favs));		    	
	    }
	    else {
	    	MenuItem si = menu.findItem(R.id.switchsource);
	    	si.setTitle(getString(R.string.title_abyssbest));	    	
	    }
	    return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.menu_quotesactivity, menu);
		return true;
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Request code 0 is the DownloadActivity started from the update menu item.
		switch (requestCode) {
			case 0:
				if (resultCode == RESULT_OK)
				{
					// New rows may have been downloaded, so the page count is reset and the
					// current page reloaded.
					mTotalPages = -1;
					
					// If no page was loaded, the -1 becomes 0 and setPage loads the newest page.
					if (mCurrentFirstQuote < 0)
						mCurrentFirstQuote = 0;
					setPage(mCurrentFirstQuote, 0, false);
				}
				break;
	
			default:
				break;
		}
	}

	public View getFirstVisibleView()
	{
		final Rect r = new Rect();
		final int childCount = getListView().getChildCount();
		View listItem;
		// Returns the first child whose top edge is not cut off, or null when every child is
		// clipped or the list is empty.
		for (int i = 0; i < childCount; i++)
		{
		    listItem = getListView().getChildAt(i);
		    listItem.getLocalVisibleRect(r);
		    if (r.top >= 0) 
		        return listItem;
		}
	
		return null;
	}
	
	private int getTopVisibleId()
	{
		final View v = getFirstVisibleView();
		int pos = -1;
		if (v != null)
			pos = getListView().getPositionForView(v);

		int id;
		// If no row is visible, the first quote of the page is used instead.
		if (pos < 0)
		{
			id = mCurrentFirstQuote;
		}
		else
		{
			Cursor c = ((QuoteAdapter)getListView().getAdapter()).getCursor();
			c.moveToPosition(pos);
			id = c.getInt(c.getColumnIndex("bash_id"));
		}

		return id;
	}
	
	private void saveTopVisible()
	{
		// The key carries the current table's suffix, so this must run before the suffix changes.
		mPreferences.edit().putInt("top-visible"+mCurrentLastVisibleSuffix, getTopVisibleId()).commit();		
	}
	
	@Override
	protected void onPause ()
	{
		super.onPause();
		
		saveTopVisible();
	}

	@Override
	protected void onDestroy()
	{
		// Releases the page cursor and the database opened in onCreate.
		if (getListAdapter() != null)
			((QuoteAdapter)getListAdapter()).changeCursor(null);
		mDb.close();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stored under a per-table key; setQuotesTable reads it only when preferences hold no
		// position.
		outState.putInt("abyss-first-visible"+mCurrentLastVisibleSuffix, getTopVisibleId());		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.to_first:
	        	setPage(0, 0, false);
	            return true;
	        case R.id.to_last:
	        	// endTo 1 with bExactlyEnd selects the 30 oldest quotes with no extra row, so next
	        	// stays disabled.
	        	setPage(0, 1, true);
	            return true;
	        case R.id.update:
	        {
		        Intent it = new Intent(this, DownloadActivity.class);
		        startActivityForResult(it, 0);
	        	return true;
	        }
	        case R.id.enabledisable:
	        {
		        QuoteAdapter adapter = (QuoteAdapter)getListAdapter();
		        if (adapter != null)
		        	adapter.enableAll = !adapter.enableAll;
		        return true;
	        }
	        case R.id.switchsource:
	        	if (mCurrentQuotesTable.equals("quotes"))
		    		setQuotesTable("favorites", null);	
		    	else
		    		setQuotesTable("quotes", null);	
				// Persists the chosen source so onCreate opens the same table next time.
				mPreferences.edit().putString("quotes-type",mCurrentQuotesTable).commit();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
