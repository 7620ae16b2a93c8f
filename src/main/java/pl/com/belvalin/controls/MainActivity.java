/*
 * Hosts a WebView that shows the local page named by urlLocal and routes the links it opens. Mail
 * and phone links, and links starting with the youtubeurl string, go to other apps. PDF assets are
 * copied to external storage for an outside viewer. A .mp4 link plays a saved copy in
 * videoActivity, opens its paired video-site address, or starts DownloadFilesTask, which saves
 * into a folder named for the app's versionCode and reports through notifications. JavaScript
 * alert, confirm and geolocation prompts become native dialogs. Each onCreate deletes the download
 * folders of other versions.
 */
package pl.com.belvalin.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class MainActivity extends Activity {
	videoActivity videoAct = new videoActivity();
	/**
	 * Id for the next download's notifications. The task adds one after each URL, so one file's
	 * downloading, done and error notices replace each other, while the next file gets a new id.
	 */
	int notifyCount = 1;
	/**
	 * Set to the .mp4 link tapped on API 11 or later; the dialog's View button reads it to pick
	 * the paired video-site address.
	 */
	String urlVideo = "";
	/**
	 * Gives the inner download task the activity as its Context, since inside that class this
	 * means the task.
	 */
	public Context fetchMyApp()
	{
	    return this;
	} 

	/**
	 * txtMessage is shown just before a download starts and hidden again in
	 * DownloadFilesTask.onPostExecute.
	 */
	public void hideDownloadMessage() {
		findViewById(R.id.txtMessage).setVisibility(View.GONE);
	}

	public void showDownloadMessage() {
		findViewById(R.id.txtMessage).setVisibility(View.VISIBLE);
	}

	private ProgressBar progressBar;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		final WebView webView = (WebView) findViewById(R.id.webView);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.requestFocus();
		webView.setBackgroundColor(Color.TRANSPARENT);
		// Inside the anonymous clients below, this means the client, so the dialogs are built on
		// this captured reference instead.
		final MainActivity activity = this;
		webView.setWebChromeClient(new WebChromeClient() {
			// The bar is made visible on every progress callback and hidden only at 100, so it
			// stays up until the page has finished loading.
			public void onProgressChanged(WebView view, int progress) {
				progressBar.setVisibility(View.VISIBLE);
				if (progress == 100) {
					progressBar.setVisibility(View.GONE);
					view.setBackgroundColor(Color.TRANSPARENT);
				}
			}

			// Returning true tells the WebView that the app shows the dialog. The page's script
			// waits until result.confirm() runs, and the dialog cannot be cancelled, so OK is the
			// only way out.
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				new AlertDialog.Builder(activity).setTitle("Alert")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}).setCancelable(false).create().show();
				return true;
			}

			// OK confirms. Cancel, the back key or a tap outside the dialog cancels.
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {
				new AlertDialog.Builder(activity).setTitle("Confirm")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.cancel();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						}).create().show();
				return true;
			}

			// Both buttons answer the callback with retain set to false, so the choice is not
			// remembered and the prompt comes back on the next request. Because the dialog cannot
			// be cancelled, the callback is always answered.
			public void onGeolocationPermissionsShowPrompt(final String origin,
					final GeolocationPermissions.Callback callback) {
				new AlertDialog.Builder(activity).setTitle("Location")
						.setMessage(origin)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										callback.invoke(origin, true, false);
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										callback.invoke(origin, false, false);
									}
								}).setCancelable(false).create().show();
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			
			public void onPageFinished(WebView view, String url) {
				view.setBackgroundColor(Color.TRANSPARENT);
				// On API 11 and later, the view is also switched to software rendering each time a
				// page finishes.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			     }
			
				// The checks are separate ifs, not else-ifs, so each test runs on every URL. The
				// method always returns true, so the WebView never loads a URL on its own, and an
				// unmatched link is loaded here into the same view.
				public boolean shouldOverrideUrlLoading(WebView view, final String url) {
					boolean handled = false;
					if (url.startsWith("mailto:")) {
						handled = true;
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
				
						startActivity(intent);
					}

					// Only this test and the file-extension tests lowercase the URL, so the
					// youtubeurl string must be lowercase to match. The mailto: and tel: tests are
					// case-sensitive.
					if (url.toLowerCase().startsWith(getString(R.string.youtubeurl))) {
						handled = true;
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(intent);
					}

					if (url.startsWith("tel:")) {
						handled = true;
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(intent);
					}
					
					if (url.toLowerCase().endsWith(".mp4")) 
					{
						handled = true;
						// Below API 11 nothing is played locally. The link is compared with the
						// nine video string resources, and the paired video-site address is opened
						// instead.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
						{
							String youtubeURL = "";
							if(url.equals(getString(R.string.video1)))
								youtubeURL = getString(R.string.video1Youtube);
							if(url.equals(getString(R.string.video2)))
								youtubeURL = getString(R.string.video2Youtube);
							if(url.equals(getString(R.string.video3)))
								youtubeURL = getString(R.string.video3Youtube);
							if(url.equals(getString(R.string.video4)))
								youtubeURL = getString(R.string.video4Youtube);
							if(url.equals(getString(R.string.video5)))
								youtubeURL = getString(R.string.video5Youtube);
							if(url.equals(getString(R.string.video6)))
								youtubeURL = getString(R.string.video6Youtube);
							if(url.equals(getString(R.string.video7)))
								youtubeURL = getString(R.string.video7Youtube);
							if(url.equals(getString(R.string.video8)))
								youtubeURL = getString(R.string.video8Youtube);
							if(url.equals(getString(R.string.video9)))
								youtubeURL = getString(R.string.video9Youtube);
							
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeURL));
							startActivity(intent);
						
						}
						else
						{
							// Kept in a field for the View button's listener, which runs after
							// this method has returned.
							urlVideo = url;
							Uri myUri = Uri.parse(url);
			    			// For example, a link ending in /clips/intro.mp4 gives the file name
			    			// intro.mp4.
			    			String videoFileName = myUri.getLastPathSegment();
						
			    			// Resolves to the downloads directory plus downloadDirectory plus the
			    			// versionCode, for example 7. It must match the folder
			    			// DownloadFilesTask creates and the one onCreate keeps, or saved
			    			// videos are not found or get deleted.
			    			File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + getString(R.string.downloadDirectory) + "/" + String.valueOf(getVersion()) + "/");
						
			    			File file = new File(dl, videoFileName);
			    			// A video downloaded earlier by this app version plays from disk.
			    			// Otherwise the user chooses between the View button, which opens the
			    			// video-site address, and the Download button.
			    			if(file.isFile())
			    			{
			    				Intent i = new Intent(MainActivity.this, videoActivity.class);
			    				i.putExtra("videoFile", file.getPath());
			    				startActivity(i);
			    			}
			    			else
			    			{
			    				AlertDialog.Builder alt_bld = new AlertDialog.Builder(MainActivity.this);
			    				alt_bld.setMessage(getString(R.string.videoDownloadQuestion)).setCancelable(
			    						false).setPositiveButton(getString(R.string.videoDownloadView),
			    					new DialogInterface.OnClickListener() {
			    						public void onClick(DialogInterface dialog, int id) {

			    							String youtubeURL = "";
			    							if(urlVideo.equals(getString(R.string.video1)))
			    								youtubeURL = getString(R.string.video1Youtube);
			    							if(urlVideo.equals(getString(R.string.video2)))
			    								youtubeURL = getString(R.string.video2Youtube);
			    							if(urlVideo.equals(getString(R.string.video3)))
			    								youtubeURL = getString(R.string.video3Youtube);
			    							if(urlVideo.equals(getString(R.string.video4)))
			    								youtubeURL = getString(R.string.video4Youtube);
			    							if(urlVideo.equals(getString(R.string.video5)))
			    								youtubeURL = getString(R.string.video5Youtube);
			    							if(urlVideo.equals(getString(R.string.video6)))
			    								youtubeURL = getString(R.string.video6Youtube);
			    							if(urlVideo.equals(getString(R.string.video7)))
			    								youtubeURL = getString(R.string.video7Youtube);
			    							if(urlVideo.equals(getString(R.string.video8)))
			    								youtubeURL = getString(R.string.video8Youtube);
			    							if(urlVideo.equals(getString(R.string.video9)))
			    								youtubeURL = getString(R.string.video9Youtube);
			    							
			    				    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(youtubeURL));
			    				    		startActivity(intent);
			    						}
			    					}).setNegativeButton(getString(R.string.videoDownloadDownload), new DialogInterface.OnClickListener() {
			    						// Uses the captured url parameter, not urlVideo, to build
			    						// the download address.
			    						public void onClick(DialogInterface dialog, int id) {
			    							URL downloadUrl = null;
		            							try {
		            								// Obiekt java.net.URL potrzebny jako parametr do DownloadFilesTask()
		            								downloadUrl = new URL(url);
		            								// Wywołujemy proces downloadUrl, który pobierze poszczególne klipy do pamieci telefonu
		            								showDownloadMessage();
		            								new DownloadFilesTask().execute(downloadUrl);
		            							} catch (MalformedURLException e) {
		            								Log.w("DL", "FAILED = " );
		            								e.printStackTrace();
		            							}
			    							dialog.cancel();
			    						}
			    					});

			    					AlertDialog alert = alt_bld.create();
			    					// Title for AlertDialog
			    					alert.setTitle("");
			    					// Icon for AlertDialog
			    					alert.setIcon(R.drawable.ic_launcher);
			    					alert.show();
			    			}
						}
					}
					// The asset is copied to a fixed file, belvalin.pdf, in external storage, because
					// a viewer in another app cannot read it from inside the APK. Any copy from an
					// earlier tap is deleted first. A copy failure is only logged; the isFile
					// check below then leads to the not-found prompt.
					if (url.toLowerCase().endsWith(".pdf")) 
					{
						handled = true;
						AssetManager assetManager = getResources().getAssets();

						File deletePDF = new File(Environment
								.getExternalStorageDirectory().toString()
								+ "/" + "belvalin.pdf");

						if (deletePDF.isFile())
							deletePDF.delete();

						String properPath = url.replace("file:///android_asset/",
								"");

						InputStream in = null;
						OutputStream out = null;
						try {
							in = assetManager.open(properPath);
							out = new FileOutputStream(Environment
									.getExternalStorageDirectory().toString()
									+ "/" + "belvalin.pdf");
							copyFile(in, out);
							in.close();
							out.flush();
							out.close();
						} catch (Exception ex) {
							Log.e("tag", ex.getMessage());
							closeQuietly(in);
							closeQuietly(out);
						}

						File file = new File(Environment
								.getExternalStorageDirectory().toString()
								+ "/" + "belvalin.pdf");

						// Asks the package manager for activities that can view application/pdf;
						// MATCH_DEFAULT_ONLY limits this to ones that accept the default category.
						final PackageManager packageManager = getPackageManager();
						Intent testIntent = new Intent(Intent.ACTION_VIEW);
						testIntent.setType("application/pdf");
						List<ResolveInfo> list = packageManager
								.queryIntentActivities(testIntent,
										PackageManager.MATCH_DEFAULT_ONLY);
						// The prompt appears when no viewer is installed or when the copy did not
						// produce a file. Yes opens an app-store search for a PDF reader in a new,
						// cleared task.
						if (!(list.size() > 0) || !file.isFile()) {

							AlertDialog.Builder alt_bld = new AlertDialog.Builder(
									MainActivity.this);
							alt_bld.setMessage(
									getString(R.string.unabletofindpdf))
									.setCancelable(false)
									.setPositiveButton(
											getString(R.string.yes),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {

													String shopUrlFormat = "https://market.android.com/search?q=%s&c=apps";
													Intent shopIntent = new Intent(
															Intent.ACTION_VIEW,
															Uri.parse(String
																	.format(shopUrlFormat,
																			Uri.encode("Adobe PDF Reader"))));
													shopIntent
															.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													shopIntent
															.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
													startActivity(shopIntent);
												}
											})
									.setNegativeButton(getString(R.string.no),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.cancel();
												}
											});

							AlertDialog alert = alt_bld.create();
							// Title for AlertDialog
							alert.setTitle("PDF");
							// Icon for AlertDialog
							alert.setIcon(R.drawable.ic_launcher);
							alert.show();
						} else {
							// Hands the copied file to the viewer as a file Uri with the PDF type,
							// so the system picks among the viewers found above.
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							Uri uri = Uri.fromFile(file);
							intent.setDataAndType(uri, "application/pdf");
							startActivity(intent);
						}
					}
					
					
					// Reached only when no test above matched, for example an ordinary http page.
					if (!handled) {
						view.loadUrl(url);
					}

					return true;
				}
			});

		// The first page shown comes from the urlLocal string resource.
		String LoadDefaultUrl = getResources().getString(R.string.urlLocal);
		webView.loadUrl(LoadDefaultUrl);
		// Pobieramy listę wszystkich folderów w folderze pobierania aplikacji
    	File parentDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + getString(R.string.downloadDirectory));
    	// Walks the download folder and keeps the folder for the current version. Every other
    	// version's folder is deleted with its contents.
    	if(parentDirectory.isDirectory()) {
	    	for(File child:parentDirectory.listFiles())
	    	{
	    		if(child.isDirectory())
	    		{
	    			String directoryToDelete = child.getPath();
	    			// String.valueOf gives the File's path, and File stores it without the
	    			// trailing slash. So it equals child.getPath() exactly when child is the
	    			// current version's folder, which the empty branch keeps.
	    			if(directoryToDelete.equals(String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + getString(R.string.downloadDirectory) + "/" + String.valueOf(getVersion()) + "/"))))
	    			{
	    			}	
	    			else
	    			{
	    				deleteDirectory(child);
	    				// deleteDirectory removes only the contents, so the emptied folder is
	    				// deleted here.
	    				child.delete();
	    			}
	    		}
	    	}
    	}
	}

	/**
	 * Recurses depth-first, deleting each entry after its own contents. The directory passed in is
	 * left for the caller to delete.
	 */
	private void deleteDirectory(File directory) {
		for (File child : directory.listFiles()) {
			if (child.isFile())
				directory.delete();

			if (child.isDirectory())
				deleteDirectory(child);

			child.delete();
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1 at end of stream. Neither stream is closed
	 * here; the caller closes both, or uses closeQuietly after a failure.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Closes a stream that may not have been opened, after a failure, ignoring a failure to close.
	 */
	private static void closeQuietly(Closeable stream) {
		if (stream == null)
			return;
		try {
			stream.close();
		} catch (IOException closeError) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Steps back through the WebView's history. On the first page it does nothing, and super is
	 * not called, so the back key never leaves the activity; the closeapp menu item is the way
	 * out.
	 */
	@Override
	public void onBackPressed() {
		final WebView webView = (WebView) findViewById(R.id.webView);
		if (webView.canGoBack()) {
			webView.goBack();
		}
	}

	// Handle button clicks
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.closeapp:
			finish();
			return true;
		default:
			return false;
		}
	}
	
	// pobranie wersji app
	public int getVersion (){
	    // Stays 0 if the package lookup fails, so downloads then go to, and are looked for in, a
	    // folder named 0.
	    int v = 0;
	    try {
	        v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
	    } catch(PackageManager.NameNotFoundException nnfe) {
	        //Unable to fetch this time...
	    }
	    return v;
	}


	/**
	 * Runs doInBackground on a worker thread and onPostExecute on the UI thread. Each URL passed
	 * to execute is downloaded in turn, though the Download button passes only one.
	 */
	private class DownloadFilesTask extends AsyncTask<URL, Integer, String> {
		@SuppressWarnings("deprecation")
		protected String doInBackground(URL... urls) {
			int count = urls.length;
		
			for(int i = 0; i < count; i++) {
			
				String urlLink = urls[i].getPath();
				Uri myUri = Uri.parse(urlLink);
				String videoFileName = myUri.getLastPathSegment();

				File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + getString(R.string.downloadDirectory) + "/" + String.valueOf(getVersion()) + "/");
				
				// Creates the version folder and any missing parents before the file is written
				// into it.
				dl.mkdirs();
				File file = new File(dl, videoFileName);
				Log.w("myApp", "Folder Created");

				Intent inten = new Intent(fetchMyApp(), MainActivity.class);
				NotificationCompat.Builder mBuilder =
				        new NotificationCompat.Builder(fetchMyApp())
				        .setSmallIcon(R.drawable.ic_launcher)
				        .setContentTitle("Belvalin Controls : " + getString(R.string.downloading))
				        .setContentText(videoFileName);
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(fetchMyApp());
				// Adds the back stack for the Intent (but not the Intent itself)
				stackBuilder.addParentStack(MainActivity.class);
				// Adds the Intent that starts the Activity to the top of the stack
				stackBuilder.addNextIntent(inten);
				// Tapping the downloading notice returns to MainActivity on top of its declared
				// parent stack.
				PendingIntent resultPendingIntent =
				        stackBuilder.getPendingIntent(
				            0,
				            PendingIntent.FLAG_UPDATE_CURRENT
				        );
				mBuilder.setContentIntent(resultPendingIntent);
				
				NotificationManager mNotificationManager =
				    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Posted under notifyCount, so the done or error notice for this file replaces it.
				mNotificationManager.notify(notifyCount, mBuilder.build());
				
				try {
					URL url = urls[i];
					URLConnection connection  = url.openConnection();
					connection.connect();

					// this will be useful so that you can show a tipical 0-100%
					// progress bar
					int fileLength = connection.getContentLength();

					// download the file
					InputStream input = new BufferedInputStream(urls[i].openStream());
					OutputStream output = null;
					int dcount = 0;
					try {
						output = new FileOutputStream(file);
						byte data[] = new byte[1024];
						long total = 0;
						
						while ((dcount = input.read(data)) != -1) {
							total += dcount;
							// publishing the progress....
							publishProgress((int) (total * 100 / fileLength));
							output.write(data, 0, dcount);
						}
						output.flush();
						output.close();
						// Nulling the streams after a clean close means a later failure in this
						// block does not close them twice and does not delete the finished file in
						// the catch below.
						output = null;
						input.close();
						input = null;

						mBuilder =
						        new NotificationCompat.Builder(fetchMyApp())
						        .setSmallIcon(R.drawable.ic_launcher)
						        .setContentTitle("Belvalin Controls : " + getString(R.string.downloaded))
						        .setAutoCancel(true)
						        .setContentText(videoFileName);
						// The done notice, cleared when tapped, opens videoActivity with the saved
						// path. The player is also started at once.
						Intent i2 = new Intent(MainActivity.this, videoActivity.class);
						// Przekazujemy do activity ścieżkę/NAZWĘ pliku
						i2.putExtra("videoFile", file.getPath());
						
						// Adds the Intent that starts the Activity to the top of the stack
						stackBuilder.addNextIntent(i2);
						resultPendingIntent =
						        stackBuilder.getPendingIntent(
						            0,
						            PendingIntent.FLAG_UPDATE_CURRENT
						        );
						mBuilder.setContentIntent(resultPendingIntent);
						
						mNotificationManager.notify(notifyCount, mBuilder.build());
						startActivity(i2);
					} catch (Exception e) {
						// A transfer that breaks midway closes both streams and deletes its partial
						// file, which the next tap would otherwise play as the whole video.
						if (output != null) {
							closeQuietly(output);
							file.delete();
						}
						closeQuietly(input);
						mBuilder =
						        new NotificationCompat.Builder(fetchMyApp())
						        .setSmallIcon(R.drawable.ic_launcher)
						        .setContentTitle("Belvalin Controls : " + getString(R.string.error))
						        .setContentText(getString(R.string.unableToDownload) + " " + videoFileName);
						
						mNotificationManager.notify(notifyCount, mBuilder.build());
					}
				} catch (Exception e) {
					// Reached when the connection or stream fails to open, before any file is
					// written, so there is nothing to delete.
					mBuilder =
					        new NotificationCompat.Builder(fetchMyApp())
					        .setSmallIcon(R.drawable.ic_launcher)
					        .setContentTitle("Belvalin Controls : " + getString(R.string.error))
					        .setContentText(getString(R.string.unableToDownload) + " " + videoFileName);
					
					mNotificationManager.notify(notifyCount, mBuilder.build());
				}
				
				// Runs after success or failure, so the next URL always gets a fresh notification
				// id.
				notifyCount++;
			
		}
		return null;
		}

	protected void onProgressUpdate(Integer... progress) {
	}

	/**
	 * Runs on the UI thread once every URL has been tried, whatever the outcome.
	 */
	protected void onPostExecute(String result) {
		hideDownloadMessage();
		}
	}
}
