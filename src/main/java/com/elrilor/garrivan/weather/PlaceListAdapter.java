/*
 * ListAdapter that shows the picker's shared places list, one row per entry showing its name. It
 * keeps a single observer, which notifyDataChanged alerts.
 */
package com.elrilor.garrivan.weather;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garrivan.wallpaper.R;

class PlaceListAdapter implements ListAdapter {

	private DataSetObserver observer;
	final PlacePicker picker;
	PlaceListAdapter(final PlacePicker picker) {
		this.picker = picker;
	}
	
	/**
	 * Must be called after picker.places changes, since the adapter reads the list directly and
	 * the list view learns of changes only through the observer.
	 */
	public void notifyDataChanged() {
		if (observer != null) {
			observer.onChanged();
		}
	}
	
	public boolean areAllItemsEnabled() {
		return true;
	}

	public int getCount() {
		return picker.places.size(); 
	}

	public Object getItem(final int position) {
		return picker.places.get(position);
	}

	public long getItemId(final int position) {
		return position;
	}

	public int getItemViewType(final int position) {
		return 0;
	}

	/**
	 * Reuses the recycled row when one is given. The entry is stored as the view's tag, so
	 * onLVItemClick can read it back.
	 */
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = picker.getLayoutInflater();
			view = inflater.inflate(R.layout.place_view_item, null);	
		}
		TextView textView = (TextView)view.findViewById(R.id.name);
		PlaceEntry entry = (PlaceEntry) picker.places.get(position);
		textView.setText(entry.getName());
		view.setTag(entry);
		return view;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isEmpty() {
		return picker.places.size() == 0;
	}

	public boolean isEnabled(final int position) {
		return true;
	}

	/**
	 * Only one observer is kept: registering replaces the previous one, and unregistering clears
	 * it whatever observer is passed.
	 */
	public void registerDataSetObserver(DataSetObserver observer) {
		this.observer = observer;
	}

	public void unregisterDataSetObserver(final DataSetObserver observer) {
		this.observer = null;
	}

}
