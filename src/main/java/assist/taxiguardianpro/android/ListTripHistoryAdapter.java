/*
 * Binds each TripHistoryItem of the list it was given to one row of the layout resource, using the
 * position as the item id.
 */
package assist.taxiguardianpro.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the trip history list. TripHistoryList builds it before onCreate, so the constructor
 * only keeps its arguments and the inflater is taken from the parent in getView.
 */
public class ListTripHistoryAdapter extends BaseAdapter {
	
	private int resource;
	private ArrayList<TripHistoryItem> trips;
	
	/**
	 * The context is not kept, since rows are inflated from the parent's context; the list is held
	 * by reference, so getCount follows its current size.
	 */
	public ListTripHistoryAdapter(Context context, int resource, ArrayList<TripHistoryItem> trips) {
		this.resource = resource;
		this.trips = trips;
	}
	
	@Override
	public int getCount() {
		return trips.size();
	}
	
	@Override
	public TripHistoryItem getItem(int position) {
		return trips.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row is reused as it is; all four text views are set again below, so no text
		// of its earlier trip stays.
		if (row == null)
			row = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
		
		TripHistoryItem trip = getItem(position);
		((TextView) row.findViewById(R.id.txtTripEndDate)).setText(trip.getTripEndDate());
		((TextView) row.findViewById(R.id.txtTripFromAddress)).setText(trip.getTripFromAddress());
		((TextView) row.findViewById(R.id.txtTripToAddress)).setText(trip.getTripToAddress());
		((TextView) row.findViewById(R.id.txtTaxiUserFullName)).setText(trip.getTaxiUserFullName());
		
		return row;
	}
}
