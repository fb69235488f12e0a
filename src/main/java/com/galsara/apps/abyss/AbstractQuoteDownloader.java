/*
 * Walks quote pages with the HTML parser and inserts the quotes a subclass extracts into one
 * SQLite table, using one transaction per page. parsePages picks each page address from the page
 * number the subclass last read and the current Status, calls parsePage, and reports counts to an
 * optional listener. parsePage feeds top-level nodes to iterateTags, which asks processTag to fill
 * the shared ContentValues and set Status, then inserts a row, counts a skip, or descends into
 * children. Status, the page counters and QuotesSitePageNumber are public fields, so processTag
 * steers paging by writing them.
 */
package com.galsara.apps.abyss;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.util.NodeIterator;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public abstract class AbstractQuoteDownloader {
	protected SQLiteDatabase mDb;
	private String mTableName;
	private ContentValues data;
	
	public int QuotesSitePageNumber;
	public int TotalSavedQuotes;
	public int PageSavedQuotes;
	public int PageSkippedQuotes;
	
	/**
	 * Set by processTag and read right after each call; SKIP_QUOTE is reset to OK once counted,
	 * while SKIP_PAGE, FALLBACK_PAGE and ABORT end the current page at the next top-level node.
	 */
	public int Status;
	public static final int STATUS_OK = 0;
	public static final int STATUS_SKIP_QUOTE = 1;
	public static final int STATUS_SKIP_PAGE = 2;
	public static final int STATUS_FALLBACK_PAGE = 3;
	public static final int STATUS_ABORT = 4;
	
	protected boolean mTerminateOnDuplicates;
	
	public AbstractQuoteDownloader(SQLiteDatabase db, String tableName)
	{
		mDb = db;
		mTableName = tableName;
	}
	
	private OnPageProcessedListener mProcessedListener;
	
	public interface OnPageProcessedListener
	{
		public void onPageProcessed(int page, int quotesAdded, int quotesSkipped);
		public void onAllPagesProcessed(int status, int quotesAdded);
	}
	
	/**
	 * Depth-first walk. The insert check runs after processTag on every tag, so a row filled by
	 * one tag is written before any children are visited. Children are visited only when
	 * processTag returns true and Status is still OK, and non-tag nodes such as text are ignored.
	 */
	private void iterateTags(Node node, ContentValues data) throws ParserException
	{
		if (node instanceof TagNode)
		{
			TagNode tag = (TagNode)node;
			
			boolean subProcess = processTag(tag, data);
			
			if (Status == STATUS_SKIP_QUOTE)
			{
				PageSkippedQuotes++;
				Status = STATUS_OK;
			}
			else if (Status == STATUS_OK && data.size() > 0)
			{
				mDb.insert(mTableName, null, data);
				PageSavedQuotes++;
				data.clear();
			}
			
			if (subProcess == true)
			{
				// Starts each subtree with empty values, so leftovers from a skipped tag are not
				// inserted together with a child's row.
				data.clear();
				
				if (Status == STATUS_OK)
				{
					NodeList nl = tag.getChildren();
					if (nl != null)
					{	
						NodeIterator i = nl.elements();
						while (i.hasMoreNodes() && Status == STATUS_OK)
						{
							iterateTags(i.nextNode(), data);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Resets the page counters and Status, then parses the whole page inside one transaction. A
	 * ParserException is only printed, and the rows gathered so far are still committed.
	 */
	public void parsePage(String page, boolean terminateOnDuplicates)
	{
		mTerminateOnDuplicates = terminateOnDuplicates;
		PageSavedQuotes = 0;
		PageSkippedQuotes = 0;
		
		if (data == null)
			data = new ContentValues();
		else
			data.clear();
		
		Status = STATUS_OK;
		mDb.beginTransaction();
		try
		{
			try
			{
				Parser parser = new Parser(page);
				NodeIterator i = parser.elements();
				
				while (i.hasMoreNodes())
				{
					if (Status == STATUS_OK || Status == STATUS_SKIP_QUOTE)
					{
						iterateTags(i.nextNode(), data);
					}
					else
					{
						// leaves the transaction unmarked, so the page is rolled back and none of
						// its quotes count as saved
						PageSavedQuotes = 0;
						return;
					}
				}
			}
			catch (ParserException e){
				e.printStackTrace();
			}
			mDb.setTransactionSuccessful();
		}
		finally
		{
			mDb.endTransaction();
		}
	}
	
	/**
	 * Visits up to pagesCount pages. The first call loads page 0, the base address; later pages
	 * step from QuotesSitePageNumber, which processTag updates from the page it reads.
	 */
	public void parsePages(
			int pagesCount, 
			boolean terminateOnDuplicates,
			boolean reversePageNumbers)
	{	
		QuotesSitePageNumber = 0;
		TotalSavedQuotes = 0;
		
		for(int i = 0; i < pagesCount; i++)
		{
			if (Status == STATUS_ABORT)
				break;
			else
			{
				if (QuotesSitePageNumber <= 0)
				{
					parsePage(getPageAddress(QuotesSitePageNumber), terminateOnDuplicates);
				}
				else
				{
					// a fallback turns the paging direction around
					if (Status == STATUS_FALLBACK_PAGE ^ reversePageNumbers)
					{
						parsePage(getPageAddress(QuotesSitePageNumber - 1), terminateOnDuplicates);
					}
					else
					{
						parsePage(getPageAddress(QuotesSitePageNumber + 1), terminateOnDuplicates);
					}
				}
				Log.d("abyss", "after page parsed");
				
				if (mProcessedListener != null)
				{
					mProcessedListener.onPageProcessed(QuotesSitePageNumber, PageSavedQuotes, PageSkippedQuotes);
				}
			}
			// A page that returned early adds 0 here, because parsePage zeroed its count.
			this.TotalSavedQuotes += this.PageSavedQuotes;
		}
		
		if (mProcessedListener != null)
		{
			mProcessedListener.onAllPagesProcessed(Status, TotalSavedQuotes);
		}
	}

	public void setOnPageProcessedListener(OnPageProcessedListener processedListener)
	{
		mProcessedListener = processedListener;
	}
	
	/**
	 * processTag fills data, sets Status, and returns whether the tag's children should be walked;
	 * getPageAddress gets 0 for the first page.
	 */
	protected abstract String getPageAddress(int pageNumber);
	protected abstract int getNearestSavedQuote(int quoteId);
	protected abstract boolean processTag(TagNode tag, ContentValues data);
}
