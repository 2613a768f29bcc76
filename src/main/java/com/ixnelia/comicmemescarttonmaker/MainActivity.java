/*
 * Home screen of a comic editor that collects a source photo from the camera, the gallery or an
 * image shared into the app, decodes and orients it, and passes it through static bitmap fields to
 * CropActivity and then EditorActivity. Before doing so, each of these paths checks the storage
 * permission and whether comic assets are present. If assets are missing, it downloads them and
 * then re-enters the same path. Codes 201–204 route permission results back to the action that
 * asked, while 1, 2 and 3 route camera, gallery and crop results. It also shows a banner ad,
 * schedules a daily reminder and gates back-press exit behind a rate prompt.
 */
package com.ixnelia.comicmemescarttonmaker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixnelia.comicmemescarttonmaker.uttils.ComicNotification;
import com.ixnelia.comicmemescarttonmaker.uttils.ComicsDownloadTask;
import com.ixnelia.comicmemescarttonmaker.uttils.ViewUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity
{
	private FrameLayout adContainer;
	private AdView bannerAdView;

	public static boolean adsShown = false;

	/**
	 * File URI given to the camera app as its output target; saved and restored across recreation
	 * so request 1 can still read it.
	 */
	private Uri cameraUri;

	/**
	 * Set when either button of the back-press rate dialog is tapped; from then on, back goes
	 * straight to ExitActivity for this instance.
	 */
	private boolean rateDismissed = false;
	private File cameraFile;
	/**
	 * Cache copy of a shared image, deleted in onDestroy or on exit.
	 */
	private File tempFile;
	/**
	 * Set true by camera and gallery taps before their permission check.
	 */
	public static boolean pickerRequested = false;

	ImageView moreButton , cameraButton , galleryButton , myWorkButton;
	/**
	 * Together with clickInProgress this debounces taps: a tap is dropped only if it comes within
	 * 500 ms of the last one while that one is still marked in progress.
	 */
	private long lastClickTime = 0;
	private boolean clickInProgress = false;

	/**
	 * Converts the screen width from pixels to dp for the adaptive banner, e.g. 1080 px at density
	 * 2.75 gives 392 dp after truncation; the SDK picks the height for that width in the current
	 * orientation.
	 */
	private AdSize getAdSize(){
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		int adWidth = (int) (widthPixels / density);

		// Return the Chosen Ad Size
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	/**
	 * Only acts when the launching intent carries an EXTRA_STREAM URI. The permission and asset
	 * early returns are resumed later by calling this method again, from the grant of request 204
	 * or from the download callback.
	 */
	@SuppressLint("StaticFieldLeak")
	private void loadSharedImage()
	{
		final Uri sharedUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);

		if (sharedUri == null)
			return;

		if (!ViewUtils.requestPermission(this , new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE} , 204))
			return;

		// As for Camera and Gallery, the comic assets are downloaded first when they are not ready.
		if (!ViewUtils.isAssetsReady())
		{
			// Assets are marked ready before the recursive call so the second pass gets past this
			// check.
			new ComicsDownloadTask(this, "Comics.zip", ViewUtils.downloadUrl ,
					new ComicsDownloadTask.DownloadCallback() {
						@Override
						public void onComplete() {
							ViewUtils.setAssetsReady(true);
							loadSharedImage();
						}
					}).execute();
			return;
		}

		// Decoding runs off the main thread; the non-cancelable progress dialog blocks input until
		// onPostExecute dismisses it.
		new AsyncTask<Void, Void, Void>()
		{
			Bitmap bitmap;
			ProgressDialog progressDialog;
	
			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				progressDialog = new ProgressDialog(MainActivity.this);
				progressDialog.setMessage("Please wait");
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

			@Override
			protected Void doInBackground(Void[] params)
			{
				try
				{
					// The stream is copied to a real file first so BitmapFactory can decode it by
					// path.
					tempFile = copyToCacheFile(sharedUri);
					bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
				}
				catch (Exception | OutOfMemoryError e)
				{
					// The retry uses inSampleSize 8, which keeps one pixel in eight per side, e.g.
					// 4000×3000 becomes 500×375, about 1/64 of the memory; a failed retry leaves
					// bitmap null, reported as an invalid image.
					try
					{
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inSampleSize = 8;
						bitmap = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
					}
					catch (Exception ex)
					{
						bitmap = null;
					}
				}

				try
				{
					// Rotation is applied only when EXIF data can be read; any failure is printed
					// and the unrotated bitmap kept.
					if (ViewUtils.getExifData(MainActivity.this , sharedUri) != null)
						bitmap = ViewUtils.rotateBitmapIfNeeded(MainActivity.this , bitmap, sharedUri);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				super.onPostExecute(result);
				progressDialog.dismiss();

				if (bitmap == null)
					Toast.makeText(MainActivity.this, "Invalid image", Toast.LENGTH_SHORT).show();
				else
				{
					// A mutable copy goes to CropActivity through its static field; request code 3
					// brings the crop result back to onActivityResult.
					CropActivity.sourceBitmap = bitmap.copy(bitmap.getConfig(), true);
					startActivityForResult(new Intent(MainActivity.this, CropActivity.class), 3);
				}
			}
		}.execute();
	}

	private void loadBannerAd(){
		// Create an AdRequest to load an ad.
		AdRequest adRequest = new AdRequest.Builder().build();
		AdSize adSize = getAdSize();

		// Set the ad size and load the ad.
		bannerAdView.setAdSize(adSize);
		// The size is set before loadAd, as AdView requires.
		bannerAdView.loadAd(adRequest);
	}

	private void showMoreMenu()
	{
		PopupMenu popupMenu = new PopupMenu(this, moreButton);
		popupMenu.getMenu().add("Rate App");
		popupMenu.getMenu().add("Share App");
		popupMenu.getMenu().add("Privacy Policy");
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					// Items are matched by title, so anything that is neither Rate nor Share opens
					// the privacy screen.
					if (item.getTitle().equals("Rate App"))
					{
                        final Dialog rateDialog = new Dialog(MainActivity.this);
                        rateDialog.setCanceledOnTouchOutside( true );
                        rateDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
                        rateDialog.setContentView( R.layout.popup_rate_us );
                        rateDialog.getWindow().setBackgroundDrawableResource( android.R.color.transparent );

                        View laterButton = rateDialog.findViewById( R.id.ivLater );
                        // In this menu-launched dialog only Rate is offered, and, unlike the
                        // back-press dialog, the stored rate count is left untouched.
                        laterButton.setVisibility( View.GONE );
                        rateDialog.findViewById( R.id.ivRate ).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								rateDialog.dismiss();
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
							}
						});
                        rateDialog.show();
					}
					else if (item.getTitle().equals("Share App"))
					{
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_SEND);
						intent.putExtra(Intent.EXTRA_TEXT, "Try this amazing app. Tap to link download now.\nhttp://play.google.com/store/apps/details?id=" + getPackageName());
						intent.setType("text/plain");
						startActivity(intent);
					}
					else
					{
						startActivity(new Intent(MainActivity.this, PrivacyActivity.class));
					}
					return false;
				}
			});
		popupMenu.show();
	}

	/**
	 * Each button gets its own listener instance, but all of them share the activity's debounce
	 * fields, and dispatch is by view identity.
	 */
	private View.OnClickListener createClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (SystemClock.elapsedRealtime() - lastClickTime < 500 && clickInProgress) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				clickInProgress = true;

				if (v == moreButton) {
					// The flag is cleared at once so the menu can be reopened without waiting out
					// the 500 ms window.
					clickInProgress = false;
					showMoreMenu();
				} else if (v == cameraButton) {
					pickerRequested = true;
					// A false result returns with clickInProgress still set; on grant,
					// onRequestPermissionsResult clears it and calls callOnClick for code 201.
					if (!ViewUtils.requestPermission(MainActivity.this, new String[]{
							Manifest.permission.WRITE_EXTERNAL_STORAGE
					}, 201)) {
						return;
					}
					else
					{
						if(ViewUtils.isAssetsReady()) {
							cameraFile = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
							cameraUri = Uri.fromFile(cameraFile);

							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
							startActivityForResult(intent, 1);
						} else {
							// After the download, the flag is cleared before re-clicking;
							// otherwise a re-click within 500 ms would be dropped by the debounce.
							new ComicsDownloadTask(MainActivity.this, "Comics.zip", ViewUtils.downloadUrl ,
									new ComicsDownloadTask.DownloadCallback() {
										@Override
										public void onComplete() {
											ViewUtils.setAssetsReady(true);
											clickInProgress = false;
											cameraButton.callOnClick();
										}
									}).execute();
						}
					}
				} else if (v == galleryButton) {
					pickerRequested = true;
					if (!ViewUtils.requestPermission(MainActivity.this, new String[]{
							Manifest.permission.WRITE_EXTERNAL_STORAGE
					}, 202)) {
						return;
					}
					else {
						if(ViewUtils.isAssetsReady()) {
							// Gallery results come back under request code 2.
							Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(intent, 2);
						} else {
							new ComicsDownloadTask(MainActivity.this, "Comics.zip", ViewUtils.downloadUrl ,
									new ComicsDownloadTask.DownloadCallback() {
										@Override
										public void onComplete() {
											ViewUtils.setAssetsReady(true);
											clickInProgress = false;
											galleryButton.callOnClick();
										}
									}).execute();
						}
					}
				} else if (v == myWorkButton) {
					// My Work needs only the permission, not the comic assets.
					if (ViewUtils.requestPermission(MainActivity.this, new String[]{
							Manifest.permission.WRITE_EXTERNAL_STORAGE
					}, 203))
					{
						Intent intent = new Intent(MainActivity.this, MyWorkActivity.class);
						startActivity(intent);
					}
				}
			}
		};
	}

	/**
	 * Copies in 1 KB chunks until read returns 0 or -1, then closes output and, even if that
	 * throws, input.
	 */
	public void copyStream(InputStream input, OutputStream output) throws IOException
	{
		try
		{
			byte[] buffer = new byte[1024];
			int n;
			
			while (0 < (n = input.read(buffer)))
			{
				output.write(buffer, 0, n);
			}
		}
		finally
		{
			try
			{
				output.close();
			}
			finally
			{
				input.close();
			}
		}
	}
	
	/**
	 * Maps the provider's MIME type to an extension, e.g. image/png to png; null when the type or
	 * mapping is unknown.
	 */
	public String getFileExtension(Uri uri)
	{
		String mimeType = getContentResolver().getType(uri);
		return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
	}
	
	/**
	 * Falls back to "temp_file" when the provider gives no display name. When the name has no dot,
	 * an extension derived from the MIME type, if it has one, is appended.
	 */
	public String getFileName(Uri uri)
	{
		String name = getDisplayName(uri);
		
		if (name == null)
		{
			String fileExtension = getFileExtension(uri);
			return "temp_file" + (fileExtension != null ? "." + fileExtension : "");
		}
		else if (!name.contains("."))
		{
			// e.g. display name IMG_01 with type image/png becomes IMG_01.png; any name that
			// already holds a dot is returned unchanged.
			String fileExtension = getFileExtension(uri);
			return name + (fileExtension != null ? "." + fileExtension : "");
		}
		
		return name;
	}
	
	/**
	 * Queries only DISPLAY_NAME; returns null when there is no cursor, no row or no such column,
	 * and try-with-resources closes the cursor.
	 */
	public String getDisplayName(Uri uri)
	{
		String[] projection = {MediaStore.Images.ImageColumns.DISPLAY_NAME};
		
		try (Cursor cursor = getContentResolver().query(uri, projection, null, null, null))
		{
			if (cursor != null && cursor.moveToFirst())
			{
				int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
				
				if (index != -1)
					return cursor.getString(index);
				else
					return null;
			}
			else
				return null;
		}
	}
	
	public File copyToCacheFile(Uri uri) throws IOException
	{
		// getName drops directory parts, so a provider name like ../x.jpg becomes x.jpg and the
		// copy stays in the cache directory; empty, . and .. fall back to temp_file.
		String filename = new File(getFileName(uri)).getName();
		if (filename.isEmpty() || filename.equals(".") || filename.equals(".."))
			filename = "temp_file";
		File cacheFile = new File(getExternalCacheDir(), filename);
		// If a file with that name exists, createNewFile leaves it and FileOutputStream truncates
		// it, so the new content replaces the old.
		cacheFile.createNewFile();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			try(OutputStream output = new FileOutputStream(cacheFile);
					InputStream input = getContentResolver().openInputStream(uri))
			{
				copyStream(input, output);
				output.flush();
			}
		}
		else
		{
			// Below KitKat there is no try-with-resources here; the streams are closed by
			// copyStream itself.
			FileOutputStream output = new FileOutputStream(cacheFile);
			InputStream input = getContentResolver().openInputStream(uri);
			copyStream(input, output);
			output.flush();
		}
		
		return cacheFile;
	}
	
	@SuppressLint("StaticFieldLeak")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		
		// Canceled or failed results fall through and nothing happens.
		if (resultCode == RESULT_OK)
		{
			if (requestCode == 1)
			{
				try
				{
					// Runs on the main thread at full size; cameraUri may come from saved state if
					// the activity was recreated while the camera was open.
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), cameraUri);

					if (cameraUri != null)
						bitmap = ViewUtils.rotateBitmapIfNeeded(MainActivity.this , bitmap , cameraUri);

					CropActivity.sourceBitmap = bitmap.copy(bitmap.getConfig(), true);
					startActivityForResult(new Intent(MainActivity.this, CropActivity.class), 3);
					
					// The captured file is deleted only after its bitmap has been copied for
					// cropping.
					if (cameraFile != null)
						cameraFile.delete();
				}
				catch (Exception e)
				{
					Toast.makeText(this, "Invalid image", Toast.LENGTH_SHORT).show();
				}
			}
			else if (requestCode == 2)
			{
				final Uri selectedUri = imageReturnedIntent.getData();

				new AsyncTask<Void, Void, Void>()
				{
					Bitmap bitmap;
					ProgressDialog progressDialog;
					
					@Override
					protected void onPreExecute()
					{
						super.onPreExecute();
						progressDialog = new ProgressDialog(MainActivity.this);
						progressDialog.setMessage("Please wait");
						progressDialog.setCancelable(false);
						progressDialog.show();
					}
					
					@Override
					protected Void doInBackground(Void[] params)
					{
						try
						{
							bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedUri);
						}
						catch (Exception | OutOfMemoryError e)
						{
							try 
							{
								BitmapFactory.Options options = new BitmapFactory.Options();
								options.inSampleSize = 8;
								// Same 1/8 fallback as for shared images, but decoded from the
								// content URI instead of a cache file.
								bitmap = ViewUtils.decodeSampledBitmap(getContentResolver(), selectedUri, options);
							}
							catch (Exception ex)
							{
								bitmap = null;
							}
						}

                        if (ViewUtils.getExifData(MainActivity.this , selectedUri) != null) {
							try {
								bitmap = ViewUtils.rotateBitmapIfNeeded(MainActivity.this , bitmap, selectedUri);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						return null;
					}
					
					@Override
					protected void onPostExecute(Void result)
					{
						super.onPostExecute(result);
						progressDialog.dismiss();
						
						if (bitmap == null)
							Toast.makeText(MainActivity.this, "Invalid image", Toast.LENGTH_SHORT).show();
						else
						{
							CropActivity.sourceBitmap = bitmap.copy(bitmap.getConfig(), true);
							startActivityForResult(new Intent(MainActivity.this, CropActivity.class), 3);
						}
					}
				}.execute();
			}
			else if (requestCode == 3)
			{
				// Whatever CropActivity.sourceBitmap holds when crop returns OK is copied for the
				// editor.
				EditorActivity.sourceBitmap = CropActivity.sourceBitmap.copy(CropActivity.sourceBitmap.getConfig(), true);
				startActivity(new Intent(MainActivity.this, EditorActivity.class));
			}
		}
	}
	
	/**
	 * Back never calls super; it either opens ExitActivity or shows the rate prompt. Example:
	 * count 0, back shows the dialog; Later makes it 1 and sets rateDismissed, so the next back in
	 * this session exits. After the third Later across sessions, the count reaches 3, passes the
	 * >2 test and the dialog stops appearing. Rate sets 3 at once.
	 */
	@Override
	public void onBackPressed()
	{
        final Dialog dialog = new Dialog( this );
        dialog.setCanceledOnTouchOutside( false );
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        dialog.setContentView( R.layout.popup_rate_us );
        dialog.getWindow().setBackgroundDrawableResource( android.R.color.transparent );

		ImageView laterButton = dialog.findViewById( R.id.ivLater );
		ImageView rateButton = dialog.findViewById( R.id.ivRate );

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rateDismissed = true;
				dialog.dismiss();

				if(v == laterButton){
					ViewUtils.saveRateCount( ViewUtils.getRateCount() + 1 );
				} else if(v == rateButton){
					ViewUtils.saveRateCount( 3 );
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
				}
			}
		};

		laterButton.setOnClickListener(listener);
		rateButton.setOnClickListener(listener);

		// The listeners are attached before this test, but the dialog is shown only when neither
		// exit condition holds.
		if (ViewUtils.getRateCount() > 2 || rateDismissed)
		{
			Intent intent = new Intent(MainActivity.this, ExitActivity.class);
			if(tempFile != null) {
				tempFile.delete();
			}
			startActivity(intent);
		} else {
            dialog.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The camera's output is kept when this screen is recreated while the camera app is open.
		if (savedInstanceState != null)
		{
			cameraUri = savedInstanceState.getParcelable("cameraUri");
			cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
		}
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
			});

		adContainer = findViewById(R.id.ad_view_container);
		bannerAdView = new AdView(this);
		bannerAdView.setAdUnitId(getString(R.string.shining_banner_ads));
		adContainer.addView(bannerAdView);
		loadBannerAd();

		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		// Constructed before the static ViewUtils calls that follow.
		new ViewUtils(this);
		ViewUtils.applyWindowSettings(this , true);

		// The daily reminder; the app was just used, so its next delivery is skipped.
		ViewUtils.setNotificationSkipped(this, true);
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each launch, so
		// setRepeating replaces the earlier alarm instead of adding one, and the first delivery
		// moves to a day after this launch; FLAG_IMMUTABLE is required from Android 12.
		PendingIntent reminder = PendingIntent.getBroadcast(this, 0, new Intent(this, ComicNotification.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, reminder);
		
		moreButton = findViewById(R.id.ivMore);
		cameraButton = findViewById(R.id.ivCamera);
		galleryButton = findViewById(R.id.ivGallery);
		myWorkButton = findViewById(R.id.ivMyWork);
		moreButton.setOnClickListener(createClickListener());
		cameraButton.setOnClickListener(createClickListener());
		galleryButton.setOnClickListener(createClickListener());
		myWorkButton.setOnClickListener(createClickListener());

		// Runs last so the buttons and ViewUtils are set up before a shared image is handled.
		loadSharedImage();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Removes the shared-image cache copy when the activity goes away.
		if (tempFile != null && tempFile.exists())
			tempFile.delete();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate.
		outState.putParcelable("cameraUri", cameraUri);
		outState.putSerializable("cameraFile", cameraFile);
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// granted reflects only the last result, while denied is set if any result was denied and
		// permission keeps the last denied name; an empty grantResults leaves both false and
		// nothing happens.
		boolean granted = false, denied = false;

		String permission = "";
		
		for (int i = 0; i < grantResults.length; i++)
		{
			granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
			
			if (grantResults[i] == PackageManager.PERMISSION_DENIED)
			{
				denied = true;
				permission = permissions[i];
			}
		}

		if (denied)
		{
			// No rationale after a denial means the system will not ask again, so the app settings
			// screen is opened instead.
			if (!shouldShowRequestPermissionRationale(permission))
				ViewUtils.openAppSettings(this);
			else
			{
				// This gallery text is the default, so it is also used for 202.
				String message = "Without this permission the app is unable to select photo from gallery";

				if (requestCode == 201)
					message = "Without this permission the app is unable to open camera";
				else if (requestCode == 203)
					message = "Without this permission the app is unable to access my work photo";
				else if (requestCode == 204)
					message = "Without this permission the app is unable to access selected photo";

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Permission Denied");
				builder.setMessage(message);
				builder.setPositiveButton("RE-TRY", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							// RE-TRY asks again with the same permissions and code, so the result
							// returns here.
							ViewUtils.requestPermission(MainActivity.this, permissions, requestCode);
						}
					});
				builder.show();
			}
		}

		if (granted)
		{
			// The flag is cleared so the re-click below is not dropped by the debounce.
			clickInProgress = false;
			if (requestCode == 201)
				cameraButton.callOnClick();
			else if (requestCode == 202) 
				galleryButton.callOnClick();
			else if (requestCode == 203) 
				myWorkButton.callOnClick();
			else if (requestCode == 204) 
				loadSharedImage();
		}
	}
}
