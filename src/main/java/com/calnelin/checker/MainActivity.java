/*
 * Main screen of a music search-and-download app. It queries the YouTube Data search endpoint 50
 * results at a time, fills a TrackAdapter list that pages further as the user scrolls, and sends
 * download and stream taps through a chain of download engines whose callbacks update each track's
 * status in the adapter. Resolved links go to DownloadService or PlayerService together with a
 * DownloadEngineReceiver, and the receiver callbacks here drive the bottom player bar and the
 * sliding list of downloaded tracks. The bound PlayerService (mServ) handles stop and seek, and is
 * null until the connection callback runs. Shared preferences hold the download folder, the
 * autocomplete flag and the hint-dismissal flags.
 */
package com.calnelin.checker;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import org.codechimp.apprater.AppRater;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the locale-less toLowerCase used on the delete button label. The
 * activity implements every listener interface itself, so adapters, engines, receivers, the folder
 * chooser and the suggestion fetcher all report back to this one object on the main thread.
 */
@SuppressLint("DefaultLocale")
public class MainActivity extends ActionBarActivity implements SearchView.OnQueryTextListener,
		TrackAdapter.AdapterListener, DownloadEngineListener,
		DownloadEngineReceiver.ReceiverListener, DirectoryChooserFragment.OnFragmentInteractionListener,
		TrackDownloadedAdapter.DownloadedAdapterListener, SearchSuggestionsGetter.SearchSuggestionsListener {

	/**
	 * Shared by the banner and the interstitial.
	 */
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private TrackAdapter mAdapter = null;
	private EndlessScrollListener scrollListener = null;
	private ListView mListView;
	/**
	 * nextPageToken from the last search response. It is null for a new search or when no more
	 * pages exist, and loadMore only starts a request while it is set. It is written on the
	 * background thread in doInBackground and read on the UI thread.
	 */
	private String pageToken;
	private AdView adView;
	private InterstitialAd interstitial;
	/**
	 * Counts download links handed to DownloadService, not finished files. Each 15th one (15, 30,
	 * 45…) tries to show an interstitial.
	 */
	private int successfulDownloads = 0;
	/**
	 * -1 means unknown, 0 means the search returned nothing, and a positive value is shown as
	 * "loaded/total" in the subtitle.
	 */
	private int totalResults = -1;
	private MenuItem searchItem;
	private DirectoryChooserFragment mDialog;
	private SharedPreferences prefs;
	/**
	 * Mirrors the "autocomplete" preference and is checked on every query change.
	 */
	private boolean autocompleteEnabled = false;
	private ArrayAdapterSearchView search;
	private Handler handler = new Handler();
	/**
	 * Debounced suggestion fetch. It reads the query when it runs, not when it was posted, so it
	 * always asks for the latest text in the box.
	 */
	private Runnable suggestionRunnable = new Runnable() {
		@Override
		public void run() {
			if (search != null) {
				new SearchSuggestionsGetter(search.getQuery().toString(), MainActivity.this).execute();
			}
		}
	};
	private SearchSuggestionsAdapter mSearchAdapter;
	private SlidingMenu menu;
	private TrackDownloadedAdapter downloadedSongsAdapter;
	/**
	 * Null until onServiceConnected fires and again after a disconnect, so callers check it before
	 * use.
	 */
	private PlayerService mServ;
	private SeekBar mSeekBar;
	/**
	 * Guards against binding or unbinding twice. It is set at bind time, before the connection
	 * arrives.
	 */
	private boolean mIsBound = false;
	private ImageButton mStop;
	private TextView mPlayerTitle;
	private LinearLayout mLine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The indeterminate progress feature has to be requested before setContentView, or the
		// window rejects it.
		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_main);

		getSupportActionBar().setIcon(R.drawable.ic_m1);

		mListView = (ListView) findViewById(R.id.list);
		mSeekBar = (SeekBar) findViewById(R.id.player_seek);
		mStop = (ImageButton) findViewById(R.id.player_stop);
		mPlayerTitle = (TextView) findViewById(R.id.player_title);
		mLine = (LinearLayout) findViewById(R.id.line);

		mStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mServ != null) {
					mServ.stopMusic();
				}
			}
		});

		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean manual) {
				// Only user drags seek. Programmatic setProgress calls from OnPlayProgressUpdate
				// and from the clamp below arrive with manual false, which avoids a seek feedback
				// loop.
				if (manual) {
					// Seeking is limited to the part already buffered
					if (progress > seekBar.getSecondaryProgress()) {
						// Example: buffered secondary progress 40 and a drag to 70 snaps the thumb
						// back to 40 and seeks to 40. Local files set secondary progress to 100,
						// so the whole bar is seekable.
						seekBar.setProgress(seekBar.getSecondaryProgress());
						if (mServ != null) {
							mServ.setPosition(seekBar.getSecondaryProgress());
						}
					} else {
						if (mServ != null) {
							mServ.setPosition(mSeekBar.getProgress());
						}
					}
				}
			}
		});

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mSearchAdapter = new SearchSuggestionsAdapter(this);
		autocompleteEnabled = prefs.getBoolean("autocomplete", false);

		// The banner is built in code and added to the adviews container rather than declared in
		// the layout.
		adView = new AdView(this);

		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(AD_UNIT_ID);
		LinearLayout layout = ((LinearLayout) findViewById(R.id.adviews));
		layout.addView(adView);

		// Targeting keywords for the banner request. loadInterstitial builds the same list.
		AdRequest adRequest = new AdRequest.Builder()
				.addKeyword("Rihanna")
				.addKeyword("Coldplay")
				.addKeyword("Tarkan")
				.addKeyword("Miley ")
				.addKeyword("Cyrus")
				.addKeyword("Justin")
				.addKeyword("Bieber")
				.addKeyword("Zayıflama")
				.addKeyword("Weight")
				.addKeyword("Loss")
				.addKeyword("Earphone")
				.addKeyword("Dating")
				.addKeyword("Girls")
				.addKeyword("Girlfriend")
				.addKeyword("Singles")
				.addKeyword("Meet")
				.build();

		// Ads load only above API level 7. Otherwise the ad container is hidden so it takes no
		// space.
		if (Build.VERSION.SDK_INT > 7)
			adView.loadAd(adRequest);
		else
			findViewById(R.id.adviews).setVisibility(View.GONE);

		// The scroll listener asks for more rows near the end of the list. The query is taken from
		// the activity title, which onPostExecute sets to the last searched text, so paging
		// continues the same search.
		scrollListener = new EndlessScrollListener(new EndlessScrollListener.OnNeedMore() {

			@Override
			public void loadMore() {
				if (pageToken != null) {
					new SearchAsync(MainActivity.this.getTitle().toString(), MainActivity.this.getBaseContext())
							.execute();
				}
			}
		});

		mListView.setOnScrollListener(scrollListener);
		// The activity is passed as the AdapterListener, so the row buttons call back into play
		// and download.
		mAdapter = new TrackAdapter(this, this);
		mListView.setAdapter(mAdapter);

		// Tapping a result opens an info dialog with the title, duration and thumbnail, plus a
		// delete button for tracks already on disk.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				try {
					final Track t = MainActivity.this.mAdapter.getItem(position);
					AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
					View v = getLayoutInflater().inflate(R.layout.popup_trackinfo, null);
					((TextView) v.findViewById(R.id.title)).setText(t.title);
					TextView d = (TextView) v.findViewById(R.id.duration);
					String duration = t.getDuration();
					if (duration != null) {
						d.setText(duration);
					} else {
						d.setText("");
					}

					Button b = (Button) v.findViewById(R.id.delete);

					// The delete button is offered only for tracks downloaded in an earlier
					// session or completed in this one.
					if (t.isDownloadedBefore() || t.isCompleted()) {
						b.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Button b = (Button) v;
								// First tap asks for confirmation, second tap deletes
								if (b.getText().toString().toLowerCase().equals("delete")) {
									// The label change is the state: the next tap no longer reads
									// "delete" and takes the delete branch.
									b.setText("Sure?");
									b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tr_red, 0, 0, 0);
								} else {
									// The row's in-memory state is reset and the list refreshed
									// before the file itself is removed, and onDelete then removes
									// the matching entry from the downloaded list.
									File f = t.getFile(getBaseContext());
									DatabaseHelper.getInstance(getBaseContext()).delete(t.videoId);
									t.downloadStatus = Track.STATUS_DEFAULT;
									t.isDownloadedBefore = false;
									t.status = null;
									mAdapter.notifyDataSetChanged();
									if (f != null) {
										f.delete();
									} else {
										Log.e("DELETE", "File is NULL");
									}
									b.setVisibility(View.GONE);
									onDelete(t.videoId);
								}
							}
						});
					} else {
						b.setVisibility(View.GONE);
					}

					builder.setView(v).setPositiveButton("Close", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});

					AlertDialog dialog = builder.create();
					dialog.show();

					// Loaded after show so Picasso fills the ImageView of the dialog view that is
					// already on screen.
					Picasso.with(getBaseContext()).load(t.thumbnailURL).into((ImageView) v.findViewById(R.id.image));

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// AppRater counts launches here to decide when to prompt for a rating. Its failures must
		// not stop the activity from starting.
		try {
			AppRater.app_launched(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			new BanCheckerTool(this).execute();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Left sliding drawer that holds the downloaded-tracks list, opened by swipe anywhere or
		// from the menu item.
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setFadeDegree(0.35f);

		menu.setBehindOffsetRes(R.dimen.menu_offset);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setSecondaryShadowDrawable(R.drawable.shadowright);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);

		menu.setMenu(R.layout.downloaded_list);

		menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				// The downloaded list is set up lazily on first open
				if (downloadedSongsAdapter == null) {

					// On the first open the list hint is shown (unless dismissed for good), the
					// current download folder is displayed, and the adapter loads the stored
					// tracks.
					downloadListHint();

					View v = menu.getMenu();
					((TextView) v.findViewById(R.id.pathInfo)).setText(getDefaultDirectory(getBaseContext()));

					ListView l = (ListView) v.findViewById(R.id.list_downloaded);
					l.setEmptyView(v.findViewById(R.id.emptyView));
					downloadedSongsAdapter = new TrackDownloadedAdapter(MainActivity.this, MainActivity.this);
					l.setAdapter(downloadedSongsAdapter);

					l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							TrackFile f = (TrackFile) parent.getAdapter().getItem(position);
							// A tap toggles: a file that is not playing starts in PlayerService,
							// and a playing one is stopped.
							if (!f.isPlaying) {
								try {
									// Binding comes first so mServ becomes available for stop and
									// seek. The connection is asynchronous, so mServ can still be
									// null right after this call.
									doBindService();
									Intent intent = new Intent(MainActivity.this, PlayerService.class);
									intent.putExtra("trackfile", f);
									// The receiver carries service events back to the String-keyed
									// OnStreamStarted and OnStreamFinished callbacks.
									intent.putExtra("receiver", new DownloadEngineReceiver(new Handler(),
											MainActivity.this));
									MainActivity.this.startService(intent);

								} catch (Exception e) {
									Toast.makeText(getBaseContext(), "Unexpected error! Please report.",
											Toast.LENGTH_LONG).show();
								}
							} else {
								if (mServ != null) {
									mServ.stopMusic();
								}
							}
						}
					});

					l.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
							TrackFile f = (TrackFile) parent.getAdapter().getItem(position);
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								// A long tap hands the file to any external audio player. If no
								// activity can take the intent, the catch falls back to the in-app
								// player service and says so.
								intent.setDataAndType(Uri.parse("file://" + f.path), "audio/mpeg");
								MainActivity.this.startActivity(intent);
							} catch (Exception e) {
								doBindService();
								Intent intent = new Intent(MainActivity.this, PlayerService.class);
								intent.putExtra("trackfile", f);
								intent.putExtra("receiver", new DownloadEngineReceiver(new Handler(),
										MainActivity.this));
								MainActivity.this.startService(intent);

								Toast.makeText(getBaseContext(),
										"Can't find any MP3 Player app, will try to play in application..",
										Toast.LENGTH_LONG).show();
							}
							return true;
						}
					});

				}
			}
		});
	}

	@Override
	protected void onResume() {
		if (adView != null)
			adView.resume();
		
		// Called on every resume so an interstitial is ready after the app returns.
		loadInterstitial();
		super.onResume();
	}

	private boolean adLoaded;

	/**
	 * Creates and requests a new interstitial only while none is loaded. Opening an ad clears
	 * adLoaded and starts loading the next one at once, and closing it finishes the activity when
	 * the exit flag was set from the back dialog.
	 */
	private void loadInterstitial() {

		if (Build.VERSION.SDK_INT > 7) {

			if (adLoaded == false) {
				interstitial = new InterstitialAd(this);
				interstitial.setAdUnitId(AD_UNIT_ID);

			AdRequest adRequest = new AdRequest.Builder()
					.addKeyword("Rihanna")
					.addKeyword("Coldplay")
					.addKeyword("Tarkan")
					.addKeyword("Miley ")
					.addKeyword("Cyrus")
					.addKeyword("Justin")
					.addKeyword("Bieber")
					.addKeyword("Zayıflama")
					.addKeyword("Weight")
					.addKeyword("Loss")
					.addKeyword("Earphone")
					.addKeyword("Dating")
					.addKeyword("Girls")
					.addKeyword("Girlfriend")
					.addKeyword("Singles")
					.addKeyword("Meet")
					.build();
				
			interstitial.loadAd(adRequest);

				interstitial.setAdListener(new AdListener() {

					@Override
					public void onAdLoaded() {
						adLoaded = true;
						super.onAdLoaded();
					}

					@Override
					public void onAdClosed() {
						if (exit) {
							finish();
						}
						super.onAdClosed();
					}

					@Override
					public void onAdOpened() {
						adLoaded = false;
						loadInterstitial();
						super.onAdOpened();
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						adLoaded = false;
						super.onAdFailedToLoad(errorCode);
					}

				});
			}
		}
	}

	/**
	 * Set only by the back-button exit dialog, so an interstitial closed at any other time leaves
	 * the activity running.
	 */
	private boolean exit;

	private void showInterstitial() {

		// No-op when no ad has finished loading, so callers need not check.
		if (adLoaded) {
			interstitial.show();
		}
	}

	@Override
	public void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (adView != null)
			adView.destroy();

		// Unbinds so the activity does not leak its PlayerService connection. mIsBound keeps this
		// safe when nothing was ever bound.
		doUnbindService();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first closes the open drawer, and only then asks whether to exit.
		if (menu != null && menu.isMenuShowing()) {
			menu.showContent();
		} else {
			new AlertDialog.Builder(MainActivity.this).setMessage("Do you want to exit?")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (adLoaded) {
								// The activity finishes once the ad is closed
								exit = true;
								showInterstitial();
							} else {
								finish();
							}
						}
					}).setNegativeButton("No", null).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main, menu);

		searchItem = menu.findItem(R.id.search);
		// The action view is the app's ArrayAdapterSearchView, which shows mSearchAdapter's
		// suggestions in a dropdown. Picking one runs a full search with that text.
		search = (ArrayAdapterSearchView) MenuItemCompat.getActionView(searchItem);
		search.setQueryHint("Search Music..");
		search.setOnQueryTextListener(this);
		search.setAdapter(mSearchAdapter);
		search.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String query = mSearchAdapter.getItem(position).toString();
				makeSearch(query);
			}
		});

		// The checkbox reflects the saved preference each time the menu is built.
		menu.findItem(R.id.autocomplete).setChecked(autocompleteEnabled);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.share_sub:
		case R.id.share:
			share();
			return true;

		case R.id.show_downloads:
			menu.showMenu(true);
			return true;

		case R.id.set_download_directory:
			// The chooser starts at the current folder. Its result comes back through
			// onSelectDirectory or onCancelChooser, both of which dismiss mDialog.
			mDialog = DirectoryChooserFragment.newInstance("MP3Downloader", getDefaultDirectory(this));
			mDialog.show(getSupportFragmentManager(), null);
			return true;

		case R.id.autocomplete:
			// Unchecking disables suggestions and clears any shown. Enabling the first time shows
			// a beta warning: only its confirm button turns the feature on and records that the
			// warning was seen, and Cancel leaves the box unchecked.
			if (item.isChecked()) {
				item.setChecked(false);
				prefs.edit().putBoolean("autocomplete", false).commit();
				autocompleteEnabled = false;
				mSearchAdapter.clear();
			} else {
				if (!prefs.getBoolean("autocompletewarning", false)) {
					Locale current = getResources().getConfiguration().locale;
					// The language is chosen from the lowercased country code of the current
					// locale, and any code containing "tr" gets Turkish text. The same test
					// appears in every localized dialog here.
					final String loc = current.getCountry().toLowerCase(Locale.ENGLISH);
					AlertDialog.Builder adb = new AlertDialog.Builder(this);
					adb.setTitle(loc.contains("tr") ? "Uyarı" : "Warning")
							.setMessage(
									loc.contains("tr") ? "Bu özellik çok yeni ve deneme aşamasındadır. Lütfen herhangi bir hata ile karşılaşırsanız uygulamayı bu özelliği kapatıp kullanmaya devam ediniz. Anlayışınız için teşekkür ederim."
											: "Since this is a beta feature, unexpected errors may occur. Please disable this feature if you face problems. Thank you.")
							.setPositiveButton(loc.contains("tr") ? "Tamam" : "Okay",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											prefs.edit().putBoolean("autocompletewarning", true).commit();
											item.setChecked(true);
											prefs.edit().putBoolean("autocomplete", true).commit();
											autocompleteEnabled = true;
										}
									}).setNegativeButton(loc.contains("tr") ? "İptal" : "Cancel", null).show();

				} else {
					item.setChecked(true);
					prefs.edit().putBoolean("autocomplete", true).commit();
					autocompleteEnabled = true;
				}
			}
			return true;

		case R.id.rate:
			AppRater.rateNow(this);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the saved "dir" folder if it exists or can be created. Otherwise it rewrites the
	 * preference to the default MP3Downloader folder on external storage and returns that.
	 * Example: a saved folder on a removed SD card fails mkdirs and is reset. The default path
	 * itself is not checked.
	 */
	public static String getDefaultDirectory(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MP3Downloader";
		String path = prefs.getString("dir", defaultPath);
		try {
			File f = new File(path);
			if (f.isDirectory() || f.mkdirs()) {
				return path;
			} else {
				prefs.edit().putString("dir", defaultPath).commit();
				return defaultPath;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return defaultPath;
		}
	}

	/**
	 * Stores the path without checking it. The next getDefaultDirectory call validates it and
	 * falls back to the default if needed.
	 */
	public static void setDefaultDirectory(Context c, String dir) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		prefs.edit().putString("dir", dir).commit();
	}

	private void share() {
		Locale current = getResources().getConfiguration().locale;
		String loc = current.getCountry().toLowerCase(Locale.ENGLISH);
		if (loc.contains("tr")) {
			Sharer s = new Sharer(MainActivity.this, "Android için YouTube MP3 İndirme Programı",
					"Telefondan bedava müzik indirebilirsin - http://app-share.example/mp3tubetr",
					"Telefondan bedava müzik indirebilirsin - http://app-share.example/mp3tubetr",
					"Telefondan bedava müzik indirin! Android, iOS ve Windows Phone - http://app-share.example/mp3tubetr",
					"http://app-share.example/mp3tubetr");
			s.share();
		} else {
			Sharer s = new Sharer(MainActivity.this, "YouTube MP3 Downloader for Android",
					"Download free music from your phone! - http://app-share.example/mp3tube",
					"Download free music from your phone! - http://app-share.example/mp3tube",
					"YouTube MP3 Downloader for Android, download free music on your phone fastest way! - http://app-share.example/mp3tube",
					"http://app-share.example/mp3tube");
			s.share();
		}
	}


	@Override
	public boolean onQueryTextChange(String s) {
		if (autocompleteEnabled) {
			// Debounce suggestion requests while typing
			handler.removeCallbacks(suggestionRunnable);
			if (s.length() > 1) {
				handler.postDelayed(suggestionRunnable, 500);
			} else {
				mSearchAdapter.clear();
			}
		}
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		makeSearch(s);
		return false;
	}

	/**
	 * The adapter is cleared first because SearchAsync treats an empty adapter as a new search and
	 * drops the old pageToken. Resetting previousTotal restarts the scroll listener's end-of-list
	 * tracking.
	 */
	private void makeSearch(String query) {
		mAdapter.clear();
		scrollListener.previousTotal = 0;
		new SearchAsync(query, this).execute();
	}

	private void setSubtitle(String s) {
		getSupportActionBar().setSubtitle(s);
	}

	/**
	 * Builds the search URL for 50 videos per page with the URI-encoded query. The page token is
	 * added only for follow-up pages: startIndex 0 gives the first page, while 50 rows already
	 * loaded plus a saved token asks for the next one.
	 */
	private String buildSearchString(String query, int startIndex) throws UnsupportedEncodingException {
		StringBuilder s = new StringBuilder();
		s.append("https://www.googleapis.com/youtube/v3/search?part=snippet")
		.append("&maxResults=50&type=video")
		.append("&key=YOUR_API_KEY")
		.append("&q=").append(Uri.encode(query));

		if (startIndex > 0 && pageToken != null) {
			s.append("&pageToken=").append(pageToken);
		}

		return s.toString();
	}

	/**
	 * Runs one search page. Its pre and post steps run on the UI thread and update the action bar,
	 * and doInBackground fetches and parses the JSON.
	 */
	public class SearchAsync extends AsyncTask<Void, Void, ArrayList<Track>> {

		String query;
		Context c;

		public SearchAsync(String query, Context c) {
			this.query = query;
			this.c = c;
		}

		@Override
		protected void onPreExecute() {
			// Marking the scroll listener as loading stops it requesting another page while this
			// one runs. The search item stays hidden until onPostExecute.
			scrollListener.loading = true;
			searchItem.setVisible(false);

			if (mAdapter.getCount() == 0) { // new search
				pageToken = null;
				setSubtitle("Searching: " + query);
				MenuItemCompat.collapseActionView(searchItem);
			} else { // scroll
				setSubtitle("Loading More..");
			}

			setProgressBarIndeterminateVisibility(true);
			super.onPreExecute();
		}

		@Override
		protected ArrayList<Track> doInBackground(Void... params) {
			ArrayList<Track> list = new ArrayList<Track>();
			try {
				// The adapter count passed here decides whether the page token is appended.
				String response = new HttpGetter()
						.GetResponse(buildSearchString(query, mAdapter.getCount()), 10000, 10000);
				DatabaseHelper db = DatabaseHelper.getInstance(c);
				try {
					String videoId, title, channelTitle, thumbURL, youtubeURL;
					JSONObject json = new JSONObject(response);
					// A missing nextPageToken clears the token, which stops further paging.
					if (json.has("nextPageToken")) {
						pageToken = json.getString("nextPageToken");
					} else {
						pageToken = null;
					}

					try {
						if (json.has("pageInfo")) {
							JSONObject pageInfo = json.getJSONObject("pageInfo");
							// If pageInfo is absent, the previous totalResults is kept. If it
							// cannot be read, the total becomes -1.
							totalResults = pageInfo.getInt("totalResults");
						}
					} catch (Exception e) {
						totalResults = -1;
					}

					JSONObject jsonTemp;
					// A response without items, or one that fails JSON parsing, returns an empty
					// list (shown as a successful search with no rows). Only network errors and
					// exhausted retries return null, which onPostExecute reports as a connection
					// error.
					if (!json.isNull("items")) {
						JSONArray row = json.getJSONArray("items");

						for (int i = 0; i < row.length(); ++i) {
							// Each item is parsed on its own, so an entry missing a field, such as
							// a result without a videoId, is skipped without losing the rest of
							// the page.
							try {
								jsonTemp = (JSONObject) row.get(i);
								title = jsonTemp.getJSONObject("snippet").getString("title");
								channelTitle = jsonTemp.getJSONObject("snippet").getString("channelTitle");
								thumbURL = jsonTemp.getJSONObject("snippet").getJSONObject("thumbnails")
										.getJSONObject("high").getString("url");
								videoId = jsonTemp.getJSONObject("id").getString("videoId");
								youtubeURL = "www.youtube.com/watch?v=" + videoId;
								// The database lookup marks results that were downloaded in an
								// earlier session, so their rows open the existing file instead of
								// downloading again.
								boolean isDownloadedBefore = db.isDownloaded(videoId);
								list.add(new Track(title, channelTitle, thumbURL, youtubeURL, videoId,
										isDownloadedBefore));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return list;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (HttpGetter.MaxRetriesException e) {
				e.printStackTrace();
				return null;
			}

			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<Track> list) {
			setProgressBarIndeterminateVisibility(false);
			searchItem.setVisible(true);

			// Null means the request itself failed. The rows already shown stay in place.
			if (list == null) {
				Toast.makeText(getBaseContext(), "Error, please check your connection and try again.",
						Toast.LENGTH_SHORT).show();
				setSubtitle(null);
			} else {
				mAdapter.addItems(list);
				// The title becomes the query, which loadMore reuses for the next page.
				setTitle(query);
				if (totalResults > 0) {
					if (mAdapter != null) {
						// Example subtitle: "100/1000000" after two pages. TrackDetailGetter is
						// started over the whole adapter after each page while a positive total is
						// known.
						setSubtitle(mAdapter.getCount() + "/" + totalResults);
						new TrackDetailGetter(mAdapter).execute();
					} else {
						setSubtitle(null);
					}
				} else if (totalResults == 0) {
					setSubtitle("No Results :(");
				} else {
					setSubtitle(null);
				}

				super.onPostExecute(list);
			}
		}
	}

	/**
	 * Shown before every download until the user taps Ok with the checkbox ticked. Tapping Ok with
	 * it unticked stores false, so the hint keeps appearing.
	 */
	private void downloadStartHint() {
		if (prefs.getBoolean("skipDownloadHint", false) == false) {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);

			LayoutInflater adbInflater = LayoutInflater.from(this);
			View eulaLayout = adbInflater.inflate(R.layout.checkbox, null);
			final CheckBox dontShowAgain = (CheckBox) eulaLayout.findViewById(R.id.skip);
			adb.setView(eulaLayout);

			adb.setMessage(
					"Tip: You can leave or close the application before downloads finish. It will download in background and notify you when completed.")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							prefs.edit().putBoolean("skipDownloadHint", dontShowAgain.isChecked()).commit();
						}
					}).show();
		}
	}

	/**
	 * Offers to remove a stored track whose file is gone. Yes deletes the database row and drops
	 * the entry from the downloaded list if that list has been created.
	 */
	private void missingDownloadedFileHint(final String videoId, String title) {
		Locale current = getResources().getConfiguration().locale;
		final String loc = current.getCountry().toLowerCase(Locale.ENGLISH);
		new AlertDialog.Builder(MainActivity.this)
				.setTitle("Oops")
				.setMessage(
						loc.contains("tr") ? "Bu dosyayı manuel olarak taşımış veya silmişsiniz. Listeden kaldırmak istiyor musunuz?"
								: "You've moved or deleted this file manually. Would you like to remove from this list?")
				.setPositiveButton(loc.contains("tr") ? "Evet" : "Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DatabaseHelper.getInstance(getBaseContext()).delete(videoId);
						if (downloadedSongsAdapter != null) {
							downloadedSongsAdapter.removeItemByVideoId(videoId);
						}
					}
				}).setNegativeButton(loc.contains("tr") ? "Hayır" : "No", null).show();
	}

	/**
	 * First-open guide for the downloaded drawer, kept until dismissed with the checkbox ticked.
	 */
	private void downloadListHint() {
		if (prefs.getBoolean("skipDownloadListHint", false) == false) {

			Locale current = getResources().getConfiguration().locale;
			final String loc = current.getCountry().toLowerCase(Locale.ENGLISH);

			AlertDialog.Builder adb = new AlertDialog.Builder(this);

			LayoutInflater adbInflater = LayoutInflater.from(this);
			View eulaLayout = adbInflater.inflate(R.layout.checkbox, null);
			final CheckBox dontShowAgain = (CheckBox) eulaLayout.findViewById(R.id.skip);
			adb.setView(eulaLayout);

			adb.setMessage(
					loc.contains("tr") ? "İndirdiğiniz parçalara buradan erişebilirsiniz. Çalmak için üzerine tıklayın. Eğer uzun basılı tutarsanız, parça telefonunuzun varsayılan müzikçaları ile açılır. Yandaki çöp kutusu işareti ile de silebilirsiniz."
							: "This is where you see the downloaded tracks. Tap to listen, long tap to open in external player and click trash icon to delete track.")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							prefs.edit().putBoolean("skipDownloadListHint", dontShowAgain.isChecked()).commit();
						}
					}).show();
		}
	}

	/**
	 * Shown when a download fails for lack of space, unless dismissed for good, and points the
	 * user to the folder setting.
	 */
	private void downloadErrorNoSpaceHint() {
		if (prefs.getBoolean("skipDownloadErrorNoSpaceHint", false) == false) {

			Locale current = getResources().getConfiguration().locale;
			final String loc = current.getCountry().toLowerCase(Locale.ENGLISH);

			AlertDialog.Builder adb = new AlertDialog.Builder(this);

			LayoutInflater adbInflater = LayoutInflater.from(this);
			View eulaLayout = adbInflater.inflate(R.layout.checkbox, null);
			final CheckBox dontShowAgain = (CheckBox) eulaLayout.findViewById(R.id.skip);
			adb.setView(eulaLayout);

			adb.setTitle("Oops")
					.setMessage(
							loc.contains("tr") ? "İndirme başarısız oldu, çünkü cihazınızda boş alan kalmamış. Lütfen yeterli boş alan yarattıktan sonra indirmeyi tekrar deneyin.\n\nSeçtiğiniz indirme klasörü bu durumda önemlidir çünkü bu klasör tercihinize göre cihaz hafızasında veya sd kartınızda olabilir. Lütfen seçtiğiniz yerde yeterli boş alan olduğuna emin olun. İndirme klasörünü menüden 'Set Folder' seçeneği ile değiştirebilirsiniz."
									: "Download failed because no space lef on device or sd card. Please try again after free some space.\n\nThe download folder is important in this situation because it may be in device disk or sd card. You can change it from menu by tapping 'Set Folder'.")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							prefs.edit().putBoolean("skipDownloadErrorNoSpaceHint", dontShowAgain.isChecked())
									.commit();
						}
					}).show();
		}
	}

	/**
	 * Stream status STATUS_DEFAULT or STATUS_COMPLETED starts playback and marks the track
	 * STATUS_STREAM_BUFFERING. STATUS_STREAM_PLAYING, set by OnStreamStarted, stops it and returns
	 * to STATUS_DEFAULT. Any other value is ignored.
	 */
	@Override
	public void play(Track t) {
		try {
			// Binding here makes mServ available for the stop branch on a later tap.
			doBindService();
			if (t.streamStatus == Track.STATUS_DEFAULT || t.streamStatus == Track.STATUS_COMPLETED) {

				mAdapter.setStreamStatus(t.id, Track.STATUS_STREAM_BUFFERING);

				// The link cached by OnComplete lets replays skip the engine chain.
				if (t.resolvedDownloadLink == null) {
					// In case if there is no streaming link, get it.
					new DownloadEngineAlpha(t, this, true, this).execute();
				} else {
					// Stream from network through the player service
					Intent intent = new Intent(this, PlayerService.class);
					intent.putExtra("track", t);
					intent.putExtra("receiver", new DownloadEngineReceiver(new Handler(), this));
					this.startService(intent);
				}
			} else if (t.streamStatus == Track.STATUS_STREAM_PLAYING) {
				mAdapter.setStreamStatus(t.id, Track.STATUS_DEFAULT);
				// Stop request
				mServ.stopMusic();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * BIND_AUTO_CREATE starts PlayerService if it is not running. The flag is set at once, so
	 * mServ can still be null until onServiceConnected arrives.
	 */
	void doBindService() {
		if (!mIsBound) {
			Intent i = new Intent(this, PlayerService.class);
			bindService(i, Scon, Context.BIND_AUTO_CREATE);
			mIsBound = true;
		}
	}

	void doUnbindService() {
		if (mIsBound) {
			unbindService(Scon);
			mIsBound = false;
		}
	}

	/**
	 * Keeps mServ in step with the binding: it is set on connect and cleared on disconnect.
	 */
	private ServiceConnection Scon = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder binder) {
			mServ = ((PlayerService.ServiceBinder) binder).getService();
		}

		public void onServiceDisconnected(ComponentName name) {
			mServ = null;
		}
	};

	/**
	 * Downloads show "Preparing.." with STATUS_PREPARING. Stream requests use
	 * STATUS_STREAM_BUFFERING, the same value play sets.
	 */
	@Override
	public void OnStarted(Track t, boolean isStreamRequest) {
		if (!isStreamRequest) {
			mAdapter.setStatus(t.id, "Preparing..");
			mAdapter.setDownloadStatus(t.id, Track.STATUS_PREPARING);
		} else {
			mAdapter.setStreamStatus(t.id, Track.STATUS_STREAM_BUFFERING);
		}
	}

	@Override
	public void OnComplete(Track t, boolean isStreamRequest, String url) {
		// The resolved URL is kept on the track, so a later play call streams it directly instead
		// of running the engines again.
		t.resolvedDownloadLink = url;
		if (!isStreamRequest) {
			// Save status in adapter for later renew
			mAdapter.setDownloadStatus(t.id, Track.STATUS_QUEUED);
			mAdapter.setStatus(t.id, "Queued..");

			// Call service to download url
			Intent intent = new Intent(this, DownloadService.class);
			intent.putExtra("url", url);
			intent.putExtra("track", t);
			intent.putExtra("receiver", new DownloadEngineReceiver(new Handler(), this));
			this.startService(intent);

			NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
			mBuilder.setContentIntent(contentIntent);

			mBuilder.setContentTitle(t.title).setContentText("Waiting for other downloads..")
					.setProgress(100, 0, true).setSmallIcon(R.drawable.ic_retry);
			// Issues the notification
			mNotifyManager.notify(t.id, mBuilder.build());

			// Counted here, when a link is queued, so the 15th queued download tries to show an
			// interstitial even if earlier ones are still running.
			successfulDownloads++;

			if (successfulDownloads % 15 == 0) {
				showInterstitial();
			}

		} else {
			// Stream link found.

			// Reset a converting download status before streaming
			if (t.downloadStatus == Track.STATUS_CONVERTING) {
				mAdapter.setStatus(t.id, null);
				mAdapter.setDownloadStatus(t.id, Track.STATUS_DEFAULT);
			}

			// Stream from network through the player service
			Intent intent = new Intent(this, PlayerService.class);
			// The receiver routes PlayerService events to the int-keyed OnStreamStarted,
			// OnBufferUpdate and OnStreamFinished.
			intent.putExtra("track", t);
			intent.putExtra("receiver", new DownloadEngineReceiver(new Handler(), this));
			this.startService(intent);
		}
	}

	@Override
	public void OnError(Track t, boolean isStreamRequest, int engine, String error) {
		// With no connection a download fails at once with STATUS_ERROR, a stream returns to
		// STATUS_DEFAULT, and no other engine is tried.
		if (!isOnline()) {
			if (!isStreamRequest) {
				mAdapter.setDownloadStatus(t.id, Track.STATUS_ERROR);
				mAdapter.setStatus(t.id, "No internet connection!");
			} else {
				mAdapter.setStreamStatus(t.id, Track.STATUS_DEFAULT);
				Toast.makeText(this, "No internet connection!", Toast.LENGTH_LONG).show();
			}
		} else if (engine == DownloadEngineAlpha.ENGINE_ID) {
			// Fallback chain by the reporting engine: Alpha moves to DownloadEngineGamma, and Gamma to
			// DownloadEngineBeta, which converts and can be slow. Any other engine value is final
			// and shows the error.
			Toast.makeText(this, "Retrying with next engine..", Toast.LENGTH_SHORT).show();
			new DownloadEngineGamma(t, this, isStreamRequest, this).execute();
		} else if (engine == DownloadEngineGamma.ENGINE_ID) {
			Toast.makeText(this, "Will try to convert now.. This can take a while..", Toast.LENGTH_LONG).show();
			new DownloadEngineBeta(t, this, isStreamRequest, this).execute();
		} else {
			if (!isStreamRequest) {
				// Final failure after the last engine, or from any engine id not handled above.
				// Downloads show the message on the row, and streams reset the row and show a
				// toast.
				mAdapter.setDownloadStatus(t.id, Track.STATUS_ERROR);
				mAdapter.setStatus(t.id, getErrorDescription(error));
			} else {
				mAdapter.setStreamStatus(t.id, Track.STATUS_DEFAULT);
				Toast.makeText(this, getErrorDescription(error), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Exact matches against the engine error constants come first, then substring checks on server
	 * messages. Any other text is returned unchanged and shown as is.
	 */
	private String getErrorDescription(String error) {
		if (error.equals(DownloadEngineBase.ERR_RESP)) {
			error = "Please try another song, sorry :(";
		} else if (error.equals(DownloadEngineBase.ERR_NET)) {
			error = "Please check your connection.";
		} else if (error.equals(DownloadEngineBase.ERR_MAX)) {
			error = "Please check your connection.";
		} else if (error.equals(DownloadEngineBase.ERR_UNK)) {
			error = "Unknown error, please try another one :(";
		} else if (error.contains("too long")) {
			error = "Video is too long, sorry. Try another :(";
		} else if (error.contains("conversion")) {
			error = "Server error. Try another, sorry :(";
		} else if (error.contains("contain restricted")) {
			error = "Copyright issue, please try another :(";
		}
		return error;
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null with no active network, and that counts as offline.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnected());
	}

	@Override
	public void download(final Track t) {
		// The tip shows for every tap, including taps that only open an existing file.
		downloadStartHint();
		// A track downloaded in an earlier session is found through its database path, and one
		// completed in this session through t.file. A track completed this session whose file is
		// gone matches neither this branch nor the next one, so the tap does nothing.
		if (t.isDownloadedBefore() || (t.isCompleted() && t.file != null && t.file.exists())) {
			// Already downloaded: open it in an external player
			DatabaseHelper db = DatabaseHelper.getInstance(this);
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				if (!t.isDownloadedBefore()) {
					intent.setDataAndType(Uri.parse("file://" + t.file.getAbsolutePath()), "audio/mpeg");
				} else {
					String path = db.getPath(t.videoId);
					File file = new File(path);
					// If the stored file is gone, its database row is dropped and the user is
					// asked to download again. Yes clears the flag and restarts the engine chain.
					if (!file.exists()) {
						try {
							if (t.isDownloadedBefore()) {
								db.delete(t.videoId);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						new AlertDialog.Builder(this)
								.setTitle("Error")
								.setMessage(
										"This song is downloaded before, but file is unaccessible (deleted or moved manually). Do you want to download it again?")
								.setCancelable(false).setIcon(android.R.drawable.ic_dialog_info)
								.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										t.isDownloadedBefore = false;
										startDownload(t);
									}
								}).setNegativeButton("No", null).create().show();

						return;
					}

					intent.setDataAndType(Uri.parse("file://" + path), "audio/mpeg");
				}

				this.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (!t.isDownloadedBefore() && !t.isCompleted() && !t.isDownloading()) {
			startDownload(t);
		}
	}

	/**
	 * Every download starts with the Alpha engine. OnError then moves to the next engine.
	 */
	private void startDownload(Track t) {
		new DownloadEngineAlpha(t, this, false, this).execute();
	}

	/**
	 * Ids not in the current result list are ignored. Progress 100 marks the track downloaded with
	 * STATUS_COMPLETED and keeps its file.
	 */
	@Override
	public void OnUpdateDownloadProgress(int id, int progress, File file) {
		Track t = mAdapter.getItemById(id);
		if (t != null) {
			t.downloadProgress = progress;
			if (progress == 100) {
				t.file = file;
				t.downloadStatus = Track.STATUS_COMPLETED;
				t.status = "Downloaded.";

				// The drawer list is updated only if it has been created. The new file is inserted
				// and re-sorted by title through comp.
				if (file != null && downloadedSongsAdapter != null) {
					TrackFile f = new TrackFile(t.title, t.file.getAbsolutePath(), t.videoId);
					f.isNew = true;
					downloadedSongsAdapter.add(f);
					downloadedSongsAdapter.sort(comp);
					downloadedSongsAdapter.notifyDataSetChanged();
				}
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void OnFailed(int id, boolean noSpace) {
		Locale current = getResources().getConfiguration().locale;
		final String loc = current.getCountry().toLowerCase(Locale.ENGLISH);
		// Out of space adds the one-time hint on top of the row status.
		if (noSpace) {
			downloadErrorNoSpaceHint();
		}
		// A final failure, unlike STATUS_FAILED_WILL_AUTO_RETRY from OnFailedWillRetry.
		mAdapter.setDownloadStatus(id, Track.STATUS_FAILED_NO_AUTOMATIC_RETRY);
		mAdapter.setStatus(id, noSpace ? (loc.contains("tr") ? "Yeterli boş alan yok." : "No free space on disk.")
				: "Download failed, try again.");
	}

	@Override
	public void OnFailedWillRetry(int id) {
		mAdapter.setDownloadStatus(id, Track.STATUS_FAILED_WILL_AUTO_RETRY);
		mAdapter.setStatus(id, "Download failed, will try again automatically.");
	}

	@Override
	public void OnStreamFinished(int id) {
		mAdapter.setStreamStatus(id, Track.STATUS_DEFAULT);
		mSeekBar.setVisibility(View.GONE);
		mStop.setVisibility(View.GONE);
		mPlayerTitle.setVisibility(View.GONE);
		mLine.setVisibility(View.GONE);
	}

	@Override
	public void OnStreamStarted(int id, String title, boolean isNetwork) {

		if (mAdapter != null) {
			mAdapter.setStreamStatus(id, Track.STATUS_STREAM_PLAYING);
		}

		// Network streams start with an empty buffer that OnBufferUpdate grows, which limits
		// seeking to what has arrived. Other sources allow the whole bar.
		if (isNetwork) {
			mSeekBar.setSecondaryProgress(0);
		} else {
			mSeekBar.setSecondaryProgress(100);
		}

		mPlayerTitle.setVisibility(View.VISIBLE);
		mPlayerTitle.setText(title);
		mSeekBar.setVisibility(View.VISIBLE);
		mStop.setVisibility(View.VISIBLE);
		mLine.setVisibility(View.VISIBLE);
	}

	@Override
	public void OnDownloadStarted(int id) {
		mAdapter.setStatus(id, "Downloading..");
		mAdapter.setDownloadStatus(id, Track.STATUS_DOWNLOADING);
	}

	/**
	 * String.compareTo is case-sensitive, so "Zebra" sorts before "apple".
	 */
	private final Comparator<TrackFile> comp = new Comparator<TrackFile>() {

		@Override
		public int compare(TrackFile first, TrackFile second) {
			return first.title.compareTo(second.title);
		}
	};

	@Override
	public void onConvertingProgressChanges(Track t, boolean isStreamRequest, int progress) {
		mAdapter.setConvertProgress(t.id, progress);
	}

	@Override
	public void onSelectDirectory(String path) {
		mDialog.dismiss();
		MainActivity.setDefaultDirectory(this, path);
		if (menu != null) {
			View v = menu.getMenu();
			if (v != null) {
				TextView t = (TextView) v.findViewById(R.id.pathInfo);
				if (t != null) {
					t.setText(getDefaultDirectory(getBaseContext()));
				}
			}
		}
		Toast.makeText(this, "Download folder set.", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCancelChooser() {
		mDialog.dismiss();
	}

	@Override
	public void onDelete(String videoId) {
		Track t = mAdapter.getItemByVideoId(videoId);
		if (t != null) {
			t.downloadStatus = Track.STATUS_DEFAULT;
			t.isDownloadedBefore = false;
			t.status = null;
			mAdapter.notifyDataSetChanged();
		}

		if (downloadedSongsAdapter != null) {
			TrackFile f = downloadedSongsAdapter.getItemByVideoId(videoId);
			if (f != null) {
				downloadedSongsAdapter.remove(f);
				downloadedSongsAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void OnBufferUpdate(int id, int progress) {
		mSeekBar.setSecondaryProgress(progress);
	}

	@Override
	public void OnPlayProgressUpdate(int id, int progress) {
		mSeekBar.setProgress(progress);
	}

	@Override
	public void onGetSearchSuggestionsSuccess(String query, String[] result) {
		try {
			// Ignore suggestions for a query that is no longer current
			if (search.getQuery().toString().equals(query)) {
				// The returned suggestions replace the dropdown contents.
				mSearchAdapter.clear();
				for (String s : result) {
					mSearchAdapter.add(s);
				}
				mSearchAdapter.notifyDataSetChanged();
				// Setting the same text again with submit false refreshes the view without running
				// a search.
				search.setQuery(search.getQuery(), false);
			}
		} catch (Exception e) {
			// A failure, such as the search view not yet existing, just empties the dropdown.
			mSearchAdapter.clear();
		}
	}

	@Override
	public void onGetSearchSuggestionsError() {
		Log.e("SUGGESTIONS", "Failed");
	}

	@Override
	public void OnStreamFinished(String videoId) {
		mSeekBar.setVisibility(View.GONE);
		mStop.setVisibility(View.GONE);
		mPlayerTitle.setVisibility(View.GONE);
		mLine.setVisibility(View.GONE);

		if (downloadedSongsAdapter != null) {
			TrackFile f = downloadedSongsAdapter.getItemByVideoId(videoId);
			if (f != null) {
				f.isPlaying = false;
				downloadedSongsAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void OnStreamStarted(String videoId, String title, boolean isNetwork) {
		// Local files are fully available, so the whole bar is marked buffered and seekable.
		mSeekBar.setSecondaryProgress(100);

		mPlayerTitle.setVisibility(View.VISIBLE);
		mPlayerTitle.setText(title);
		mSeekBar.setVisibility(View.VISIBLE);
		mStop.setVisibility(View.VISIBLE);
		mLine.setVisibility(View.VISIBLE);

		if (downloadedSongsAdapter != null) {
			TrackFile f = downloadedSongsAdapter.getItemByVideoId(videoId);
			if (f != null) {
				f.isPlaying = true;
				downloadedSongsAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void OnPlayProgressUpdate(String videoId, int progress) {
		mSeekBar.setProgress(progress);
	}

	@Override
	public void onDownloadedTracksLoaded() {
		try {
			// Swaps the loading text for the empty-list text once stored tracks are loaded.
			// Failures are only logged, for example when the drawer view is not available.
			View v = menu.getMenu();
			v.findViewById(R.id.loadingText).setVisibility(View.GONE);
			v.findViewById(R.id.emptyText).setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMissingDownloadedFile(String videoId, String title) {
		missingDownloadedFileHint(videoId, title);
	}
}
