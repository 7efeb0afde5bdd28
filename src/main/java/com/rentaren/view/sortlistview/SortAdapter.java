package com.rentaren.view.sortlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rentaren.beacon.R;

import java.util.List;

/**
 * Rows of a list sorted by first letter: each row shows its name, and the first row of each letter
 * also shows the letter as a header. The selected row (setSelectItem) is highlighted.
 */
public class SortAdapter extends BaseAdapter {
	private static final int SELECTED_BG = 0xFFFFE0C2;

	private List<SortModel> mList;
	private Context mContext;
	private int mSelectItem = -1;

	public SortAdapter(Context context, List<SortModel> list) {
		this.mContext = context;
		this.mList = list;
	}

	/** Shows a new list. */
	public void updateListView(List<SortModel> list) {
		this.mList = list;
		notifyDataSetChanged();
	}

	/** Highlights the row at position; -1 highlights none. */
	public void setSelectItem(int position) {
		// Takes effect only on the next getView, so the caller must refresh the list.
		mSelectItem = position;
	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.sort_list_item, parent, false);
		}
		TextView catalog = (TextView) convertView.findViewById(R.id.sortCatalog);
		TextView title = (TextView) convertView.findViewById(R.id.sortTitle);
		SortModel model = mList.get(position);
		int section = getSectionForPosition(position);
		// A row heads its letter only if it is the first row with that letter, so rows must be
		// sorted with equal letters together. Each call scans from the top.
		if (position == getPositionForSection(section)) {
			catalog.setVisibility(View.VISIBLE);
			catalog.setText(model.getSortLetters());
		} else {
			// Both branches set the visibility because convertView may come from a header row.
			catalog.setVisibility(View.GONE);
		}
		title.setText(model.getName());
		// 0 is transparent, which clears a highlight left on a recycled view.
		title.setBackgroundColor(position == mSelectItem ? SELECTED_BG : 0);
		return convertView;
	}

	/** The first letter (as a char value) of the row at position. */
	public int getSectionForPosition(int position) {
		String letters = mList.get(position).getSortLetters();
		// Upper-cased, so "a" and "A" fall in one section; an empty letter counts as '#'.
		return letters == null || letters.length() == 0 ? '#' : Character.toUpperCase(letters.charAt(0));
	}

	/** The first row whose letter is section, or -1 if there is none. */
	public int getPositionForSection(int section) {
		for (int i = 0; i < getCount(); i++) {
			String letters = mList.get(i).getSortLetters();
			if (letters != null && letters.length() > 0
					&& Character.toUpperCase(letters.charAt(0)) == section) {
				return i;
			}
		}
		return -1;
	}
}
