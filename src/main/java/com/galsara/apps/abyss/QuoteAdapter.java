/*
 * Cursor adapter for the quote list that shows each row's id, posted text and quote body, with the
 * HTML body turned into plain text. When the cursor holds more rows than
 * QuotesActivity.QUOTES_PER_PAGE, the last row is shown as a next-page item instead of a quote. By
 * default only that row is clickable, unless enableAll is set. Count is read from the cursor once,
 * in the constructor.
 */
package com.galsara.apps.abyss;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class QuoteAdapter extends SimpleCursorAdapter {

	private LayoutInflater mLi;
	private Context mContext;
	public boolean enableAll = false;
	
	private static final int TYPE_QUOTE = 0;
	private static final int TYPE_NEXT = 1;
	private static final int TYPE_MAX_COUNT = TYPE_NEXT + 1;
	
	public int Count;
	
	public QuoteAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to) {
		super(context, layout, c, from, to);
		mContext = context;
		mLi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		

		Count = c.getCount();
	}
	
	@Override
	public int getItemViewType(int position) {
		// If QUOTES_PER_PAGE were 20, a 21-row cursor would make position 20 TYPE_NEXT, while with
		// 20 rows every position is a quote.
		return ((position + 1) == Count && Count > QuotesActivity.QUOTES_PER_PAGE) ? TYPE_NEXT : TYPE_QUOTE;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}
	
	private void setView(View v)
	{
		// The base adapter has already moved this cursor to the row being shown.
		Cursor c = getCursor();
		
		String id = c.getString(c.getColumnIndex(DatabaseHelper.QUOTES_SOURCE_ID));
		String posted = c.getString(c.getColumnIndex(DatabaseHelper.QUOTES_POSTED));
		String quote = c.getString(c.getColumnIndex(DatabaseHelper.QUOTES_QUOTE));
		
		TextView tvId = (TextView)v.findViewById(R.id.tv_id);
		TextView tvPosted = (TextView)v.findViewById(R.id.tv_posted);
		TextView tvQuote = (TextView)v.findViewById(R.id.tv_quote);
		
		tvId.setText(id);
		tvPosted.setText(posted);
		tvQuote.setText(Html.fromHtml(quote).toString().trim());
	} 
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View result = null;
		
		int type = getItemViewType(cursor.getPosition());
		
		switch (type) {
		case TYPE_QUOTE:
			result = mLi.inflate(R.layout.quote, null);
			setView(result);
			break;
		case TYPE_NEXT:
			result = mLi.inflate(R.layout.next_page, null);
			break;
		default:
			break;
		}

		return result;
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {
		// Only quote views need data, and the type check keeps a recycled next-page view from
		// being filled as a quote.
		int type = getItemViewType(c.getPosition());

		if (v == null)
		{
			switch (type) {
			case TYPE_QUOTE:
				v = mLi.inflate(R.layout.quote, null);
				setView(v);
				break;
			case TYPE_NEXT:
				v = mLi.inflate(R.layout.next_page, null);
				break;
			default:
				break;
			}
		}
		else if (type == TYPE_QUOTE)
		{
			setView(v);
		}
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Uses the same last-row test as getItemViewType, so when enableAll is false only the
		// next-page row responds.
		return (enableAll ? true : ((position + 1) == Count &&  Count > QuotesActivity.QUOTES_PER_PAGE));
	}

}
