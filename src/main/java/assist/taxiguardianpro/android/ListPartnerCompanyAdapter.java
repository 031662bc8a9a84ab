/*
 * Shows PartnerCompany items in rows holding a txtItem view; ArrayAdapter inflates or reuses each
 * row, and getView then replaces the text it set there.
 */
package assist.taxiguardianpro.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Partner companies in the company dialog; each row shows the company name in txtItem.
 */
public class ListPartnerCompanyAdapter extends ArrayAdapter<PartnerCompany> {

	public ListPartnerCompanyAdapter(Context context, int resource, ArrayList<PartnerCompany> companies) {
		super(context, resource, R.id.txtItem, companies);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		
		// ArrayAdapter has already filled txtItem from the item's toString; the company name
		// overwrites it.
		TextView txtItem = (TextView) row.findViewById(R.id.txtItem);
		txtItem.setText(getItem(position).getPartnerCompanyName());
		
		return row;
	}
}
