/*
 * Feeds the panorama grid with one cell per record from the data source. A cell shows the name,
 * the height above sea level, the temperature, a play button for records with video, and a photo.
 * The photo comes from the MainActivity bitmap cache or is requested through
 * PanoramaActivity.loadImageAsync. The record is set as the tag of the row, the photo and the play
 * button, so clicks and late pictures can find it.
 */
package cz.galrirex.skiroky;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import cz.galrirex.skiroky.DataSource.PanoramaRec;

public class PanoramaAdapter extends BaseAdapter implements IDebugSwitch  {
	private PanoramaActivity mContext;
	private ArrayList<PanoramaRec> data;
	private DataSource ds;
	private int count;

	public PanoramaAdapter(PanoramaActivity c) {
		this.mContext = c;
		ds = MainActivity.dataSource();
		// If the array cannot be read, count stays 0 and the grid is empty.
		try {
			data = ds.getPanoramaArray();
			count = data.size();
		}
		catch (Exception ex) {}
	}

	public int getCount() {
		return count;
	}


	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		// Every item returns the same id, so the grid has no stable ids.
		return -1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup row;
		if (convertView==null) {
			LayoutInflater inflater = mContext.getLayoutInflater();
			row = (ViewGroup)inflater.inflate(R.layout.panorama_item, parent, false);
		} else {
			row = (ViewGroup)convertView;
		}
		
		// peculiar case: no separators/dividers and we have to distribute space around children
		int margin = mContext.getResources().getDimensionPixelSize(R.dimen.panorama_item_spacing);
		// Every cell gets top padding, and the last one also gets bottom padding; with a margin of
		// 8 px, cells are 8 px apart and the list ends with 8 px below.
		row.setPadding(0, margin, 0, position==(getCount()-1)?margin:0);
	
		
		PanoramaRec r = data.get(position);
		r.position = position;
		row.setTag(r);
		TextView name, vyska, teplota;
		name = (TextView)row.findViewById(R.id.panoramaItemTitle);
		vyska = (TextView)row.findViewById(R.id.panoramaItemSubbitle);
		teplota = (TextView)row.findViewById(R.id.panoramaItemTeplota);
		ImageView playButton = (ImageView) row.findViewById(R.id.panoramaItemPlayBtn);
		
		ImageView image = (ImageView)row.findViewById(R.id.panoramaItemPhoto);
		// the record this view shows now, for a picture that arrives later
		image.setTag(r);

		String cKey = r.getCacheKey();
		// The image is cleared first so a recycled view does not show the previous record's
		// picture while the new one loads.
		image.setImageBitmap(null);

		// A cached key that yields a null bitmap also starts a download.
		if (MainActivity.cached(cKey)) {
			Bitmap b = MainActivity.getCachedBitmap(cKey);
			if (b != null) {
				image.setImageBitmap(b);
			}
			else {
				mContext.loadImageAsync(r, image);
			}
		}
		else {
			mContext.loadImageAsync(r, image);
		}
		
		name.setText(checknull(r.name));
		if (r.seaLevel > 0)
			vyska.setText(new StringBuilder().append(r.seaLevel).append(" m nad mořem").toString());
		else
			vyska.setText("");
		
		// The value is formatted in the default locale, so 2.0 becomes "2.0 °C" or "2,0 °C"
		// depending on the device.
		teplota.setText(String.format("%.1f °C", r.temperature));
		playButton.setVisibility(r.hasVideo?View.VISIBLE:View.GONE);
		playButton.setTag(r);
		

		return row;
	}
	
	private String checknull(String name) {
		return name==null?"":name;
	}

}
