/*
 * Renders a fixed side menu in which each row shows a title string taken from the array by
 * position and, for positions 0 to 4, an icon chosen by that position. A row view is inflated from
 * the simple list item layout only when the list supplies no recycled view.
 */
package nl.rallazo.vizr.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import nl.rallazo.vizr.R;

public class MenuAdapter extends ArrayAdapter<String> {

	/**
	 * Kept alongside the superclass copy so getView can read the title for a row directly by its
	 * position.
	 */
	private String[] objects;

	public MenuAdapter(Context context, String[] objects) {
		super(context, R.layout.simple_list_item, objects);
		this.objects = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reuse the recycled row when there is one; inflate a new row only when the list passes
		// null.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.simple_list_item, null);
		}
		TextView textT = (TextView) convertView.findViewById(R.id.menu_title);
		textT.setText(objects[position]);
		
		ImageView iconImg = (ImageView)convertView.findViewById(R.id.menu_icon);
		// The icon follows the position, not the title text, so the array order must match these
		// cases: 0 is overview, 1 about, 2 contact, 3 facebook and 4 twitter. At position 5 or
		// higher no case matches and the image view is left as it is.
		switch (position) {
	     
		case 0:
			iconImg.setImageDrawable(getContext().getResources().getDrawable(R.drawable.overview_iphone));
			break;
			
        case 1:	
           iconImg.setImageDrawable(getContext().getResources().getDrawable(R.drawable.about_iphone));
			break;
			
        case 2:	
           iconImg.setImageDrawable(getContext().getResources().getDrawable(R.drawable.contact_iphone));
			break;
			
        case 3:
        	iconImg.setImageDrawable(getContext().getResources().getDrawable(R.drawable.facebook_icon));
			break;
			
        case 4:
        	iconImg.setImageDrawable(getContext().getResources().getDrawable(R.drawable.twitter_icon));
			break;
  		} // switch

		return convertView;
	}

}
