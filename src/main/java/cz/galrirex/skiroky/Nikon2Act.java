/*
 * Collects up to five photos for a contest entry, each either shot with the camera into a new file
 * or picked from the gallery. Each result is decoded by decodeUri into a thumbnail, stored as a
 * PhotoRec in the static photos list and shown in the slot whose index matches its list position.
 * decodeUri also leaves the full image size in _width and _height, which the result handler copies
 * into the record right away. At five photos updateVis swaps the button bar for another view.
 * onClickContinue opens Nikon3Act, which hands this same list to the upload.
 */
package cz.galrirex.skiroky;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class Nikon2Act  extends TopActivity implements IDebugSwitch {
	
	/**
	 * Five photo slots; setItem picks one by the photo's index in photos, so the list must hold at
	 * most five entries.
	 */
	private FrameLayout[] items = new FrameLayout[5];
	/**
	 * Full size of the image last passed to decodeUri; shared scratch values read straight after
	 * each decode.
	 */
	private int _width; 
	private int _height;
	private TextView infolabel;
	
	/**
	 * Thumbnail record; width and height hold the full image size read in decodeUri's bounds pass,
	 * not the thumbnail size.
	 */
	class PhotoRec {
		String path;
		int height;
		int width;
		
		Bitmap thumb;
		
		String uploadCode;
		int uploadErCode;
		
		protected boolean delete;
		protected JSONObject info;
		
		String path4upload;
	}
	
	static final int REQ_CODE_PICK_IMAGE = 5464;
	/**
	 * Static so Nikon3Act can hand the same list to the upload; a fresh onCreate replaces it with
	 * an empty list, a recreated one keeps it.
	 */
	public static ArrayList<PhotoRec> photos;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
	    
	    switch(requestCode) { 
	    case REQUEST_IMAGE_CAPTURE: 
	    	if (resultCode == RESULT_OK) {
	    		try {
	    			// The camera wrote to the file chosen in createImageFile, so the result intent
	    			// is not read; the path comes from the field, which may have been restored in
	    			// onCreate.
	    			Bitmap imageBitmap = decodeUri(Uri.parse(mCurrentPhotoPath));
	    			PhotoRec ph = new PhotoRec();
	    			ph.path = Uri.parse(mCurrentPhotoPath).getPath(); // a file path, as the upload reads it
	    			ph.thumb = imageBitmap;
	    			// _width and _height were just set by decodeUri, so it must run before these
	    			// reads.
	    			ph.width = this._width;
	    			ph.height = this._height;
	    			
	    			photos.add(ph);
					setItem(ph);
	    			// After the third photo the label reads "3 / 5".
	    			infolabel.setText(""+photos.size()+" / 5");
	    			
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
	    	}
	    	break;
	        case REQ_CODE_PICK_IMAGE:
	            if(resultCode == RESULT_OK){  
	                try {
	                    final Uri imageUri = imageReturnedIntent.getData();
	                    
	                    // The DATA column gives a file path for the upload, while the thumbnail is
	                    // decoded through the content URI itself; the finally block closes the
	                    // cursor even if reading fails.
	                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
	                    Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
	                    String filePath;
	                    try {
	                        cursor.moveToFirst();
	                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	                        filePath = cursor.getString(columnIndex);
	                    } finally {
	                        cursor.close();
	                    }
	                    
	                    PhotoRec ph = new PhotoRec();
		    			ph.path = filePath;
		    			// decodeUri sets _width and _height, which the next two lines read.
		    			ph.thumb = decodeUri(imageUri);
		    			ph.width = this._width;
		    			ph.height = this._height;
		    			
		    			photos.add(ph);
		    			setItem(ph);
		    			infolabel.setText(""+photos.size()+" / 5");
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }            
	            }
	    }
	}
	
	private String mCurrentPhotoPath;
	
	@SuppressLint("SimpleDateFormat")
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp;
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (!storageDir.exists()) storageDir.mkdirs();
		File image = File.createTempFile(imageFileName, /* prefix */ ".jpg", /* suffix */ storageDir /* directory */);

		// Save a file: path for decoding in onActivityResult
		mCurrentPhotoPath = "file:" + image.getAbsolutePath();
		return image;
	}
	
	/**
	 * Clears the photo's slot and inflates a tile into it. The cross button is tagged with the
	 * record so onClickCross can find it. The record must already be in photos, or indexOf returns
	 * -1.
	 */
	private void setItem(PhotoRec ph) {
		int i = photos.indexOf(ph);
		FrameLayout par = items[i];
		par.removeAllViews();
		ViewGroup item = (ViewGroup) getLayoutInflater().inflate(R.layout.nikon_photoitem, par);
		ImageView im = (ImageView) item.findViewById(R.id.image);
		im.setImageBitmap(ph.thumb);
		item.findViewById(R.id.imageCross).setTag(ph);
		updateVis();
	}
	
	static int col_w;
	static int col_pad;
	/**
	 * Column width is the shorter display side minus four gaps, split in three. For example, a
	 * 1080 side with a 16 px gap gives gap 64, col_pad 16 and col_w (1080-64)/3 = 338. col_w sets
	 * the slot heights and is the target size in decodeUri.
	 */
	private void compute() {
		int width = MainActivity.displayShorterSide; 
		int gap = getResources().getDimensionPixelSize(R.dimen.gap_mediumBig) * 4;
		col_pad = gap / 4;
		col_w = (width - gap) / 3;
	}
	
	/**
	 * Only the height is changed, to col_w; the width stays as the layout sets it.
	 */
	void setSize(View w) {
		ViewGroup.LayoutParams lp = w.getLayoutParams();
		lp.height = col_w;
		w.setLayoutParams(lp);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_nikon2);
		
		compute();
		
		// A fresh launch starts an empty list. A recreation keeps the static list, unless the
		// process was restarted and it is null.
		if (savedInstanceState == null || photos == null) photos = new ArrayList<PhotoRec>();
		// Restores the pending camera file, so a capture that returns after recreation still finds
		// its image.
		if (savedInstanceState != null) mCurrentPhotoPath = savedInstanceState.getString("photoPath");
		
		ImageView iw = (ImageView) findViewById(R.id.nikon02_img);
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iw.getLayoutParams();
    // The banner height scales with the shorter side; 1080 gives 491.
    lp.height = (int)(MainActivity.displayShorterSide * 0.4546875f);
    iw.setLayoutParams(lp);
		
		int index=0;
		items[index++] = (FrameLayout) findViewById(R.id.ngr0);
		items[index++] = (FrameLayout) findViewById(R.id.ngr1);
		items[index++] = (FrameLayout) findViewById(R.id.ngr2);
		items[index++] = (FrameLayout) findViewById(R.id.ngr3);
		items[index++] = (FrameLayout) findViewById(R.id.ngr4);
		
		for (View w : items) setSize(w);
		
		infolabel = (TextView) findViewById(R.id.ngr_info);
		setSize(infolabel);
		
		// a recreated screen (rotation) shows the photos taken so far again
		for (PhotoRec p : photos) setItem(p);
		// With no photos, the label keeps its layout text.
		if (!photos.isEmpty()) infolabel.setText(""+photos.size()+" / 5");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// the camera may still be writing to this file when the screen is recreated
		outState.putString("photoPath", mCurrentPhotoPath);
	}

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return false;
  }
  
  public void onClickHelp(View w) {
    startActivity(new Intent(this, HelpAct.class).setAction("nikon_info.html"));
  }
  
  public void onClickContinue(View w) {
  	startActivity(new Intent(this, Nikon3Act.class));
  }

	/**
	 * Slots are filled by list index, so after a removal all slots are cleared and refilled, and
	 * later photos move down one slot. If the tag is not in the list, indexOf gives -1, remove
	 * throws, and the exception is swallowed.
	 */
	public void onClickCross(View w) {
		try {
			PhotoRec tag = (PhotoRec) w.getTag();
			int index = photos.indexOf(tag);
			photos.remove(index);
			// refresh all
			for (FrameLayout f : items) f.removeAllViews();
			for (PhotoRec p : photos) setItem(p);
			infolabel.setText(""+photos.size()+" / 5");
			// Needed when the list becomes empty, since then no setItem call runs updateVis.
			updateVis();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Five photos hide nikon2buttons and show nikon2dale; four or fewer do the reverse.
	 */
	private void updateVis() {
		boolean hide = photos.size() > 4;
		findViewById(R.id.nikon2buttons).setVisibility(hide?View.GONE:View.VISIBLE);
		findViewById(R.id.nikon2dale).setVisibility(hide?View.VISIBLE:View.GONE);
	}
  
	private static final int REQUEST_IMAGE_CAPTURE = 529;
	
  /**
   * The camera starts only if some app handles the intent and the target file was created.
   * EXTRA_OUTPUT makes it write the full image to that file. Unlike onClickVybrat, no count check
   * is made here.
   */
  public void onClickFotit(View w) {
  	Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
  	// Ensure that there's a camera activity to handle the intent
    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
    	// Create the File where the photo should go
      File photoFile = null;
      try {
          photoFile = createImageFile();
      } catch (IOException ex) {
      	ex.printStackTrace();
      }
      
      // Continue only if the File was successfully created
      if (photoFile != null) {
          takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
          startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
      }
    }
  }
  
  public void onClickVybrat(View w) {
  	// The picker opens only while fewer than five photos are held.
  	if (photos.size() < 5) {
	  	Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
	    photoPickerIntent.setType("image/*");
	    startActivityForResult(photoPickerIntent, REQ_CODE_PICK_IMAGE);
  	}
  }
  
  /**
   * Makes two passes. A bounds-only decode reads the size without pixels and stores it in _width
   * and _height. The scale then doubles while both halved sides stay at least col_w. For example,
   * 4000x3000 with col_w 338 goes to 2000x1500, 1000x750 and 500x375, then stops because 250 <
   * 338, so scale is 8 and the thumbnail is about 500x375.
   */
  private Bitmap decodeUri(Uri selectedImage) throws IOException {

    // Decode image size
    BitmapFactory.Options o = new BitmapFactory.Options();
    o.inJustDecodeBounds = true;
    InputStream is = getContentResolver().openInputStream(selectedImage);
    BitmapFactory.decodeStream(is, null, o);
    is.close();

    // The new size we want to scale to
    final int REQUIRED_SIZE = col_w;

    // Find the correct scale value. It should be the power of 2.
    int width_tmp = o.outWidth, height_tmp = o.outHeight;
    this._width = o.outWidth;
    this._height = o.outHeight;
    int scale = 1;
    while (true) {
        if (width_tmp / 2 < REQUIRED_SIZE
           || height_tmp / 2 < REQUIRED_SIZE) {
            break;
        }
        width_tmp /= 2;
        height_tmp /= 2;
        scale *= 2;
    }

    // Decode with inSampleSize
    BitmapFactory.Options o2 = new BitmapFactory.Options();
    o2.inSampleSize = scale;
    is = getContentResolver().openInputStream(selectedImage);
    Bitmap b = BitmapFactory.decodeStream(is, null, o2);
    is.close();
    return b;
}
}
