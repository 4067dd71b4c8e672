/*
 * Hosts the main screen: a three-column grid of hero cards, a navigation drawer and a banner ad.
 * onCreate applies the saved language and makes the storage folders. If storage permission is
 * already held, it loads the heroes at once. Otherwise the dialog's Cancel button, or a permission
 * result that is granted or no longer asked, loads them and rebuilds the grid. loadHeroes fills
 * one full list and four role lists, which rolesFilter, called from RolesCustomDialog, swaps into
 * the grid. A Remote Config fetch then decides whether the logos and a server message show, and a
 * stored level plus a config flag decide whether the banner loads.
 */
package com.melnetia.owsoundboard;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ShareCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    HeroesAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Holds every loaded hero; the four lists below hold the same Hero objects split by type.
     * Adapters keep references to these exact list objects, which is why loadHeroes refills them
     * in place.
     */
    private List<Hero> mHeroesList;
    private List<Hero> mOffenseList;
    private List<Hero> mDefenseList;
    private List<Hero> mTankList;
    private List<Hero> mSupportList;
    ImageView mOverwatchToolbarLogo;
    ImageView mOverwatchNavigationLogo;
    ImageView mToolbarIcon;

    /**
     * Read once in onCreate and used only by showAds.
     */
    private Boolean SHOW_BANNER;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Default shared preferences, read for language, proVersion, firstStart, the intro message
     * flag and adsLevel, including from the thread started by showIntro.
     */
    SharedPreferences getPrefs;

    private AdView mAdView;

    String[] PERMISSIONS_STORAGE = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Ties the storage request to its answer in onRequestPermissionsResult.
     */
    private final int PERMISSION_STORAGE_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme runs before super.onCreate and setContentView so the no-action-bar theme
        // applies before any view is built. This lets setSupportActionBar use the layout's
        // toolbar.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        // The app language stored by Settings, applied before the views are inflated.
        Utils.setLocale(this, PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("appLanguage", "en"));
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The two folders are made in this order. mkdir creates only the last folder of a path and
        // returns false rather than throwing when it cannot.
        File APP_path = new File(Utils.APP_path);
        if (!APP_path.exists()) {
            APP_path.mkdir();
        }

        File AUDIO_path = new File(Utils.AUDIO_path);
        if (!AUDIO_path.exists()) {
            AUDIO_path.mkdir();
        }

        // loadHeroes null-checks these lists only for clear() and adds to them unconditionally, so
        // they must exist before any path that calls it.
        mHeroesList = new ArrayList<>();
        mOffenseList = new ArrayList<>();
        mDefenseList = new ArrayList<>();
        mTankList = new ArrayList<>();
        mSupportList = new ArrayList<>();

        // Initialize shared prefs
        getPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState makes the toolbar's drawer indicator match the drawer's current open or closed
        // state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View headerView = navigationView.getHeaderView(0);

        // Checks if Pro Version has been purchased
        if (getPrefs.getBoolean("proVersion", false)) {
            navigationView.getMenu().findItem(R.id.nav_upgrade_pro).setVisible(false);
        }

        // The intro check runs on its own thread, so onCreate carries on without waiting for it.
        showIntro();

        mOverwatchToolbarLogo = findViewById(R.id.overwatch_logo);
        mOverwatchNavigationLogo = headerView.findViewById(R.id.nav_overwatch_logo);
        mToolbarIcon = findViewById(R.id.overwatch_icon);
        // The toolbar icon opens RolesCustomDialog, whose rows call rolesFilter on this activity.
        mToolbarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RolesCustomDialog cdd = new RolesCustomDialog(MainActivity.this);
                cdd.show();
            }
        });

        // The dialog cannot be dismissed, so the user must choose. Ok hands off to the system
        // request, whose answer arrives in onRequestPermissionsResult. Cancel loads the heroes
        // without the permission. show() returns at once, so onCreate continues below before
        // either button is pressed.
        if (!Utils.hasPermissions(this, PERMISSIONS_STORAGE)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCancelable(false);
            dialog.setTitle("Permission request");
            dialog.setMessage("We need your permission for saving sounds files and have them offline.");
            dialog.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ActivityCompat.requestPermissions(
                            MainActivity.this,
                            PERMISSIONS_STORAGE,
                            PERMISSION_STORAGE_CODE
                    );
                }
            }).setNegativeButton("Cancel ",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        loadHeroes();

                        recyclerView = findViewById(R.id.recycler_view);
                        recyclerView.setHasFixedSize(true);
                        // use a grid layout manager
                        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(MainActivity.this, 3);
                        recyclerView.setLayoutManager(layoutManager);

                        adapter = new HeroesAdapter(getApplicationContext(), mHeroesList);
                        recyclerView.setAdapter(adapter);

                        deliverIntroMessage();
                    } catch (Exception e) {
                        // Any exception while loading or building the grid in the Cancel path
                        // closes the activity.
                        finish();
                    }
                }
            });
            AlertDialog alert = dialog.create();
            alert.show();
        } else {
            // Permission already held: heroes load now, and the grid set up just below shows them.
            loadHeroes();
            deliverIntroMessage();
        }

        // This runs on every path. While the permission dialog is pending, mHeroesList is still
        // empty, so the grid starts blank until a button or the permission result installs a new
        // adapter. recyclerView must also be set before checkInternetStatus, which anchors its
        // Snackbar to it.
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // use a grid layout manager
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new HeroesAdapter(getApplicationContext(), mHeroesList);
        recyclerView.setAdapter(adapter);

        // Check if there is internet connection
        checkInternetStatus();

        // Firebase default properties - get
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();

        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        // The XML defaults give getBoolean and getString values before any fetch has ever
        // succeeded.
        mFirebaseRemoteConfig.setDefaults(R.xml.firebase_config);

        // Cache expiration in seconds: with 3600, fetched values younger than one hour are reused
        // instead of asking the server again. Zero forces a fresh request in developer mode.
        long cacheExpiration = 3600;
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        // These listeners run later on the main thread. Success activates the new values first;
        // failure leaves the already active values or the XML defaults in place. Both outcomes
        // then apply the same logo and message logic.
        FirebaseUtils.getRemoteConfig(getApplicationContext()).fetch(cacheExpiration)
            .addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // Fetch successful. Parameter values applied!
                    mFirebaseRemoteConfig.activateFetched();

                    displayGameAssets();
                    deliverFirebaseMessage();
                }
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    displayGameAssets();
                    deliverFirebaseMessage();
                }
            });

        // This is read while onCreate is still running, before either fetch listener can run. So
        // it reflects the defaults or values activated earlier, not this fetch.
        SHOW_BANNER = FirebaseUtils.getRemoteConfig(getApplicationContext()).getBoolean("show_banner");

        // Shows the ads if available, depending on prefs option and remote Firebase variable
        showAds();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Settings and FAQ are started with FLAG_ACTIVITY_CLEAR_TOP, which brings an existing
        // instance of that screen forward instead of stacking a new one. This activity then
        // finishes.
        if (id == R.id.nav_manage) {
            Intent i = new Intent(MainActivity.this, SettingsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else if (id == R.id.nav_share) {
            String mimeType = "text/plain";
            String title = "Share";

            String url = "share.example/soundboard";

            ShareCompat.IntentBuilder.from(this)
                    .setText(url)
                    .setType(mimeType)
                    .setChooserTitle(title)
                    .startChooser();
        } else if (id == R.id.nav_send) {
            // ACTION_SENDTO with a mailto Uri limits the chooser to apps that handle email
            // addresses.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "developer@mail.example", null));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Contact");
            startActivity(Intent.createChooser(intent, ""));
        } else if (id == R.id.nav_rate) {
            /* get rating of the app, throws to play store */
            try {
                // The market scheme needs a store app installed; when none handles it,
                // ActivityNotFoundException sends the user to the store's web page instead.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.example.owsoundboard"));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.owsoundboard")));
            }
        } else if (id == R.id.nav_faq) {
            Intent i = new Intent(MainActivity.this, FAQActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        } else if (id == R.id.nav_upgrade_pro) {
            Intent i = new Intent(MainActivity.this, BillingActivity.class);
            startActivity(i);
            finish();
        }

        // The drawer closes for every item, and returning true shows the tapped item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case PERMISSION_STORAGE_CODE:
                // grantResults can be empty if the request was interrupted; that case counts as a
                // denial. A denial shows a toast and asks again straight away, unless the system no
                // longer asks ("don't ask again"); then heroes load without it, as on Cancel.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                        || !ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSIONS_STORAGE[0]))) {
                    // This rebuilds the grid with a new adapter over the refilled list, replacing
                    // the one set during onCreate.
                    loadHeroes();

                    recyclerView = findViewById(R.id.recycler_view);
                    recyclerView.setHasFixedSize(true);
                    // use a grid layout manager
                    RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 3);
                    recyclerView.setLayoutManager(layoutManager);

                    adapter = new HeroesAdapter(getApplicationContext(), mHeroesList);
                    recyclerView.setAdapter(adapter);

                    deliverIntroMessage();
                } else {
                    Toast.makeText(this,"Permission denied - we need this permission",Toast.LENGTH_SHORT).show();
                    // Asking again at once means each further plain denial comes back here. The
                    // loop ends only on a grant, or when the rationale check turns false and the
                    // heroes load.
                    ActivityCompat.requestPermissions(
                            this,
                            PERMISSIONS_STORAGE,
                            PERMISSION_STORAGE_CODE
                    );
                }
                break;
        }
    }

    /**
     * Shows introduction activity
     */
    void showIntro() {
        // The check runs off the main thread. firstStart is written false right after
        // IntroActivity is started, so an intro left early still counts as shown.
        Thread t = new Thread(new Runnable() {
            public void run() {
                boolean isFirstStart = getPrefs.getBoolean("firstStart", true);
                if (isFirstStart) {
                    Intent i = new Intent(MainActivity.this, IntroActivity.class);
                    startActivity(i);

                    //  Make a new preferences editor
                    SharedPreferences.Editor e = getPrefs.edit();

                    //  Edit preference to make it false because we don't want to show the welcome screen again
                    e.putBoolean("firstStart", false);

                    //  Apply changes
                    e.apply();
                }
            }
        });

        // Start the thread
        t.start();
    }

    /**
     * Loads all heroes and sorts them by role
     */
    void loadHeroes() {
        // The lists are cleared rather than replaced because adapters hold these same list
        // objects; a new list would leave the grid on the old one.
        if (mHeroesList != null) {
            mHeroesList.clear();
        }

        if (mOffenseList != null) {
            mOffenseList.clear();
        }

        if (mDefenseList != null) {
            mDefenseList.clear();
        }

        if (mTankList != null) {
            mTankList.clear();
        }

        if (mSupportList != null) {
            mSupportList.clear();
        }

        // The loop covers aux to 26 inclusive: -1..26 makes 28 loadHero calls, and with favorites
        // present, -2..26 makes 29. Null results are skipped.
        int aux = -1;
        if(checkIfHasFavorites()) {
            aux = -2;
        }

        for (int i = aux;i <= 26;i++) {
            Hero mHero = Utils.loadHero(getApplicationContext(), i);
            if (mHero != null) {
                mHeroesList.add(mHero);
                // Types other than the four listed go only into mHeroesList, so they appear under
                // "all" but under no role filter.
                switch (mHero.getType().toLowerCase()) {
                    case "offense":
                        mOffenseList.add(mHero);
                        break;
                    case "defense":
                        mDefenseList.add(mHero);
                        break;
                    case "tank":
                        mTankList.add(mHero);
                        break;
                    case "support":
                        mSupportList.add(mHero);
                        break;
                }
            }
        }
    }

    /**
     * Displays the Overwatch logo at the toolbar - depending on parameter
     */
    void displayGameAssets() {
        if (FirebaseUtils.getRemoteConfig(getApplicationContext()).getBoolean("game_assets")) {
            mOverwatchToolbarLogo.setVisibility(View.VISIBLE);
            mOverwatchNavigationLogo.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE hides the logos but keeps their layout space, so the toolbar does not
            // shift.
            mOverwatchToolbarLogo.setVisibility(View.INVISIBLE);
            mOverwatchNavigationLogo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Provides a popup with a message sent from Firebase - depending on parameter
     */
    void deliverFirebaseMessage() {
        if (FirebaseUtils.getRemoteConfig(getApplicationContext()).getBoolean("deliver_message")) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCancelable(true);
            dialog.setTitle("Attention agents!");
            // The dialog text is the remote message string. Ok only closes the dialog.
            dialog.setMessage(FirebaseUtils.getRemoteConfig(getApplicationContext()).getString("message"));
            dialog.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog alert = dialog.create();
            alert.show();
        }
    }

    /**
     * Provides a custom intro message
     */
    void deliverIntroMessage() {
        // The flag defaults to true, so the message shows until Ok writes false. Dismissing it
        // with back or an outside tap leaves the flag true, so it shows again on the next call.
        Boolean shownMessage = getPrefs.getBoolean("message_250417", true);

        String message = "1- I have included ads in the app in order to pay for the server and be able to provide you as many sounds as possible. Nevertheless, I understand that this might annoy you, so you can choose how much ads you want to see."
                +"\n\n2- New languages are here, check them in settings! Though, audio names aren't correct in all cases because i am a single developer and renaming all the files would take me months, so i used an audio to text script that i made. If you want to help me, write to me! "
                +"\n\n3- The sounds set as favorite are saved in the folder:"
                +"\n /sdcard/OverwatchSoundboard/AudioFiles/HERO"
                +"\n\nEnjoy!";

        if (shownMessage) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCancelable(true);
            dialog.setTitle("Attention!");
            dialog.setMessage(message);
            dialog.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //  Make a new preferences editor
                    SharedPreferences.Editor e = getPrefs.edit();

                    //  Edit preference to make it false because we don't want to show this message again
                    e.putBoolean("message_250417", false);

                    //  Apply changes
                    e.apply();
                }
            });

            AlertDialog alert = dialog.create();
            alert.show();
        }
    }

    /**
     * Each call installs a new adapter over one of the lists loadHeroes fills and swaps the
     * toolbar icon to match. A role string outside these five changes nothing. recyclerView must
     * already be set, which onCreate does.
     */
    public void rolesFilter(String role) {
        switch (role) {
            case "all":
                mToolbarIcon.setImageResource(R.drawable.ic_launcher);
                recyclerView.setAdapter(new HeroesAdapter(getApplicationContext(), mHeroesList));
                break;
            case "offense":
                mToolbarIcon.setImageResource(R.drawable.ic_offense);
                recyclerView.setAdapter(new HeroesAdapter(getApplicationContext(), mOffenseList));
                break;
            case "defense":
                mToolbarIcon.setImageResource(R.drawable.ic_defense);
                recyclerView.setAdapter(new HeroesAdapter(getApplicationContext(), mDefenseList));
                break;
            case "tank":
                mToolbarIcon.setImageResource(R.drawable.ic_tank);
                recyclerView.setAdapter(new HeroesAdapter(getApplicationContext(), mTankList));
                break;
            case "support":
                mToolbarIcon.setImageResource(R.drawable.ic_support);
                recyclerView.setAdapter(new HeroesAdapter(getApplicationContext(), mSupportList));
                break;
        }
    }

    /**
     * Shows ads
     */
    void showAds() {
        // With no saved choice the level counts as "Low". Only the exact value "None" hides the
        // banner through preferences.
        String adsLevel = getPrefs.getString("adsLevel", "Low");

        mAdView = findViewById(R.id.ad_view_main_activity);

        // Either condition hides the banner with GONE, which frees its space and skips ad
        // initialization and loading.
        if (adsLevel.equals("None") || !SHOW_BANNER) {
            mAdView.setVisibility(View.GONE);
        } else {
            MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
            AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
            mAdView.loadAd(adRequest);
        }
    }

    boolean checkIfHasFavorites() {
        File folder = new File(Utils.AUDIO_path);
        // Making the folder here keeps the check usable even if onCreate's mkdir has not run.
        if (!folder.exists()) {
            folder.mkdir();
        }

        // list() returns null when the path is not a readable directory, and the method then
        // returns false. Each folder.list() call reads the directory again. Example: entries
        // "Shared" (with files) and "X" (empty) give false; one file inside "X" gives true.
        if (folder.list() != null) {
            for (int i = 0; i < folder.list().length; i++) {
                // Entries under "Shared" never count as favorites.
                if (!folder.list()[i].equals("Shared")) {
                    File f1 = new File(Utils.AUDIO_path + "/" + folder.list()[i]);
                    // Plain files in the folder have no listing
                    if (f1.list() != null && f1.list().length > 0) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    void checkInternetStatus() {
        // The Snackbar is shown only when NetworkUtils reports TYPE_NOT_CONNECTED. Because it
        // anchors to recyclerView, this must run after recyclerView is assigned.
        int status = NetworkUtils.getConnectivityStatus(getApplicationContext());
        if (status == NetworkUtils.TYPE_NOT_CONNECTED) {
            Snackbar snackbar = Snackbar
                    .make(recyclerView,"No internet connection detected. Sounds won't work.", Snackbar.LENGTH_LONG)
                    .setAction("FAQ", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });

            snackbar.show();
        }
    }
}
