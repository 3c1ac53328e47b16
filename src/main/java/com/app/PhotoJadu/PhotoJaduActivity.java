/*
 * Hosts a CairoSurface as the whole content view and turns menu choices into operations on it:
 * inserting, removing, restacking and saving images. Inserting and saving both start another
 * activity for a result, and onActivityResult routes the returned Uri to one of two handlers.
 * insertImage decodes a bitmap scaled down near 800 pixels; saveImage asks for a filename when the
 * Uri is a directory. When the surface reports it is created, the listener removes itself and
 * opens the image picker. Menu commands are refused with a toast until the surface says it is
 * ready.
 */
package com.app.PhotoJadu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.app.PhotoJadu.utils.CairoSurfaceEvent;
import com.app.PhotoJadu.utils.CairoSurfaceEventListener;
import com.app.PhotoJadu.view.CairoSurface;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class PhotoJaduActivity extends Activity implements
		CairoSurfaceEventListener {
	/**
	 * These request codes are matched in onActivityResult; createIntent's enum code 0 matches
	 * neither, so its result falls to default and is dropped.
	 */
	private static final int REQUEST_INSERT_IMAGE = 1;
	private static final int REQUEST_SAVE_FILENAME = 2;

	private CairoSurface m_cairoSurface;
	private String m_strBackGroundFilePath;

	private Bitmap m_bmpAishFromJpg = null;
	private Bitmap m_bmpAishSmallFromJpg = null;
	private Bitmap m_bmpAishFromPng = null;

	public void setBkgFilePath(String strFilePath) {
		m_strBackGroundFilePath = strFilePath;
	}

	public String getBkgFilePath() {
		return m_strBackGroundFilePath;
	}

	public enum intentRequestCode {
		GET_BACKGROUND_IMAGE(0);

		private int intValue;

		int value() {
			return this.intValue;
		}

		intentRequestCode(int value) {
			this.intValue = value;
		}
	};

	/**
	 * If the intent cannot be started, for example because no activity handles the action, the
	 * exception is only printed.
	 */
	public void createIntent(String action, String type,
			intentRequestCode requestCode) {
		Intent ii = new Intent(action);
		ii.setType(type);

		try {
			startActivityForResult(ii, requestCode.value());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Decodes three bundled assets as ARGB_8888. An IOException from any open stops the remaining
	 * decodes and leaves those fields null.
	 */
	private void CreateAssetBitmaps() {
		AssetManager assetMngr = this.getResources().getAssets();		
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inDither = true;
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;		
			InputStream streamAsset = assetMngr.open("aish.png");
			m_bmpAishFromPng = BitmapFactory.decodeStream(
					streamAsset, null, opt);
			streamAsset.close();
			streamAsset = assetMngr.open("aish.jpg");
			m_bmpAishFromJpg = BitmapFactory.decodeStream(
					streamAsset, null, opt);
			streamAsset.close();
			streamAsset = assetMngr.open("aish_small.jpg");
			m_bmpAishSmallFromJpg = BitmapFactory.decodeStream(
					streamAsset, null, opt);
			streamAsset.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		// Every item, save included, waits for isReady, and super is still called afterwards in
		// both branches.
		if (m_cairoSurface.isReady() == true) {
			switch (item.getItemId()) {
			case R.id.menuInsertImage:
				OnMnuInsertImage();
				break;
			case R.id.menuRemoveImage:
				m_cairoSurface.removeActiveImage();
				break;
			case R.id.menuBringUp:
				m_cairoSurface.bringActiveImageForward();
				break;
			case R.id.menuBringTop:
				m_cairoSurface.bringActiveImageToFront();
				break;
			case R.id.menuSendDown:
				m_cairoSurface.sendActiveImageBackward();
				break;
			case R.id.menuSendBottom:
				m_cairoSurface.sendActiveImageToBack();
				break;
			case R.id.menuSave:
				OnMnuSave();
				break;
			default:
				break;
			}
		} else {
			Toast
					.makeText(m_cairoSurface.getContext(),
							"Not Ready.\nTry Again...", Toast.LENGTH_LONG)
					.show();
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * The picker's result comes back to onActivityResult under REQUEST_INSERT_IMAGE.
	 */
	private void OnMnuInsertImage() {
		if (m_cairoSurface.canInsertImage()) {
			Intent intent = new Intent("android.intent.action.GET_CONTENT",
					null);
			intent.setType("image/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(intent, PhotoJaduActivity.REQUEST_INSERT_IMAGE);
		} else {
			Toast.makeText(m_cairoSurface.getContext(),
					"No More images can be added...",
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void OnMnuSave() {
		// Browsing starts in the public Pictures directory when external storage is mounted,
		// otherwise in an app-private directory.
		Uri startDir = null;    	
    	if (Environment.getExternalStorageState().compareTo(Environment.MEDIA_MOUNTED)==0) {
    		File filePic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			startDir = Uri.fromFile(filePic);
    	} else {
    		File filePic = getDir(Environment.DIRECTORY_PICTURES,MODE_PRIVATE);
			startDir = Uri.fromFile(filePic);    		
    	}

    	// The two picker intents are tried in order. The first one that starts ends the loop; if
    	// the first fails, the second is tried; if the second fails, the install hint is shown.
    	int iTryCount = 2;
    	for (int iLoop = 0; iLoop < iTryCount; iLoop++) {
    		Intent intent = null;
	    	if (iLoop == 0) {
				intent = new Intent("android.intent.action.PICK");
				intent.setDataAndType(startDir,"vnd.android.cursor.dir/lysesoft.andexplorer.file");
				intent.putExtra("explorer_title", "Save As...");
				intent.putExtra("browser_filter_extension_whitelist", "*.png");
				intent.putExtra("browser_line", "enabled");
				intent.putExtra("browser_line_textfield", "file1.png");	        		
	    	} else if(iLoop == 1) {
		  		intent = new Intent("com.estrongs.action.PICK_DIRECTORY");
	    	}
	    	
	    	if (intent == null) {
	    		continue;
	    	}
	    	
			try {
				startActivityForResult(intent,REQUEST_SAVE_FILENAME);
				break;
			} catch (Exception e) {
				e.printStackTrace();
				if (iLoop == 1) {					
					Toast.makeText(m_cairoSurface.getContext(),"Please Install some File Manager application to locate destination.",Toast.LENGTH_LONG).show();
					break;
				}	    			
			}   		
    	}		
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CreateAssetBitmaps();
		m_cairoSurface = new CairoSurface(this);
		m_cairoSurface.addSurfaceCreatedEventListener(this);
		setContentView(m_cairoSurface);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored for both requests.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PhotoJaduActivity.REQUEST_INSERT_IMAGE: {
				Uri uri = data.getData();
				insertImage(uri);
			}
				break;
			case PhotoJaduActivity.REQUEST_SAVE_FILENAME:{
				Uri uri = data.getData();
				saveImage(uri);
			}
				break;
			default:
					break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.photojadumenu, menu);
		return true;
	}

	private void insertImage(Uri uriImage) {
		Bitmap bmpImage = null;
		try {
			// The stream is read twice: the first pass decodes only the bounds, and the second
			// decodes the pixels with a sample size derived from those bounds.
			BitmapFactory.Options optForDimension = new BitmapFactory.Options();
			BitmapFactory.Options optForDecoding = new BitmapFactory.Options();			
			InputStream streamImage = getContentResolver()
					.openInputStream(uriImage);
			optForDimension.inJustDecodeBounds = true;
			optForDimension.inPreferredConfig = Bitmap.Config.ARGB_8888;
			optForDecoding.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bmpImage = BitmapFactory.decodeStream(streamImage, null, optForDimension);
			streamImage.close();
		
			// The stream is reopened because the bounds pass consumed the first one.
			streamImage = getContentResolver().openInputStream(uriImage);
			int iMaxDimension = (optForDimension.outWidth > optForDimension.outHeight 
					? optForDimension.outWidth : optForDimension.outHeight);
			// inSampleSize is the integer quotient by 800. For example, 1600×1200 gives 2 and
			// decodes to 800×600, while 1000 gives 1 and decodes at full size. The decoder rounds
			// other values down to a power of two, so 2400 gives 3 but decodes at 2.
			if (iMaxDimension > 800) {
				optForDecoding.inSampleSize = iMaxDimension / 800;
			}
			
			bmpImage = BitmapFactory.decodeStream(streamImage, null, optForDecoding);
			streamImage.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// A failed decode or a caught exception leaves bmpImage null, so nothing is inserted.
		if (bmpImage != null) {
			m_cairoSurface.insertImage(bmpImage);
		}
	}
	
	private void saveImage(Uri uriImage) {
		boolean bTryToSaveImage = false;
		// The Uri's path is treated as a local file path.
		String strFileName = uriImage.getPath();
		File file = new File(strFileName);
		// For a writable directory, the dialog collects a name and calls saveImage again with
		// dir/name. That second call takes the file branch, and the actual save happens only
		// there.
		if (file.isDirectory() == true) {
			if (file.canWrite() == true) {
				AlertDialog.Builder alert = new AlertDialog.Builder(m_cairoSurface.getContext());
				final EditText input = new EditText(m_cairoSurface.getContext());
				final String strDir = strFileName;
				input.setSingleLine(true);
			    alert.setTitle("Save Image");
			    alert.setMessage("Enter Filename");
			    alert.setView(input);
	
			    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    String strFileName = strDir + "/" + input.getText().toString();
			    Uri uriNew = Uri.fromFile(new File(strFileName));
			    saveImage(uriNew);
			  }
			});	
			alert.show();
	          		
			} else {
				ToastMsgShort("Permission denied : " + strFileName);
			}
		} else {
			try {
			    // If the canonical path cannot be resolved, bTryToSaveImage stays false, so
			    // nothing is saved and no message is shown.
			    strFileName = file.getCanonicalPath();	
			    bTryToSaveImage = true;
			} catch (Exception e) {}
		}
		
		if (bTryToSaveImage == true) {
			String strSavedFileName = m_cairoSurface.saveImage(strFileName);
			// The surface's saveImage reports failure with null or an empty string. On success,
			// the file is passed to the media scanner as a PNG so that it gets indexed.
			if (strSavedFileName == null || strSavedFileName.isEmpty()) {
				ToastMsgShort("Unable to Save File : " + strFileName);
				 
			} else {
				MediaScannerConnection.scanFile(this, new String[] {strSavedFileName}, new String[] { "image/png" }, null);
				ToastMsgShort("File Saved : " + strSavedFileName);
			}
		}
	}

	private void ToastMsgShort(String strMsg) {
		Toast.makeText(m_cairoSurface.getContext(), strMsg,
				Toast.LENGTH_SHORT).show();
	}

	private void ToastMsgLong(String strMsg) {
		Toast.makeText(m_cairoSurface.getContext(), strMsg,
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCairoSurfaceCreated(CairoSurfaceEvent evt) {
		// The listener removes itself first, so only the first creation event opens the picker.
		m_cairoSurface.removeSurfaceCreatedEventListener(this);
		if (m_cairoSurface.canInsertImage()) {
			Intent intent = new Intent("android.intent.action.GET_CONTENT",
					null);
			intent.setType("image/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(intent, PhotoJaduActivity.REQUEST_INSERT_IMAGE);
		} else {
			Toast.makeText(m_cairoSurface.getContext(),
					"No More images can be added...",
					Toast.LENGTH_LONG).show();
		}
	}
}
