/*
 * Backs a grid of ParseObject items in which each cell is a two-sided ViewFlipper showing an
 * image, a title and info text, with download, delete and info buttons. Each cell's look is read
 * from the keys "downloading" and "side" on its object, and the click handlers write those keys
 * back, so a recycled cell is drawn the same way again. Downloads, the no-wifi prompt and delete
 * confirmations are passed to the hosting MainActivity, and DownloadController is given each
 * cell's progress wheel. Filtering matches titles against originalList, replaces objectsList and
 * refills the adapter's own contents.
 */
package nl.rallazo.vizr.adapters;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;
import com.tekle.oss.android.animation.AnimationFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.rallazo.vizr.MainActivity;
import nl.rallazo.vizr.R;
import nl.rallazo.vizr.custom.MyTextView;
import nl.rallazo.vizr.download.DownloadController;
import nl.rallazo.vizr.download.DownloadUIController;

public class OverviewArrayAdapter extends ArrayAdapter<ParseObject> implements
		Filterable {

	private Map<String, Object> items = new HashMap<String, Object>();
	/**
	 * The list handed to the superclass, which clear() and add() in publishResults change in
	 * place.
	 */
	private final ArrayList<ParseObject> objects;
	/**
	 * The items now shown: getView and every click handler index into it, and publishResults
	 * replaces it.
	 */
	private ArrayList<ParseObject> objectsList;
	/**
	 * The full set as it was at construction. Every filter pass starts from it, so narrowing and
	 * then widening the search text restores items.
	 */
	private ArrayList<ParseObject> originalList;
	private int mImgRes;

	public OverviewArrayAdapter(Context context, int textViewResourceId,
			ArrayList<ParseObject> objects) {
		super(context, textViewResourceId, objects);
		this.objects = objects;
		// Separate copies, so the clear() in publishResults, which empties the superclass list,
		// leaves these two lists as they are.
		this.objectsList = new ArrayList<ParseObject>();
		this.objectsList.addAll(objects);
		this.originalList = new ArrayList<ParseObject>();
		this.originalList.addAll(objects);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.grid_item, null);
		}

		final ParseObject po;
		// A position past the end of objectsList has no item, and the view is returned without
		// being filled.
		if (position >= objectsList.size()) {
			po = null;
		} else
			po = objectsList.get(position);

		if (po != null) {
			final ImageView imageView = (ImageView) convertView
					.findViewById(R.id.grid_item_img);

			final ImageView imageView2 = (ImageView) convertView
					.findViewById(R.id.grid_item_img2);

			final ProgressWheel progress = (ProgressWheel) convertView
					.findViewById(R.id.progress_wheel);

			final ImageView play_button = (ImageView) convertView
					.findViewById(R.id.play_icon_button);

			MyTextView tv = (MyTextView) convertView
					.findViewById(R.id.item_title);

			final ViewFlipper flipper = (ViewFlipper) convertView
					.findViewById(R.id.my_view_flipper);

			// Any "downloading" value whose text contains "yes" shows the wheel and hides play.
			// After add() the value is an array such as [yes], so contains matches both that form
			// and a plain "yes" stored by put().
			if (po.get("downloading") != null) {
				if (po.get("downloading").toString().contains("yes")) {
					progress.setVisibility(View.VISIBLE);
					play_button.setVisibility(View.GONE);
				} else {
					progress.setVisibility(View.GONE);
					play_button.setVisibility(View.VISIBLE);
				}
			} else {
				progress.setVisibility(View.GONE);
				play_button.setVisibility(View.VISIBLE);
			}

			// Registers this cell's progress wheel with DownloadController under the object id, so
			// progress for that download is drawn into the view now showing the item.
			DownloadController.getInstance().connect(po.getObjectId() + "",
					progress);
			// Animations are removed before setDisplayedChild, so a recycled cell jumps straight
			// to the stored side instead of flipping.
			flipper.setOutAnimation(null);
			flipper.setInAnimation(null);

			// A missing "side" or "side1" selects child 0, the front; any other value selects
			// child 1.
			if (po.get("side") != null) {
				if (po.get("side").toString().equals("side1")) {
					flipper.setDisplayedChild(0);
				} else {
					flipper.setDisplayedChild(1);
				}
			} else
				flipper.setDisplayedChild(0);

			final ImageView download_button = (ImageView) convertView
					.findViewById(R.id.download_button);

			// A click does nothing while the item is downloading. On connected wifi the item is
			// marked as downloading and handed to MainActivity, and DownloadUIController is
			// refreshed; without wifi, MainActivity's download dialog decides.
			download_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// The item is looked up again by position when the click happens, from
					// whatever objectsList holds at that moment.
					ParseObject internal_po = objectsList.get(position);
					if (internal_po.get("downloading") == null
							|| !internal_po.get("downloading").toString()
									.contains("yes")) {
						ConnectivityManager connManager = (ConnectivityManager) getContext()
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo mWifi = connManager
								.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						if (mWifi != null && mWifi.isConnected()) {

							final String value = "yes";
							// The first mark uses add(); later marks replace the value with put().
							if (internal_po.get("downloading") == null)
								internal_po.add("downloading", value);
							else
								internal_po.put("downloading", value);

							// Only the play icon is hidden here; the progress wheel is shown when
							// getView runs again and reads the new flag.
							play_button.setVisibility(View.GONE);

							((MainActivity) getContext())
									.downloadItem(internal_po);

							DownloadUIController.getInstance().update();

						} else {

							((MainActivity) getContext()).showDownloadDialog(
									internal_po, play_button);

						}
					}
				}
			});

			// The button on the other side of the flipper, with the same download flow.
			final ImageView download_button2 = (ImageView) convertView
					.findViewById(R.id.download_button2);
			download_button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ParseObject internal_po = objectsList.get(position);

					if (internal_po.get("downloading") == null
							|| !internal_po.get("downloading").toString()
									.contains("yes")) {
						ConnectivityManager connManager = (ConnectivityManager) getContext()
								.getSystemService(Context.CONNECTIVITY_SERVICE);

						NetworkInfo mWifi = connManager
								.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						if (mWifi != null && mWifi.isConnected()) {
							final String value = "yes";
							if (internal_po.get("downloading") == null)
								internal_po.add("downloading", value);
							else
								internal_po.put("downloading", value);

							play_button.setVisibility(View.GONE);
							((MainActivity) getContext())
									.downloadItem(internal_po);

							DownloadUIController.getInstance().update();

						} else {
							((MainActivity) getContext()).showDownloadDialog(
									internal_po, play_button);

						}
					}
				}
			});

			final ImageView delete_button = (ImageView) convertView
					.findViewById(R.id.delete_button);

			final ImageView delete_button2 = (ImageView) convertView
					.findViewById(R.id.delete_button2);

			final ImageView info_button = (ImageView) convertView
					.findViewById(R.id.info_button);

			// Flips to the back and stores "side2" so that getView shows the back again after
			// recycling; flipping is blocked while a download runs.
			info_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ParseObject internal_po = objectsList.get(position);
					if (internal_po.get("downloading") == null
							|| !internal_po.get("downloading").toString()
									.contains("yes")) {
						AnimationFactory.flipTransition(flipper,
								AnimationFactory.FlipDirection.LEFT_RIGHT);
						if (internal_po.get("side") == null)
							internal_po.add("side", "side2");
						else
							internal_po.put("side", "side2");
					}
				}
			});

			final ImageView info_button2 = (ImageView) convertView
					.findViewById(R.id.info_button2);

			// Flips back to the front and stores "side1".
			info_button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ParseObject internal_po = objectsList.get(position);
					if (internal_po.get("downloading") == null
							|| !internal_po.get("downloading").toString()
									.contains("yes")) {
						AnimationFactory.flipTransition(flipper,
								AnimationFactory.FlipDirection.LEFT_RIGHT);
						if (internal_po.get("side") == null)
							internal_po.add("side", "side1");
						else
							internal_po.put("side", "side1");
					}
				}
			});

			// Deletion goes only through MainActivity's confirmation dialog.
			delete_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ParseObject po = objectsList.get(position);
					((MainActivity) getContext()).showDeleteDialog(po);
				}
			});

			delete_button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ParseObject po = objectsList.get(position);
					((MainActivity) getContext()).showDeleteDialog(po);
				}
			});

			// Whether a downloaded file exists for the object id decides between showing download
			// and showing both delete buttons.
			Boolean filleExists = Boolean.valueOf(DownloadController
					.getInstance().filleExistsFor(getContext(),
							po.getObjectId()));
			if (filleExists) {
				download_button.setVisibility(View.GONE);
				delete_button.setVisibility(View.VISIBLE);
				delete_button2.setVisibility(View.VISIBLE);
			} else {
				download_button.setVisibility(View.VISIBLE);
				delete_button.setVisibility(View.GONE);
				delete_button2.setVisibility(View.GONE);
			}

			try {
				// The cast comes first, so if "image" holds another type, none of the texts are
				// set and only the front image is reset in the catch.
				ParseFile image = (ParseFile) po.get("image");
				// The same upper-cased title goes on both sides, and the info text goes on the
				// back.
				tv.setText(po.get("title").toString().toUpperCase());
				tv = (MyTextView) convertView.findViewById(R.id.grid_item_text);
				tv.setText(po.get("info").toString());
				tv = (MyTextView) convertView.findViewById(R.id.item_title2);
				tv.setText(po.get("title").toString().toUpperCase());
				// With no image, both sides show the placeholder; with one, Picasso loads the same
				// URL into each side.
				if (image != null) {
					Picasso.with(getContext()).load(image.getUrl())
							.placeholder(R.drawable.placeholder)
							.into(imageView);
					Picasso.with(getContext()).load(image.getUrl())
							.placeholder(R.drawable.placeholder)
							.into(imageView2);
				} else {
					imageView.setImageResource(R.drawable.placeholder);
					imageView2.setImageResource(R.drawable.placeholder);
				}
			} catch (ClassCastException e) {
				imageView.setImageResource(R.drawable.placeholder);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				imageView.setImageResource(R.drawable.placeholder);
			}
		} // if po != null

		return convertView;
	}

	private Filter customFilter;

	@Override
	public Filter getFilter() {
		// Created on first request and reused afterwards.
		if (customFilter == null)
			customFilter = new ItemsFilter();

		return customFilter;
	}

	private class ItemsFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Lowercasing both the search text and each title makes the match case-insensitive, so
			// "vi" matches "VIZR".
			if (constraint != null)
				constraint = constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();
			if (constraint != null && constraint.toString().length() > 0) {
				ArrayList<ParseObject> filteredItems = new ArrayList<ParseObject>();

				// Scans originalList on every pass, not the current results.
				for (int i = 0, l = originalList.size(); i < l; i++) {
					ParseObject po = originalList.get(i);
					if (po.get("title").toString().toLowerCase()
							.contains(constraint))
						filteredItems.add(po);
				}
				result.count = filteredItems.size();
				result.values = filteredItems;
			} else {
				// Null or empty search text returns the whole original list.
				synchronized (this) {
					result.values = originalList;
					result.count = originalList.size();
				}
			}
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// The filtered list becomes objectsList. The adapter's own list is then cleared and
			// refilled from it, so getCount and getItem match what getView reads.
			objectsList = (ArrayList<ParseObject>) results.values;
			notifyDataSetChanged();
			clear();
			for (int i = 0, l = objectsList.size(); i < l; i++)
				add(objectsList.get(i));
			// Called after refilling so the grid rebuilds its cells from the new contents.
			notifyDataSetInvalidated();
		}
	}

}
