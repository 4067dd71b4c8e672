/*
 * Shows one hero's sounds, or the saved favorites, in a two-column grid with a live search filter,
 * and plays the sound a cell asks for. fetchAudioUrlFromFirebase resolves a storage URL and
 * playLocalAudio takes a file path. Both release the shared mMediaplayer, build a new one and
 * prepare it asynchronously. onPrepared then starts it and shows a STOP snackbar, and onCompletion
 * resets the cell and may show an interstitial ad. onCreate must set mHero before the styling
 * steps, which parse its color strings, and must build the grid before showAds and
 * checkInternetStatus, which use recyclerView.
 */
package com.melnetia.owsoundboard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SoundsActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    //Variables related to the UI
    MaterialSearchView searchView;
    Toolbar mToolbar;
    private CollapsingToolbarLayout collapsingToolbarLayout = null;
    private AppBarLayout appBarLayout;
    private Snackbar mStopSoundSnack;

    //Variables related to the media
    private Hero mHero;
    /**
     * The one player for this screen. It is released and replaced on every play, and released
     * again in onDestroy.
     */
    private MediaPlayer mMediaplayer;
    RecyclerView recyclerView;
    AudioAdapter adapter;
    /**
     * The list the adapter shows. filter rewrites it in place from mAudiosListBackup, so it is
     * never replaced by a new list object.
     */
    private List<String> mAudiosList;
    /**
     * The full, unfiltered sound list. It is filled once when the grid is built and only read
     * afterwards.
     */
    private List<String> mAudiosListBackup;
    /**
     * The cell whose download or play animation is running. It is null when nothing plays, after a
     * completion or after STOP.
     */
    AudioAdapter.ItemViewHolder mViewHolder;
    private String soundsLanguage;

    // Variables related to Ads
    SharedPreferences getPrefs;
    private AdView mAdView;
    private InterstitialAd mInterstitialAd;
    /**
     * Percent thresholds from remote config. showInterstitial picks one by the adsLevel preference
     * and compares it to a roll from 1 to 100.
     */
    private int ADS_LOW, ADS_MEDIUM, ADS_HIGH;
    private Boolean SHOW_BANNER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sounds);

        getPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        soundsLanguage = getPrefs.getString("soundsLanguage", "en-US");

        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        // The hero comes from the launching intent. Every later step reads mHero, including the
        // "Favorites" check that picks which grid to build.
        if (getIntent().getExtras().getSerializable("HERO") != null) {
            mHero = (Hero) getIntent().getExtras().getSerializable("HERO");
        }

        appBarLayout = findViewById(R.id.collapsing_appBarLayout);

        collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(mHero.getName());

        // Ad chances and banner visibility come from remote config
        ADS_LOW = (int) FirebaseUtils
                .getRemoteConfig(getApplicationContext())
                .getLong("ads_low");
        ADS_MEDIUM = (int) FirebaseUtils
                .getRemoteConfig(getApplicationContext())
                .getLong("ads_medium");
        ADS_HIGH = (int) FirebaseUtils
                .getRemoteConfig(getApplicationContext())
                .getLong("ads_high");
        SHOW_BANNER = FirebaseUtils
                .getRemoteConfig(getApplicationContext())
                .getBoolean("show_banner");

        // toolbarAppereance must run before setSearchView, because it inflates the menu that holds
        // the search item.
        toolbarAppereance();

        setSearchView();

        dynamicToolbarColor();

        toolbarTextAppereance();

        // The "Favorites" hero lists downloaded files from disk; any other hero lists its own
        // audio names.
        if (mHero.getName().equals("Favorites")) {
            setFavoritesRecyclerView();
        } else {
            setRecyclerView();
        }

        notificationBarColor();

        heroImage();

        typeImage();

        showAds();

        loadInterstitial();

        checkInternetStatus();

        // Each play below releases this player and replaces it with a fresh instance.
        mMediaplayer = new MediaPlayer();
        mMediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }


    /**
     * The object path is "<soundsLanguage>/<hero>/" followed by AudioUtils.handleHeroError(hero),
     * " - ", the audio name and the AudioUtils.handleFormatError suffix. For example, en-US with
     * hero X and audio Y gives "en-US/X/…" plus the adjusted name. The download animation runs
     * until onPrepared swaps it for the play animation.
     */
    public void fetchAudioUrlFromFirebase(final AudioAdapter.ItemViewHolder viewHolder, final String hero, final String audio) {
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReferenceFromUrl(
                "gs://sounds-bucket.example/"
                        + soundsLanguage
                        + "/" + hero
                        + "/" + AudioUtils.handleHeroError(hero)
                        + " - " + audio
                        + AudioUtils.handleFormatError(getApplicationContext(), hero));

        // Check the view existence from the holder to stop the previous task
        if (mViewHolder != null) {
            mViewHolder.stopDownloadAnimation();
            mViewHolder.stopPlayAnimation();
        }

        // Reasign the view
        mViewHolder = viewHolder;

        mViewHolder.startDownloadAnimation();

        storageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {

            @Override
            public void onSuccess(Uri uri) {
                try {
                    String url = uri.toString();
                    // The previous player stops and frees its resources before the new one starts.
                    mMediaplayer.release();
                    mMediaplayer = new MediaPlayer();
                    mMediaplayer.setDataSource(url);
                    mMediaplayer.setOnPreparedListener(SoundsActivity.this);
                    mMediaplayer.setOnCompletionListener(SoundsActivity.this);
                    mMediaplayer.prepareAsync();

                } catch (IOException e) {
                    e.printStackTrace();
                    // This uses the cell passed in, which is the same one just stored in
                    // mViewHolder.
                    viewHolder.stopDownloadAnimation();
                    Toast.makeText(SoundsActivity.this,
                            getString(R.string.audio_server_error), Toast.LENGTH_SHORT).show();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                viewHolder.stopDownloadAnimation();
                // The report names the hero and audio so that a missing storage object can be
                // traced.
                FirebaseCrash.report(new Exception("Audio error: " + hero + " - " + audio));
                Toast.makeText(SoundsActivity.this,
                        getString(R.string.audio_server_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Plays a file already on disk, so the cell skips the download animation and starts the play
     * animation at once.
     */
    public void playLocalAudio(File audio, AudioAdapter.ItemViewHolder viewHolder) {

        if (mViewHolder != null) {
            mViewHolder.stopDownloadAnimation();
            mViewHolder.stopPlayAnimation();
        }

        mViewHolder = viewHolder;

        mViewHolder.startPlayAnimation();

        mMediaplayer.release();
        mMediaplayer = new MediaPlayer();

        try {
            mMediaplayer.setDataSource(audio.getPath());
        } catch (IOException e) {
            // A file that cannot be opened is not prepared; the cell stops and the error shows.
            e.printStackTrace();
            mViewHolder.stopPlayAnimation();
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            return;
        }

        mMediaplayer.setOnPreparedListener(this);
        mMediaplayer.setOnCompletionListener(this);
        mMediaplayer.prepareAsync();

    }

    /**
     * Copies the hero's audio names into both lists. The adapter shares mAudiosList, so filtering
     * changes what the grid shows.
     */
    private void setRecyclerView() {
        mAudiosList = new ArrayList<String>();
        mAudiosListBackup = new ArrayList<String>();

        for (int i = 0; i < mHero.getAudios().length; i++) {
            mAudiosList.add(mHero.getAudios()[i]);
            mAudiosListBackup.add(mHero.getAudios()[i]);
        }

        recyclerView = findViewById(R.id.recycler_view_sounds);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        adapter = new AudioAdapter(this, this, mAudiosList, mHero);
        recyclerView.setAdapter(adapter);
    }

    private void toolbarAppereance() {
        mToolbar = findViewById(R.id.toolbarSounds);
        mToolbar.inflateMenu(R.menu.menu_sounds); //Inflate the search button
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back); //Back arrow
        // The back arrow takes the hero's text color; the search icon on the next lines gets the
        // same tint.
        mToolbar.getNavigationIcon().setColorFilter(Color.parseColor(mHero.getText()), PorterDuff.Mode.SRC_ATOP);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mToolbar.getMenu().findItem(R.id.action_search).getIcon().setColorFilter(Color.parseColor(mHero.getText()), PorterDuff.Mode.SRC_ATOP);
    }

    private void setSearchView() {
        searchView = findViewById(R.id.search_view);
        searchView.setHint(getString(R.string.search_hint));
        searchView.setHintTextColor(Color.GRAY);
        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // filter mutates mAudiosList; a new adapter over that list is then set so that the
                // grid redraws.
                filter(newText);
                adapter = new AudioAdapter(SoundsActivity.this, SoundsActivity.this, mAudiosList, mHero);
                recyclerView.setAdapter(adapter);
                return false;
            }
        });

        searchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                // While searching, the title is hidden and the app bar collapsed; closing the
                // search restores both.
                collapsingToolbarLayout.setTitleEnabled(false);
                appBarLayout.setExpanded(false);

            }

            @Override
            public void onSearchViewClosed() {
                collapsingToolbarLayout.setTitleEnabled(true);
                appBarLayout.setExpanded(true);

            }
        });

        MenuItem item = mToolbar.getMenu().findItem(R.id.action_search);
        // Links the search view to the toolbar's search item, so tapping the icon opens it.
        searchView.setMenuItem(item);
    }

    private void dynamicToolbarColor() {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.overwatch_logo);

        // The palette is built asynchronously from the logo. If the logo has no muted swatch,
        // getMutedColor falls back to the hero background color.
        Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {
                collapsingToolbarLayout.setBackgroundColor(Color.parseColor(mHero.getBackground()));
                collapsingToolbarLayout.setContentScrimColor(palette.getMutedColor(Color.parseColor(mHero.getBackground())));
                collapsingToolbarLayout.setStatusBarScrimColor(palette.getMutedColor(Color.parseColor(mHero.getBackground())));
            }
        });
    }

    private void toolbarTextAppereance() {
        collapsingToolbarLayout.setCollapsedTitleTextAppearance(R.style.collapsedappbar);
        collapsingToolbarLayout.setCollapsedTitleTextColor(Color.parseColor(mHero.getText()));

        collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.expandedappbar);
        collapsingToolbarLayout.setExpandedTitleColor(Color.parseColor(mHero.getText()));

    }

    private void notificationBarColor() {
        // Status bar coloring exists from Lollipop on. The window must draw system bar backgrounds
        // and drop the translucent status flag for setStatusBarColor to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.parseColor(mHero.getText()));
        }
    }

    private void heroImage() {
        ImageView heroIcon = findViewById(R.id.hero_icon);
        heroIcon.setImageResource(mHero.getVector());
    }

    private void typeImage() {
        ImageView typeIcon = findViewById(R.id.hero_type_icon);
        // Heroes of type "Game" keep whatever the layout puts in the type icon; all other types
        // get their icon tinted with the text color.
        if (!mHero.getType().equals("Game")) {
            typeIcon.setImageResource(mHero.getTypeResource());
            DrawableCompat.setTint(typeIcon.getDrawable(), Color.parseColor(mHero.getText()));
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search first. Otherwise it returns to MainActivity, clearing
        // activities above it, and finishes this screen.
        if (searchView.isSearchOpen()) {
            searchView.closeSearch();
        } else {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen stops its sound and frees the player.
        mMediaplayer.release();
        super.onDestroy();
    }

    /**
     * Case-insensitive substring match over the backup list, skipping null entries. For example,
     * with "Hello" and "Ha ha" and the text "HA", the text becomes "ha", only "ha ha" contains it,
     * and the result is ["Ha ha"]. Empty text restores the full list.
     */
    public void filter(String text) {
        if (text.isEmpty()) {
            mAudiosList.clear();
            mAudiosList.addAll(mAudiosListBackup);
        } else {
            ArrayList<String> result = new ArrayList<>();
            text = text.toLowerCase();
            for (String item : mAudiosListBackup) {
                // Compares the new input against the list to filter.
                if (item != null && item.toLowerCase().contains(text)) {
                    result.add(item);
                }
            }
            mAudiosList.clear();
            mAudiosList.addAll(result);
        }
    }

    /**
     * Called for the player that has just finished asynchronous preparation, which starts playback
     * and turns the cell's download animation into the play animation.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();

        showStopSoundSnack();

        if (mViewHolder != null) {
            mViewHolder.stopDownloadAnimation();
            mViewHolder.startPlayAnimation();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mViewHolder != null) {
            mViewHolder.stopDownloadAnimation();
            mViewHolder.stopPlayAnimation();
            mViewHolder = null;
        }

        // The ad roll happens after each sound ends, before the finished player is released.
        showInterstitial();

        mediaPlayer.release();

        // mStopSoundSnack is assigned in onPrepared. A player that fails before it is prepared
        // completes too, so the snackbar may not exist yet.
        if (mStopSoundSnack != null && mStopSoundSnack.isShown()) {
            mStopSoundSnack.dismiss();
        }
    }

    /**
     * The banner loads only when the adsLevel preference is not "None" and remote config allows
     * it. The extra bottom padding of 192 pixels keeps the last grid row above the banner.
     * Otherwise the banner view is removed from layout.
     */
    void showAds() {
        String adsLevel = getPrefs.getString("adsLevel", "Low");

        mAdView = findViewById(R.id.ad_view_sounds_activity);

        if (!adsLevel.equals("None") && SHOW_BANNER) {
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .build();

            mAdView.loadAd(adRequest);

            recyclerView.setPadding(64, 16, 64, 192);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * The onAdClosed listener calls this method again, so a fresh interstitial is loading after
     * each one is shown.
     */
    void loadInterstitial() {
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        mInterstitialAd = new InterstitialAd(this);

        mInterstitialAd.setAdUnitId(getString(R.string.interstitial));

        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitial();
            }
        });
    }

    void showInterstitial() {
        String adsLevel = getPrefs.getString("adsLevel", "Low");
        // An adsLevel outside the four cases keeps chance at 0.
        int chance = 0;

        switch (adsLevel) {
            case "None":
                chance = 0;
                break;
            case "Low":
                chance = ADS_LOW;
                break;
            case "Medium":
                chance = ADS_MEDIUM;
                break;
            case "High":
                chance = ADS_HIGH;
                break;
        }

        // value runs from 1 to 100 and must be strictly below chance. With chance 10, values 1 to
        // 9 pass, so about 9 plays in 100 can show an ad.
        int value = new Random().nextInt(100) + 1;

        if (value < chance && mInterstitialAd != null) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        }
    }

    private void setFavoritesRecyclerView() {
        mAudiosList = new ArrayList<String>();
        mAudiosListBackup = new ArrayList<String>();

        File dir = new File(Utils.AUDIO_path);

        for (int i = 0; i < dir.list().length; i++) {

            //Donde se excluyen los audios de la carpeta Shared
            if (!dir.list()[i].equals("Shared")) {
                File hero = new File(Utils.AUDIO_path + "/" + dir.list()[i]);
                for (int j = 0; j < hero.list().length; j++) {
                    String aTemp = dir.list()[i] + ";" + hero.list()[j];
                    mAudiosList.add(aTemp);
                    mAudiosListBackup.add(aTemp);
                }
            }
        }

        recyclerView = findViewById(R.id.recycler_view_sounds);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        adapter = new AudioAdapter(this, this, mAudiosList, mHero);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Only the not-connected status shows the warning, anchored to the grid.
     */
    void checkInternetStatus() {
        int status = NetworkUtils.getConnectivityStatus(getApplicationContext());
        if (status == NetworkUtils.TYPE_NOT_CONNECTED) {
            Snackbar snackbar = Snackbar.make(recyclerView, "No internet connection detected. Sounds won't work.", Snackbar.LENGTH_LONG)
                    .setAction("FAQ", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
            snackbar.show();
        }
    }

    void showStopSoundSnack() {
        // The snackbar stays until STOP is pressed or onCompletion dismisses it. STOP stops and
        // releases the current player, mMediaplayer.
        mStopSoundSnack = Snackbar.make(recyclerView, "Playing", Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(Color.parseColor(mHero.getBackground()))
                .setAction("STOP", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (mViewHolder != null) {
                            mViewHolder.stopPlayAnimation();
                            mViewHolder = null;
                        }

                        mMediaplayer.stop();
                        mMediaplayer.release();
                    }
                });
        // The snackbar's colors are the reverse of the hero's: its background uses the text color,
        // and its action uses the background color.
        mStopSoundSnack.getView().setBackgroundColor(Color.parseColor(mHero.getText()));
        mStopSoundSnack.show();
    }

}
