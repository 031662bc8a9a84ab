package assist.taxiguardianpro.android;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Favorite addresses in the favorites dialog; each row shows the address text in txtItem.
 */
public class ListFavoriteAdapter extends ArrayAdapter<String> {

	public ListFavoriteAdapter(Context context, int resource, ArrayList<String> favorites) {
		// Each string is shown as it is, through its toString, in txtItem of the row.
		super(context, resource, R.id.txtItem, favorites);
	}
}
