/*
 * Screen that downloads quote pages into the quotes table on a background thread. Start reads the
 * page count, sizes the progress bar to it and starts an Updater. The Updater opens the database,
 * runs a BashQuoteDownloader over the pages in reverse page order and then closes the database.
 * The downloader's listener posts each page result and the final total back to the UI thread. The
 * activity finishes with RESULT_OK only when at least one quote was added; otherwise Start is
 * enabled again.
 */
package com.galsara.apps.abyss;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.htmlparser.nodes.TagNode;
import org.htmlparser.util.NodeList;

public class DownloadActivity extends Activity {
	private Context mContext;
	private Button mBtnStart;
	private Button mBtnCancel;
	private ProgressBar mPbProgress;
	private TextView mTvProgress;
	private CheckBox mCbStopOnDup;
	
	private EditText mEtPagesCount;
	
	private int mPagesCount;
	
	private final static int DEFAULT_PAGES_COUNT = 3;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_download);
        
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(params);
        
        mContext = this;
        mBtnStart = (Button)findViewById(R.id.btn_ok);
        mBtnCancel = (Button)findViewById(R.id.btn_cancel);
        mPbProgress = (ProgressBar)findViewById(R.id.pb_progress);
        mEtPagesCount = (EditText)findViewById(R.id.et_pages_count);
        mTvProgress = (TextView)findViewById(R.id.tv_progress);
        mCbStopOnDup = (CheckBox)findViewById(R.id.cb_stop_on_dup);
        
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        mBtnStart.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stays disabled until onAllPagesProcessed enables it again, so this button starts
				// only one Updater at a time.
				mBtnStart.setEnabled(false);
				
				try
				{
					// Text that is not a number falls back to 3. Zero or a negative number parses
					// fine and means no pages are read, which ends with the no-quotes toast.
					mPagesCount = Integer.parseInt(mEtPagesCount.getText().toString());
				}
				catch (NumberFormatException e)
				{
					mPagesCount = DEFAULT_PAGES_COUNT;
				}
				
				mPbProgress.setMax(mPagesCount);
				mPbProgress.setProgress(0);
				
				Updater up = new Updater();
				up.start();
			}
		});
    } 

    private class BashQuoteDownloader extends AbstractQuoteDownloader
    {
    	private final static String BASE_ADDRESS = "http://bash.org.ru/abyssbest";
    	
    	/**
    	 * If the nearest saved id above a new quote is at least this far away, the page is taken
    	 * as past the saved range and paging turns around. For example, for new quote 100, a
    	 * nearest saved 112 gives a gap of 12, which is FALLBACK_PAGE, while a nearest saved 105
    	 * means the quote is saved.
    	 */
    	private final static int GAP_TO_FALLBACK = 10;
    	/**
    	 * With stop-on-duplicates on, PageSkippedQuotes values 0, 1 and 2 are below 3, so the
    	 * first three duplicates on a page are skipped and the fourth aborts the whole run.
    	 */
    	private final static int SKIP_BEFORE_DIE = 3;
    	
		public BashQuoteDownloader(SQLiteDatabase db, String tableName) {
			super(db, tableName);
		}

		private boolean checkIfNumber(String in)
        {
        	boolean result;
        	
        	try
        	{
        		Integer.parseInt(in);
        		result = true;
        	}
        	catch (NumberFormatException e)
        	{
        		result = false;
        	}
        	
        	return result;
        }
		
		private int mLastDlQuote;
	    private int mTargetNodeOnPage;
		
		@Override
		protected int getNearestSavedQuote(int quoteId) {
			int res = 0;
			Cursor getQuote = mDb.rawQuery("select bash_id from " +
					DatabaseHelper.TABLE_NAME_ABYSSBESTQUOTES +
					" where bash_id >= " + String.valueOf(quoteId) +
					" order by 1 asc limit 0, 1", null);

			if (getQuote.getCount() == 1)
			{
				getQuote.moveToFirst();
				res = getQuote.getInt(0);
			}
			
			getQuote.close();
			
			return res;
		}

		@Override
		protected String getPageAddress(int pageNumber) {
			return (pageNumber <= 0) ? BASE_ADDRESS : BASE_ADDRESS + "/" + String.valueOf(pageNumber);
		}

		@Override
		public void parsePage(String page, boolean terminateOnDuplicates)
		{
			// Reset for each page, so the skip of the first quote block applies to every page.
			mTargetNodeOnPage = 0;
			super.parsePage(page, terminateOnDuplicates);
		}

		@Override
		protected boolean processTag(TagNode tag, ContentValues data) {
			boolean result = true;
			
			// A span with no attributes whose first child is a number is read as the current page
			// number, and its subtree is not walked.
			if (
					"span".equals(tag.getRawTagName()) && 
					"span".equals(tag.getText()) &&
					tag.getChildren() != null &&
					tag.getChildren().size() > 0)
			{
				String txt = tag.getChildren().elementAt(0).getText();
				if (checkIfNumber(txt) == true)
				{
					QuotesSitePageNumber = Integer.parseInt(txt);
				}
				result = false;
			}
			else
			{
				// Each element with class q is one quote block: child 1 is the header, whose
				// children 2 and 4 hold the id and the posted text, and child 3 is the body, kept
				// as HTML.
				if ("q".equals(tag.getAttribute("class")))
				{	
					mTargetNodeOnPage++;
					
					NodeList children = tag.getChildren();
					
					if (children.size() > 3)
					{							
						if ( children.elementAt(1).getChildren().size() > 4)
						{
							// the first quote block on a page is skipped
							if (mTargetNodeOnPage > 1)
							{
								NodeList headerNodes = children.elementAt(1).getChildren();
								// A non-numeric id throws NumberFormatException through parsePage,
								// whose finally block then rolls the page back.
								mLastDlQuote = Integer.parseInt(headerNodes.elementAt(2).getText().trim());
								
								int nearestQuote = getNearestSavedQuote(mLastDlQuote);
								
								if (nearestQuote == mLastDlQuote)
								{
									if (!mTerminateOnDuplicates || PageSkippedQuotes < SKIP_BEFORE_DIE)
										Status = STATUS_SKIP_QUOTE;
									else
										Status = STATUS_ABORT;
								}
								else
								{
									// A nearest value of 0 means no higher id is saved, so the
									// quote is treated as new.
									if (nearestQuote == 0 || nearestQuote - mLastDlQuote < GAP_TO_FALLBACK)
									{
										data.put(DatabaseHelper.QUOTES_SOURCE_ID, mLastDlQuote);
										data.put(DatabaseHelper.QUOTES_POSTED, headerNodes.elementAt(4).getText().trim());
										data.put(DatabaseHelper.QUOTES_QUOTE, children.elementAt(3).toHtml());
										Status = STATUS_OK;
									}
									else
										Status = STATUS_FALLBACK_PAGE;
								}
							}
						}
					}
					// Quote blocks are never descended into, whatever the status.
					result = false;
				}
			}
			return result;
		}
    }
    
    private class Updater extends Thread
    {
    	@Override
    	public void run() {
    		// Runs off the UI thread, so every view update goes through runOnUiThread.
    		SQLiteDatabase db = new DatabaseHelper(mContext).getWritableDatabase();
    		final BashQuoteDownloader bqd = new BashQuoteDownloader(db, DatabaseHelper.TABLE_NAME_ABYSSBESTQUOTES);
    		bqd.setOnPageProcessedListener(new AbstractQuoteDownloader.OnPageProcessedListener() {
				
				@Override
				public void onPageProcessed(final int page, final int quotesAdded,
						final int quotesSkipped) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Counts pages processed, not the site page number, to match the
							// maximum set from mPagesCount.
							mPbProgress.setProgress(mPbProgress.getProgress() + 1);
							mTvProgress.setText(
									String.format(mContext.getString(R.string.download_progress_data), 
											page, 
											quotesAdded, 
											quotesSkipped));
						}
					});
				}
				
				@Override
				public void onAllPagesProcessed(int resultCode, final int totalQuotesAdded) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (totalQuotesAdded > 0)
							{
								Toast t = Toast.makeText(
										mContext, 
										String.format(mContext.getString(R.string.download_finished), totalQuotesAdded), 
										Toast.LENGTH_LONG);
								t.show();
					    		setResult(RESULT_OK);
					    		finish();
							}
							else
							{
								Toast t = Toast.makeText(
										mContext, 
										mContext.getString(R.string.no_quotes), 
										Toast.LENGTH_LONG);
								t.show();
							}
							mBtnStart.setEnabled(true);
						}
					});
				}
			});
    		
    		bqd.parsePages(mPagesCount, mCbStopOnDup.isChecked(), true);
    		db.close();
    	}
    }
}
