/*
 * Builds a grouped view of the music library, with one entry per artist, per album and artist
 * pair, or per parent folder. onCreate loads the tracks from MusicProvider. After a save or list
 * change it re-reads them from the database; otherwise it filters the tracks already held. It then
 * picks one of three builders from the layout type, which comes from the launching intent or is
 * kept from earlier. Each builder fills the static tagList with Mp3TagInfo entries carrying a song
 * count and a sample track, then sorts it for SortByTagListAdapter. The options-menu search view
 * filters that adapter through filterSong, the drawer starts the other screens, and onResume
 * relaunches the activity when the saved or changed flags are still set.
 */
package com.mitarix.audiotagger;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.mitarix.audiotagger.model.Mp3Info;
import com.mitarix.audiotagger.model.MusicProvider;
import com.mitarix.audiotagger.util.UtilBasic;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import timber.log.Timber;

public class SortByTagActivity extends BaseActivity {

	/**
	 * Intent extra key for the layout type, carried as a decimal string: onResume writes it with
	 * String.valueOf and onCreate reads it back with Integer.parseInt.
	 */
	public static final String LAYOUT = "LAYOUT";
    public static final String TAGTYPE = "TAGTYPE";

	List<Mp3Info> mp3List;
	Context context;
	SortByTagListAdapter adapter;
	LinearLayout layoutButtons;
    /**
     * Static list shown by the adapter; getAlbumList and getFolderList replace it with a new list,
     * while getArtistList appends to the one created in onCreate.
     */
    static ArrayList<Mp3TagInfo> tagList;
    /**
     * Storage roots found by getFolderList, kept index-parallel to volumeCustomName so a short
     * name and its root can be swapped both ways.
     */
    static List<String> volumePath = new ArrayList<String>();
    static List<String> volumeCustomName = new ArrayList<String>();
    MusicProvider provider;
    RecyclerView rvSortByTagActivity;
    /**
     * Current search text handed to adapter.filterResult; every list builder resets it to empty so
     * a new list starts unfiltered.
     */
    String filterSong ="";
    RecyclerView.LayoutManager mGridLayoutManager;
    static SortByTagActivity instance;
    /**
     * Time in milliseconds of the previous back press; starting at 0 makes the first press only
     * show the hint toast.
     */
    long mBackPressed = 0;
    DrawerLayout drawer;
    public static SortByTagActivity getInstance() {
        return instance;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.activity_sortbytag_list);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		provider = MusicProvider.getInstance();
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout_sort_by_tag_activity);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view_sort_by_tag);
        setSupportActionBar(toolbar);

        String[] mActivityTitles = getResources().getStringArray(
                R.array.nav_item_activity_titles);
        // Index 1 of the drawer titles is the default; the layout branches below choose 1, 2 or 3
        // for artist, album or folder.
        Objects.requireNonNull(getSupportActionBar()).setTitle(mActivityTitles[1]);

		// The application context is used for the toasts and for the relaunch intent in onResume.
		context = getApplicationContext();
        rvSortByTagActivity = (RecyclerView) findViewById(R.id.sortList);
        layoutButtons = (LinearLayout) findViewById(R.id.layoutButtons);
        AdView mAdView = (AdView) findViewById(R.id.adView);

        
    	mp3List = new ArrayList<Mp3Info>();
        tagList = new ArrayList<Mp3TagInfo>();
        // Without the extra, the shared layout type keeps its earlier value; a non-numeric extra
        // makes parseInt throw here, outside the try below.
        if (getIntent().hasExtra(LAYOUT)) {
            sortByTagLayoutType = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra(LAYOUT)));
        }

        try {
        	// After a save or list change, tracks are re-read with the current sorting criteria,
        	// and both flags are cleared so onResume does not relaunch the screen again.
        	if (isTrackSaved || isListTrackChanged) {
        		if (provider!=null)
        			mp3List = provider.queryTracksFromDB(0, sortingCriteria);
				Timber.d("ztagger10: adapter queryTracksFromDB");
        		isTrackSaved = false;
        		isListTrackChanged = false;
        	}else{
				Timber.d("ztagger10: adapter deleteTracksWithCaption");
				// Delete unwanted mp3 files with caption
                if (provider!=null)
                    mp3List = provider.deleteTracksWithCaption(provider.getTracks());
        		// A null result leaves mp3List null, so the builder below fails inside its own try
        		// and the adapter gets an empty list.
        		if (mp3List==null)
        			Toast.makeText(context, "Something went wrong. Please try to refresh list.", Toast.LENGTH_SHORT).show();
        	}
		} catch (Exception e) {
			// The flags are cleared on failure too, so onResume does not keep relaunching the
			// activity.
			isTrackSaved = false;
    		isListTrackChanged = false;
			Toast.makeText(context, "Something went wrong. Please try to refresh list.", Toast.LENGTH_SHORT).show();
		}

        // A layout value matching none of the three branches leaves tagList empty.
        if (sortByTagLayoutType==LAYOUT_ARTIST) {
        	getSupportActionBar().setTitle(mActivityTitles[1]);
    		getArtistList();
		}else if (sortByTagLayoutType==LAYOUT_ALBUM) {
			getSupportActionBar().setTitle(mActivityTitles[2]);
			getSupportActionBar().setTitle(mActivityTitles[2]);
			getAlbumList();
		}else if (sortByTagLayoutType==LAYOUT_FOLDER) {
			getSupportActionBar().setTitle(mActivityTitles[3]);
			getFolderList();
		}

        // Artists and albums use a two-column grid; folders use a vertical list built with
        // reverseLayout and stackFromEnd both true.
        if (sortByTagLayoutType!=LAYOUT_FOLDER) {
            mGridLayoutManager = new GridLayoutManager(this, 2);
            rvSortByTagActivity.setLayoutManager(mGridLayoutManager);
        }else {      
       	  	LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL, true);
       	  	linearLayoutManager.setStackFromEnd(true);
       	  	rvSortByTagActivity.setLayoutManager(linearLayoutManager);
		}
        
        // The adapter is created only after the builder ran, because getAlbumList and
        // getFolderList replace tagList and the adapter must get the final reference.
        adapter = new SortByTagListAdapter(this, tagList, sortByTagLayoutType, isPlayerIconActive);
        rvSortByTagActivity.setAdapter(adapter);


        setUpNavigationView(navigationView);
    }

    /**
     * Every drawer entry closes the drawer, logs an event and hands off to a launcher; About goes
     * through MainActivity.getInstance(), so it relies on that instance existing.
     */
    public void setUpNavigationView(NavigationView navigationView) {
        navigationView.bringToFront();
        drawer.closeDrawers();
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.nav_songs:
                        BaseActivity.logEvent("NavMenuSongsRefreshAll");
                        drawer.closeDrawers();
                        startMainActivity();
                        break;
                    case R.id.nav_artists:
                        BaseActivity.logEvent("NavMenuArtist");
                        drawer.closeDrawers();
                        startSortByTagActivityArtist();
                        break;
                    case R.id.nav_albums:
                        BaseActivity.logEvent("NavMenuAlbum");
                        drawer.closeDrawers();
                        startSortByTagActivityAlbum();
                        break;
                    case R.id.nav_folder:
                        BaseActivity.logEvent("NavMenuFolder");
                        drawer.closeDrawers();
                        startSortByTagActivityFolder();
                        break;
                    case R.id.nav_purchase:
                        BaseActivity.logEvent("NavMenuPURCHASE");
                        drawer.closeDrawers();
                        startPurchaseActivity();
                        break;
                    case R.id.nav_license:
                        BaseActivity.logEvent("NavMenuLicense");
                        drawer.closeDrawers();
                        startLicenseActivity();
                        break;
                    case R.id.nav_rate_us:
                        BaseActivity.logEvent("NavMenuRateUs");
                        drawer.closeDrawers();
                        launchGooglePlay();
                        break;
                    case R.id.nav_about_us:
                        BaseActivity.logEvent("NavMenuAboutUs");
                        drawer.closeDrawers();
                        MainActivity.getInstance().aboutUs();
                        break;
                    case R.id.nav_preference:
                        BaseActivity.logEvent("NavMenuPrefrerence");
                        drawer.closeDrawers();
                        startPreferenceActivity();
                        break;
                    default:
                        break;
                }

                // Runs for every item, matched or not, flipping its checked state; returning true
                // marks the selection handled.
                item.setChecked(!item.isChecked());
                return true;
            }
        });

        // Links the toolbar's drawer icon to the drawer; syncState at the end sets the icon to the
        // drawer's current open or closed state.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.openDrawer,
                R.string.closeDrawer) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

            }
        };

        drawer.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
    }

    @Override
    public void onBackPressed() {
        // Exit needs two presses: the second must come before the previous press time plus
        // TIME_BACK_PRESSED_INTERVAL milliseconds.
        if (mBackPressed + TIME_BACK_PRESSED_INTERVAL > System.currentTimeMillis()) {
            super.onBackPressed();
            // Playback is stopped and the playlist cleared before finishAffinity closes every
            // activity of the task.
            if (mediaService!=null) {
                mediaService.setPlaylist(null);
                mediaService.stopProgressUpdater();
                mediaService.stopPlayback();
                isPlayerRunning = false;
            }
            finishAffinity();
        } else {
            Toast.makeText(getApplicationContext(), R.string.main_menu_back_button, Toast.LENGTH_SHORT).show();
        }
        // Updated on every press, so each press that only shows the toast opens a new window for
        // the second press.
        mBackPressed = System.currentTimeMillis();
    }

    /**
     * Static so other classes can read the shared layout type without holding this activity.
     */
    public static int getLayoutType(){
        return sortByTagLayoutType;
    }




    /**
     * Artist names are lowercased with Locale.ROOT, so spellings that differ only in case merge
     * into one entry.
     */
    private void getArtistList(){
		try {
            filterSong ="";
            isListTrackActivity = true;
			List<String> artists = new ArrayList<String>();
			List<String> trackArtists = new ArrayList<String>();

				// Two copies are filled: artists is deduplicated into the keys, and trackArtists
				// keeps one element per track for counting.
				for(int i = 0; i < mp3List.size(); i++){
					Mp3Info mp3Info = mp3List.get(i);

					artists.add(mp3Info.getArtist().toLowerCase(Locale.ROOT));
					trackArtists.add(mp3Info.getArtist().toLowerCase(Locale.ROOT));
				}
				// A LinkedHashSet drops duplicates while keeping first-seen order.
				Set setWithoutDuplicates = new LinkedHashSet();
				setWithoutDuplicates.addAll(artists);
				artists.clear();
				artists.addAll(setWithoutDuplicates);
				
				for(int i = 0; i <artists.size(); i++){
					// Counts by scanning all tracks for each artist; e.g. artists "Abba", "abba",
					// "Queen" give keys "abba" with 2 (R.string.songs) and "queen" with 1
					// (R.string.song).
					int songCount = Collections.frequency(trackArtists, artists.get(i));
					String songCountText = String.valueOf(songCount)+" ";
					if	(songCount>1) songCountText += getString(R.string.songs);
					else songCountText += getString(R.string.song);
					String songId = "";
                    String path = "";
                    String album = "";

					// The first track whose artist matches, ignoring case, supplies the song id,
					// album and path shown for the entry.
					for(Mp3Info mp3Info : mp3List){
						if	(mp3Info.getArtist().equalsIgnoreCase(artists.get(i))) {
							songId = mp3Info.getSongId();
							album = mp3Info.getAlbum();
							path = mp3Info.getPath();
                            break;
						}
					}
					tagList.add(new Mp3TagInfo(artists.get(i).toUpperCase(Locale.ROOT), songId, songCountText, album,path, 1));
				}

			// The subtitle count is the number of entries, i.e. distinct artists, not tracks.
			int cntSongs = tagList.size();
			Objects.requireNonNull(getSupportActionBar()).setSubtitle(getString(R.string.count_song)+" "+String.valueOf(cntSongs));
			Collections.sort(tagList, new Comparator<Mp3TagInfo>() {
				@Override
				public int compare(Mp3TagInfo obj1, Mp3TagInfo obj2) {
					return obj1.getArtist().compareToIgnoreCase(obj2.getArtist());
				}
			});

			logEvent("SortActivityGetArtist");
		} catch (Exception e) {
			Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
		}
    }

/**
 * Splits spacing evenly across grid columns; with spanCount 2 and spacing 16 and edges on, column
 * 0 gets left 16 and right 8, and column 1 gets left 8 and right 16, so every gap is 16.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // With edges on, only the first row gets top spacing; every row gets bottom
                // spacing.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, with spanCount 2 and spacing 16, column 0 gets left 0 and right
                // 8, and column 1 gets left 8 and right 0.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Without edges, each row after the first gets top spacing and the first row sits
                // flush.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    @Override
    protected void onResume() {
    	super.onResume();
        cntAlbumActivity = 0;
        cntArtistActivity = 0;

        // Player buttons, menu buttons and the banner are set up only once onCreate has built the
        // adapter.
        if (adapter!=null) {
            setPlayerButtonVisibility();
            menuButtons(1);
            showBannerAd();
        }
		Timber.d("ztagger5: showBannerAd");

        // Still-set flags, e.g. after a save made elsewhere, make this relaunch itself with the
        // same layout type; the new onCreate re-queries and clears them. FLAG_ACTIVITY_NEW_TASK is
        // needed because the start comes from the application context.
        if (isTrackSaved || isListTrackChanged){
            Intent refresh = new Intent(context, SortByTagActivity.class);
        	refresh.putExtra(LAYOUT, String.valueOf(sortByTagLayoutType));
            refresh.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(refresh);//Start the same Activity
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.list_sortbytag, menu);
        MenuItem search = menu.findItem(R.id.list_search_sortbytag);
        search.setVisible(true);
        SearchView searchview = (SearchView) search.getActionView();
        // search_close_btn is the clear button inside the appcompat SearchView.
        View closeButton = searchview.findViewById(R.id.search_close_btn);
        /* ===== Setting click event to clear button of search view ===== */
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);

                MenuItem searchMenuItem = menu.findItem(R.id.main_search);
                searchview.setQuery("", false);
            }
        });

        // Both attaching and detaching reset the filter to empty, so opening or closing the search
        // shows the full list.
        searchview.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewDetachedFromWindow(View arg0) {
                filterSong = "";
                adapter.filterResult(filterSong);
                logEvent("SortSearchIconCanceled");
            }


            @Override
            public void onViewAttachedToWindow(View arg0) {
                filterSong = "";
                adapter.filterResult(filterSong);
                logEvent("SortSearchIconPressed");
            }
        });
        searchview.setOnQueryTextListener(new androidx.appcompat.widget.SearchView.OnQueryTextListener() {
             @Override
             public boolean onQueryTextChange(String query) {
                 filterSong = query;
                 adapter.filterResult(filterSong);
                 adapter.notifyDataSetChanged();

                 if (filterSong.isEmpty()) {
                     InputMethodManager inputManager = (InputMethodManager)
                             getSystemService(Context.INPUT_METHOD_SERVICE);
                     inputManager.hideSoftInputFromWindow(rvSortByTagActivity.getWindowToken(), 0);
                 }

                 return true;
             }

            @Override
            public boolean onQueryTextSubmit(String query) {
                logEvent("SortSearchIconTextSubmit");
                filterSong = query;
                adapter.filterResult(filterSong);

                // To hide a keyboard
                if (rvSortByTagActivity != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(rvSortByTagActivity.getWindowToken(), 0);
                }
                return true;
            }
        });

        /* ===== Setting click event to close button of search view ===== */
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
                searchview.setQuery("", false);
            }
        });
        return true;
    }
    
    /**
     * Keys combine album and artist as "album|artist" in lowercase, so one album title by two
     * artists yields two entries.
     */
    private void getAlbumList(){
		try {
			filterSong = "";
			isListTrackActivity = true;
			tagList = new ArrayList<Mp3TagInfo>();

			List<String> albumKeys = new ArrayList<String>();
			List<String> trackAlbumKeys = new ArrayList<String>();

			for(int i =0; i<mp3List.size(); ++i){ 
				Mp3Info mp3Info = mp3List.get(i);
				albumKeys.add(mp3Info.getAlbum().toLowerCase(Locale.ROOT)+ "|"+mp3Info.getArtist().toLowerCase(Locale.ROOT));
				trackAlbumKeys.add(mp3Info.getAlbum().toLowerCase(Locale.ROOT)+ "|"+mp3Info.getArtist().toLowerCase(Locale.ROOT));
			}
			Set setWithoutDuplicates = new LinkedHashSet();
			setWithoutDuplicates.addAll(albumKeys);
			albumKeys.clear();
			albumKeys.addAll(setWithoutDuplicates);

			String albumNameArtist = "";
			// E.g. tracks ("Hits","Abba"), ("hits","ABBA") and ("Hits","Queen") give key
			// "hits|abba" with count 2 and "hits|queen" with count 1.
			for(int i = 0; i <albumKeys.size(); i++){
				int songCount = Collections.frequency(trackAlbumKeys, albumKeys.get(i));
				String songCountText = String.valueOf(songCount)+" ";
				if	(songCount>1) songCountText += getString(R.string.songs);
				else songCountText += getString(R.string.song);

				String artist = "";
				String songId = "";
				String file = "";
				
				for(Mp3Info mp3Info : mp3List){
					// The key is rebuilt from the track's original-case fields and compared
					// ignoring case; on a match it is cut at the first "|" so only the album name
					// remains.
					String mAlbum =  mp3Info.getAlbum()+ "|"+mp3Info.getArtist();
					if	(mAlbum.equalsIgnoreCase(albumKeys.get(i))) {
						artist = mp3Info.getArtist();
						songId = mp3Info.getSongId();
						file = mp3Info.getPath();
						albumKeys.set(i, albumKeys.get(i).substring( 0, albumKeys.get(i).indexOf("|")));	
						break;
					}
				}
				// Stores the uppercased album name; this five-argument constructor differs from
				// the one used for artists.
				albumNameArtist = albumKeys.get(i).toUpperCase(Locale.ROOT);
				tagList.add(new Mp3TagInfo(albumNameArtist, artist, songId, songCountText,file));
			}
			int cntSongs = tagList.size();
			getSupportActionBar().setSubtitle(getString(R.string.count_song)+" "+String.valueOf(cntSongs));
			Collections.sort(tagList, new Comparator<Mp3TagInfo>() {
				@Override
				public int compare(Mp3TagInfo obj1, Mp3TagInfo obj2) {
					return obj1.getAlbum().compareToIgnoreCase(obj2.getAlbum());
				}
			});

			logEvent("SortActivityGetAlbum");
		} catch (Exception e) {
			Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
		}
    }
    
    /**
     * Groups tracks by parent folder and shows volume roots by short names such as "/sdcard0"
     * while summing each folder's file sizes.
     */
    private void getFolderList(){
		try {
			isListTrackActivity = true;
			tagList = new ArrayList<Mp3TagInfo>();

			List<String> folders = new ArrayList<String>();
			List<String> folderPaths = new ArrayList<String>();
			List<String> trackFolders = new ArrayList<String>();

			// Both volume lists are rebuilt on each call, which keeps their indexes aligned.
			volumePath = new ArrayList<String>();

			volumeCustomName = new ArrayList<String>();
			String track = "";
			// getExternalFilesDirs() may return null entries for unavailable volumes
			File[] files = ContextCompat.getExternalFilesDirs(this, null);

			// Tracks with an empty path are removed in place; the i-- re-checks the element that
			// moved into the freed slot, e.g. paths "", "", "/a/x.mp3" lose both empty ones.
			for (int i=0;i<mp3List.size();i++){
				if (mp3List.get(i).getPath().isEmpty()) {
					mp3List.remove(i);
					i--;
				}
			}

			if (files!=null) {
				if (files.length > 0 && files[0] != null) {
					for (int i=0;i<files.length;i++)	{
						volumePath.add(String.valueOf(files[i]));
						// A path like "/storage/emulated/0/Android/data/<app>/files" is cut before
						// "/Android" to root "/storage/emulated/0", named "/sdcard0".
						int positionStart = volumePath.get(i).lastIndexOf("/Android");
						// a volume without a short name keeps its path as name, so both lists stay parallel
						volumeCustomName.add(positionStart > 0 ? "/sdcard"+i : volumePath.get(i));
						if (positionStart>0) {
							volumePath.set(i, volumePath.get(i).substring( 0, positionStart));
						}
					}
				}

				for(Mp3Info mp3Info : mp3List){
					track = mp3Info.getPath(); // a track on no known volume keeps its own path
					for(int i=0;i<volumePath.size();i++){
						// The first root found in the path is swapped for its short name, e.g.
						// "/storage/emulated/0/Music/a.mp3" becomes "/sdcard0/Music/a.mp3" with
						// folder "/sdcard0/Music".
						if (mp3Info.getPath().contains(volumePath.get(i))) {
							track = mp3Info.getPath().replace(volumePath.get(i), volumeCustomName.get(i));
							break;
						}
					}
					folders.add(getFolder(track));
					trackFolders.add(getFolder(track));
				}
			}


			// Without a list of volumes the loop above did not run: folders are built from the raw track paths instead.
			if (files == null){
				for(Mp3Info mp3Info : mp3List){
					folders.add(getFolder(mp3Info.getPath()));
					trackFolders.add(getFolder(mp3Info.getPath()));
				}
			}

			// folders keeps the display names; folderPaths starts as a copy and is mapped back to
			// real roots below.
			Set setWithoutDuplicates = new LinkedHashSet();
			setWithoutDuplicates.addAll(folders);
			folders.clear();
			folderPaths.clear();
			folders.addAll(setWithoutDuplicates);
			folderPaths.addAll(setWithoutDuplicates);

			for(int i = 0; i <folders.size(); i++){
				int songCount = Collections.frequency(trackFolders, folders.get(i));
				String songCountText = String.valueOf(songCount)+" ";
				if	(songCount>1) songCountText += getString(R.string.songs);
				else songCountText += getString(R.string.song);

				// Each short name is swapped back to its root, e.g. "/sdcard0/Music" becomes
				// "/storage/emulated/0/Music", so it can be matched against track paths.
				for (int j = 0; j < folderPaths.size(); j++) {
					for (int k = 0; k < volumePath.size(); k++) {
						if (folderPaths.get(j).contains(volumeCustomName.get(k))) {
							folderPaths.set(j, folderPaths.get(j).replace(volumeCustomName.get(k), volumePath.get(k)));
						}
					}
				}
				String file = "";
				long folderSize = 0;

				for(int j = 0; j <mp3List.size(); j++){
					Mp3Info mp3Info = mp3List.get(j);
					file = mp3Info.getPath();
					// Matching uses contains, so tracks in subfolders, e.g. "/x/Music/Live/a.mp3"
					// for "/x/Music", add to the size; a non-numeric size throws into the catch
					// below.
					if	(file.contains(folderPaths.get(i))){
						if (mp3Info.getFileSize()!=null && !mp3Info.getFileSize().isEmpty())
							folderSize += Long.valueOf(mp3Info.getFileSize());
					}
				}
				tagList.add(new Mp3TagInfo(folders.get(i), songCountText, UtilBasic.readableFileSize(folderSize), "", file, 2));
			}

			int cntSongs = tagList.size();
			getSupportActionBar().setSubtitle(getString(R.string.count_song)+" "+String.valueOf(cntSongs));
			Collections.sort(tagList, new Comparator<Mp3TagInfo>() {
				@Override
				public int compare(Mp3TagInfo obj1, Mp3TagInfo obj2) {
					return obj1.getPath().compareToIgnoreCase(obj2.getPath());
				}
			});
			logEvent("SortActivityGetFolder");
		} catch (Exception e) {
			Timber.d("ztagger5 - EXCEPTION %s ", e.getLocalizedMessage());
		}
    }

    /**
     * Beyond returning File.getParent, each call resets the filter, sets the layout type to folder
     * and saves it under "pref_sortByLayout"; it runs twice per track.
     */
    private String getFolder(String track){
		filterSong = "";
		sortByTagLayoutType = LAYOUT_FOLDER;
		mSharedPreferences.edit().putInt("pref_sortByLayout", sortByTagLayoutType).apply();
		isListTrackActivity = true;
		return new File(track).getParent();
    }

    /**
     * Converts dp to pixels with the display density, rounded; at density 2.0, 8 dp gives 16 px.
     */
    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}
