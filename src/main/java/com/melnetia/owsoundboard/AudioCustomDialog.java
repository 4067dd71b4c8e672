/*
 * Shows an action dialog for one hero sound, offering to toggle it as a favorite, share it, set it
 * as the ringtone or notification sound, or mail a report about it. Every action except the report
 * rebuilds the sound's Firebase Storage path from the saved soundsLanguage preference, the hero
 * name and the sound name. It then downloads the sound into a temp file and copies it to a local
 * target before acting on it. The favorite state is only whether a per-hero local file exists:
 * loadInfo reads it, setFavorite creates it and removeFavorite deletes it. Permission checks guard
 * the favorite, ringtone and notification buttons before any download starts.
 */
package com.melnetia.owsoundboard;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioCustomDialog extends Dialog {
    /**
     * Read in onCreate from the default shared preferences, with "en-US" when unset, and used as
     * the first folder of every storage path, so it is set before any button can run.
     */
    private String soundsLanguage;

    /**
     * Used instead of the dialog's context for permission requests and for launching the share
     * chooser, the mail chooser and the settings screen.
     */
    Activity mActivity;
    Hero mHero;
    String mAudio;
    /**
     * The list row that opened the dialog; its setFavorite and removeFavorite are called after the
     * local favorite file is written or deleted.
     */
    AudioAdapter.ItemViewHolder mViewHolder;

    LinearLayout mSetFavorite, mShare, mSetRingtone, mSetNotificationSound, mReportSound;
    Context mContext;
    ImageView favoriteImage;
    TextView favoriteText;
    /**
     * Request code passed to startActivityForResult for the share chooser.
     */
    private int SHARE_INTENT = 0;

    SharedPreferences getPrefs;
    private LinearLayout dialogBackground;
    private ImageView dialogIcon;
    AutoResizeTextView dialogTitle;

    /**
     * Enough for the favorite button, which only writes into the local audio folder.
     */
    String[] PERMISSIONS_STORAGE =  {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * The ringtone and notification buttons need both, since they write a file and then change a
     * system setting.
     */
    String[] PERMISSIONS_SETTINGS =  {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_SETTINGS
    };

    /**
     * Request code shared by every permission request made from this dialog.
     */
    private final int PERMISSION_ALL = 1;

    public AudioCustomDialog(Activity activity, Context context, Hero hero, String audio, AudioAdapter.ItemViewHolder mViewHolder) {
        super(context);
        mActivity = activity;
        mContext = context;
        mHero = hero;
        this.mViewHolder = mViewHolder;
        // File.createTempFile rejects prefixes shorter than three characters with
        // IllegalArgumentException, and mAudio is used as that prefix, so short names are padded:
        // "Hi" becomes "___Hi". The padding stays in local file names but is stripped wherever the
        // name is shown or used in a storage path.
        if (audio.length() < 3) {
            mAudio = "___" + audio;
        }
        else {
            mAudio = audio;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because a window feature cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.audio_custom_dialog);
        
        getPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        soundsLanguage = getPrefs.getString("soundsLanguage", "en-US");

        // The views exist only after setContentView; loadInfo must also run before any click,
        // since the favorite click and its download callback write to favoriteImage and
        // favoriteText, which loadInfo looks up.
        initTitle();
        loadInfo();
        initButtons();
    }

    private void initTitle() {
        dialogBackground = findViewById(R.id.dialog_background);
        dialogIcon = findViewById(R.id.dialog_icon);
        dialogTitle = findViewById(R.id.dialog_title);

        // The background colour is optional on a hero; without it the layout's own background
        // stays.
        if (mHero.getBackground() != null) {
            dialogBackground.setBackgroundColor(Color.parseColor(mHero.getBackground()));
        }
        dialogIcon.setImageResource(mHero.getVector());
        // Shows "Hi" for a padded "___Hi".
        dialogTitle.setText(mAudio.replace("___", ""));

        dialogTitle.setTextColor(Color.parseColor(mHero.getText()));
    }

    private void loadInfo() {
        favoriteImage = findViewById(R.id.dialog_favorite_image);
        favoriteText = findViewById(R.id.dialog_favorite_text);

        // The local favorite path is the AUDIO_path folder, then the storage hero name, then
        // mAudio plus the extension, for example "Soldier 76/___Hi.m4a" for hero "Soldier: 76" in
        // en-US; the favorite click, setFavorite and removeFavorite rebuild this same path, so all
        // four must stay in step.
        File Dir = new File(Utils.AUDIO_path + "/" + AudioUtils.handleHeroError(mHero.getName()));
        File LocalFile = new File(Dir, mAudio + AudioUtils.handleFormatError(mContext, mHero.getName()));
        // Only the filled state is set here; when the file is missing, the layout's views are left
        // as they are.
        if (LocalFile.exists()) {
            favoriteImage.setImageResource(R.drawable.ic_action_star_full);
            favoriteText.setText("Remove from favorites");
        }
    }

    private void initButtons() {

        mSetFavorite = findViewById(R.id.dialog_favorite);
        mShare = findViewById(R.id.dialog_share);
        mSetRingtone = findViewById(R.id.dialog_ringtone);
        mSetNotificationSound = findViewById(R.id.dialog_notification);
        mReportSound = findViewById(R.id.dialog_report);

        mSetFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked on every click, since the permission can be revoked while the dialog is
                // open; when it is missing, the click only asks for it, and the user taps again
                // after granting.
                if (Utils.hasPermissions(getContext(), PERMISSIONS_STORAGE)) {
                    File Dir = new File(Utils.AUDIO_path + "/" + AudioUtils.handleHeroError(mHero.getName()));
                    File LocalFile = new File(Dir, mAudio + AudioUtils.handleFormatError(mContext, mHero.getName()));
                    // Removal updates the star at once, while setFavorite updates it only after
                    // its download finishes.
                    if (LocalFile.exists()) {
                        removeFavorite();
                        favoriteImage.setImageResource(R.drawable.ic_action_star_empty);
                        favoriteText.setText("Set as favorite");
                    }
                    else {
                        setFavorite();
                    }
                }
                else {
                    ActivityCompat.requestPermissions(mActivity, PERMISSIONS_STORAGE, PERMISSION_ALL);
                }
            }
        });

        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareAudio();
            }
        });

        mSetRingtone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.hasPermissions(getContext(), PERMISSIONS_SETTINGS)) {
                    setRingtone();
                }
                else {
                    ActivityCompat.requestPermissions(mActivity, PERMISSIONS_SETTINGS, PERMISSION_ALL);
                    // From Android 6.0, WRITE_SETTINGS cannot be granted through the runtime
                    // request. The user has to allow it on the system screen, and canWrite reports
                    // whether that happened. The sound is set only once storage is granted too, else
                    // this click only requests the permissions, as it does below 6.0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.System.canWrite(mActivity)) {
                            openAndroidWriteSettings();
                        }
                        else if (Utils.hasPermissions(getContext(), PERMISSIONS_STORAGE)) {
                            setRingtone();
                        }
                    }
                }
            }
        });

        mSetNotificationSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the ringtone button, ending in setNotificationSound instead.
                if (Utils.hasPermissions(getContext(), PERMISSIONS_SETTINGS)) {
                    setNotificationSound();
                }
                else {
                    ActivityCompat.requestPermissions(mActivity, PERMISSIONS_SETTINGS, PERMISSION_ALL);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.System.canWrite(mActivity)) {
                            openAndroidWriteSettings();
                        }
                        else if (Utils.hasPermissions(getContext(), PERMISSIONS_STORAGE)) {
                            setNotificationSound();
                        }
                    }
                }
            }
        });

        mReportSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a mail chooser with the hero name and the raw mAudio, padding included, in
                // the subject; no permission is needed.
                Intent reportAudio = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@soundboard.example", null));
                reportAudio.putExtra(Intent.EXTRA_SUBJECT, "[OverSounds] " + mHero.getName() + " - " + mAudio);
                mActivity.startActivity(Intent.createChooser(reportAudio, ""));
            }
        });
    }

    private void setFavorite() {
        // Reference to the audio file in Firebase Storage
        FirebaseStorage storage = FirebaseStorage.getInstance();
        // The object path is the bucket prefix, then the language, then the hero name as given,
        // then the storage hero name, " - ", the unpadded sound and the extension; for "Soldier:
        // 76", "Hi" and en-US this ends in "en-US/Soldier: 76/Soldier 76 - Hi.m4a". The folder
        // keeps the given name, while the file name uses handleHeroError.
        StorageReference storageRef = storage.getReferenceFromUrl("gs://your-project-id.appspot.com/" + soundsLanguage + "/" + mHero.getName() + "/" + AudioUtils.handleHeroError(mHero.getName()) + " - " + mAudio.replace("___", "") + AudioUtils.handleFormatError(mContext, mHero.getName()));

        File Dir = new File(Utils.AUDIO_path + "/" + AudioUtils.handleHeroError(mHero.getName()));
        // If the folder cannot be made, the later copy throws and its message is shown as a toast.
        if (!Dir.exists()) {
            Dir.mkdirs();
        }

        final File LocalFile = new File(Dir, mAudio + AudioUtils.handleFormatError(mContext, mHero.getName()));

        try {
            // The download goes to a temp file first, so the favorite file only appears once a
            // whole download has been copied; the suffix is the extension, for example ".m4a".
            final File tempFile = File.createTempFile(mAudio, AudioUtils.handleFormatError(mContext, mHero.getName()).replace(",", ""));
            // getFile runs asynchronously; Task listeners added without an executor run on the
            // main thread, which lets them update views and show toasts.
            storageRef.getFile(tempFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    try {
                        copy(tempFile, LocalFile);

                        favoriteImage.setImageResource(R.drawable.ic_action_star_full);
                        favoriteText.setText("Remove from favorites");
                        mViewHolder.setFavorite();

                        Toast.makeText(getContext(), "\"" + mAudio.replace("___", "") + "\" added to favorites", Toast.LENGTH_SHORT).show();
                    }
                    catch (IOException e) {
                        Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
                    }

                    // Runs whether or not the copy succeeded, since the IOException is caught
                    // above.
                    tempFile.delete();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // No local file is written, so the star stays empty and a later click tries
                    // the download again.
                    Toast.makeText(getContext(), "Error - Try Again", Toast.LENGTH_SHORT).show();
                }
            });
        }
        catch (IOException e) {
            // Reached only if the temp file cannot be created; then nothing is downloaded and no
            // toast is shown.
            e.printStackTrace();
        }

        // Logged as soon as the download starts, before it succeeds or fails, with the storage
        // hero name and the unpadded sound name.
        Bundle bundle = new Bundle();
        bundle.putString("hero", AudioUtils.handleHeroError(mHero.getName()));
        bundle.putString("audio", mAudio.replace("___", ""));
        FirebaseUtils.logAnalytics(mContext, "favorite", bundle);
    }

    private void removeFavorite() {
        File Dir = new File(Utils.AUDIO_path + "/" + AudioUtils.handleHeroError(mHero.getName()));
        File LocalFile = new File(Dir, mAudio + AudioUtils.handleFormatError(mContext, mHero.getName()));
        // Deleting the file is the whole removal; the next loadInfo or favorite click sees it
        // gone.
        LocalFile.delete();
        mViewHolder.removeFavorite();
    }

    private void shareAudio() {
        // Reference to the audio file in Firebase Storage
        FirebaseStorage storage = FirebaseStorage.getInstance();
        // Same storage path as in setFavorite.
        StorageReference storageRef = storage.getReferenceFromUrl("gs://your-project-id.appspot.com/" + soundsLanguage + "/" + mHero.getName() + "/" + AudioUtils.handleHeroError(mHero.getName()) + " - " + mAudio.replace("___", "") + AudioUtils.handleFormatError(mContext, mHero.getName()));

        // Shared copies live under a separate Shared folder with the hero name in the file name,
        // so they never overwrite the favorite file of the same sound. Both use the storage
        // spelling of the name, which has no colon ("Soldier 76").
        File Dir = new File(Utils.AUDIO_path + "/Shared/" + AudioUtils.handleHeroError(mHero.getName()));
        if (!Dir.exists()) {
            Dir.mkdirs();
        }

        // For "Soldier: 76" and "Hi" this is "Soldier 76 - ___Hi.m4a", since the padded mAudio is
        // used here.
        final File LocalFile = new File(Dir, AudioUtils.handleHeroError(mHero.getName()) + " - " + mAudio + AudioUtils.handleFormatError(mContext, mHero.getName()));

        try {
            final File tempFile = File.createTempFile(mAudio, AudioUtils.handleFormatError(mContext, mHero.getName()).replace(",", ""));
            storageRef.getFile(tempFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    try {
                        copy(tempFile, LocalFile);

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("audio/*");
                        // The receiving app is handed a file Uri built from the copied file's
                        // absolute path.
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + LocalFile.getAbsolutePath()));
                        mActivity.startActivityForResult(Intent.createChooser(shareIntent, "Share Sound File"),SHARE_INTENT);
                        
                        // Placed inside the try, so it runs only if the copy and the chooser
                        // launch did not throw.
                        tempFile.delete();
                    }
                    catch (Exception e) {
                        Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    Toast.makeText(getContext(), "Error - Try Again", Toast.LENGTH_SHORT).show();
                }
            });
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("hero", AudioUtils.handleHeroError(mHero.getName()));
        bundle.putString("audio", mAudio.replace("___", ""));
        // As with favorites, the event is logged before the download result is known.
        FirebaseUtils.logAnalytics(mContext, "share_audio", bundle);
    }

    private void setRingtone() {
        // Reference to the audio file in Firebase Storage
        FirebaseStorage storage = FirebaseStorage.getInstance();
        // Same storage path as in setFavorite.
        StorageReference storageRef = storage.getReferenceFromUrl("gs://your-project-id.appspot.com/" + soundsLanguage + "/" + mHero.getName() + "/" + AudioUtils.handleHeroError(mHero.getName()) + " - " + mAudio.replace("___", "") + AudioUtils.handleFormatError(mContext, mHero.getName()));

        // Ringtone and notification copies share one folder, not split by hero folder, so setting
        // the same sound for both writes the same file name twice.
        File Dir = new File(Utils.MEDIA_path);
        if (!Dir.exists()) {
            Dir.mkdirs();
        }

        final File LocalFile = new File(Dir, AudioUtils.handleHeroError(mHero.getName()) + " - " + mAudio + AudioUtils.handleFormatError(mContext, mHero.getName()));

        try {
            final File tempFile = File.createTempFile(mAudio, AudioUtils.handleFormatError(mContext, mHero.getName()).replace(",", ""));
            storageRef.getFile(tempFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    try {
                        copy(tempFile, LocalFile);

                        ContentValues values = new ContentValues();
                        // DATA points the MediaStore row at the copied file, and SIZE is read
                        // after the copy, so it is the copied length.
                        values.put(MediaStore.MediaColumns.DATA, LocalFile.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.TITLE, mHero.getName() + " - " + mAudio.replace(".m4a", "").replace(".ogg", ""));
                        values.put(MediaStore.MediaColumns.SIZE, LocalFile.length());
                        // This flag makes the system list the row among ringtones.
                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

                        // getContentUriForPath picks the internal or external audio table from
                        // where the path lies.
                        Uri uri = MediaStore.Audio.Media.getContentUriForPath(LocalFile.getAbsolutePath());
                        Uri mUri = getContext().getContentResolver().insert(uri, values);
                        // Makes the inserted row the default ringtone; this writes system
                        // settings, so on 6.0 and newer it needs canWrite to be true.
                        RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_RINGTONE, mUri);

                        Toast.makeText(getContext(), "\"" + mAudio.replace("___", "") + "\" set as ringtone", Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception e) {
                        // Any failure in the copy, the insert or the settings write is shown as
                        // the exception text.
                        Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
                    }

                    // Runs after both the success and the error branch.
                    tempFile.delete();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    Toast.makeText(getContext(), "Error - Try Again", Toast.LENGTH_SHORT).show();
                }
            });
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("hero", AudioUtils.handleHeroError(mHero.getName()));
        bundle.putString("audio", mAudio.replace("___", ""));
        // Logged before the download result is known.
        FirebaseUtils.logAnalytics(mContext, "ringtone", bundle);
    }

    private void setNotificationSound() {
        // Reference to the audio file in Firebase Storage
        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReferenceFromUrl("gs://your-project-id.appspot.com/" + soundsLanguage + "/" + mHero.getName() + "/" + AudioUtils.handleHeroError(mHero.getName()) + " - " + mAudio.replace("___", "") + AudioUtils.handleFormatError(mContext, mHero.getName()));

        File Dir = new File(Utils.MEDIA_path);
        if (!Dir.exists()) {
            Dir.mkdirs();
        }

        final File LocalFile = new File(Dir, AudioUtils.handleHeroError(mHero.getName()) + " - " + mAudio + AudioUtils.handleFormatError(mContext, mHero.getName()));

        try {
            final File tempFile = File.createTempFile(mAudio, AudioUtils.handleFormatError(mContext, mHero.getName()).replace(",", ""));
            storageRef.getFile(tempFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    try {
                        copy(tempFile, LocalFile);

                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, LocalFile.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.TITLE, mHero.getName() + " - " + mAudio.replace(".m4a", "").replace(".ogg", ""));
                        values.put(MediaStore.MediaColumns.SIZE, LocalFile.length());
                        // Differs from setRingtone only in this flag, the TYPE_NOTIFICATION
                        // default below, the toast text and the analytics key.
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);

                        Uri uri = MediaStore.Audio.Media.getContentUriForPath(LocalFile.getAbsolutePath());
                        Uri mUri = getContext().getContentResolver().insert(uri, values);
                        // Makes the inserted row the default notification sound, under the same
                        // settings-write rule as the ringtone.
                        RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_NOTIFICATION, mUri);

                        Toast.makeText(getContext(), "\"" + mAudio.replace("___", "") + "\" set as notification sound", Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception e) {
                        Toast.makeText(getContext(), e.toString(), Toast.LENGTH_SHORT).show();
                    }

                    tempFile.delete();
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    Toast.makeText(getContext(), "Error - Try Again", Toast.LENGTH_SHORT).show();
                }
            });
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("hero", AudioUtils.handleHeroError(mHero.getName()));
        bundle.putString("audio", mAudio.replace("___", ""));
        FirebaseUtils.logAnalytics(mContext, "notification_sound", bundle);
    }

    /**
     * Copies src to dst byte for byte, replacing dst if it exists, and throws IOException if
     * either file cannot be opened or a read or write fails.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop; each pass writes only the len
            // bytes just read, so the last partial block, for example 300 bytes of a 1324-byte
            // file, carries no stale buffer data.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            // Both streams are closed on the error path too.
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Opens Android Settings to change write settings permitted
     * during run time for Android 6.0 and newer
     */
    private void openAndroidWriteSettings() {
        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        writeSettings.setData(Uri.parse("package:" + mActivity.getPackageName()));
        // Launched as a plain activity, so nothing here rechecks on return, and the user taps the
        // button again after allowing it.
        mActivity.startActivity(writeSettings);
    }
}
