/*
 * Shows a list of sound names as cards in a RecyclerView. Each bind picks one of two layouts from
 * the hero's name: a normal hero list, where each item is a bare audio name, or the "Favorites"
 * list, where each item also names its hero. Each card gets a shortened title and an icon. Only
 * when the remote config flag "sounds_active" is true does it also get listeners: a tap plays a
 * cached file or asks SoundsActivity to fetch it, then logs a play event, and a long press opens
 * AudioCustomDialog. The context must be a SoundsActivity, because the tap handlers cast it.
 */
package com.melnetia.owsoundboard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.ybq.android.spinkit.SpinKitView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.ItemViewHolder> {

    /**
     * The empty list is replaced by the constructor's list, whose reference is kept, so later
     * changes to that list show after a notify call.
     */
    private List<String> mItems = new ArrayList<>();
    /**
     * Used for inflating, resources, remote config and analytics, and cast to SoundsActivity on
     * tap.
     */
    private Context mContext;
    private Hero mHero;
    /**
     * Passed on only to AudioCustomDialog.
     */
    private Activity mActivity;

    public AudioAdapter(Activity activity, Context context, List<String> items, Hero hero) {
        this.mActivity = activity;
        this.mItems = items;
        this.mContext = context;
        this.mHero = hero;
    }

    @Override
    public AudioAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.audio_card, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AudioAdapter.ItemViewHolder viewHolder, int i) {
        // Favorites entries carry their own hero name, so they need the separate parser below.
        if (mHero.getName().equals("Favorites")) {
            loadForFavorites(viewHolder, i);
        } else {
            loadForHeroes(viewHolder, i);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Returning the position gives each item its own view type, so a recycled holder only returns
     * to the same position and any state left from an earlier bind belongs to that same item.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    private void loadForHeroes(final ItemViewHolder viewHolder, int i) {
        final String mAudio = mItems.get(i);

        // Exact string match against the hero's favorites array, which only ever shows the marker
        // here.
        if (Arrays.asList(mHero.getFavorites()).contains(mAudio)) {
            viewHolder.setFavorite();
        }

        // A 30-character name shows its first 25 characters plus "...". A name of exactly 25 also
        // gets "..." although nothing is cut, and a 24-character name is shown whole.
        if (mAudio.length() >= 25) {
            viewHolder.audioCardTitle.setText(mAudio.substring(0, Math.min(mAudio.length(), 25)) + "...");
        } else {
            viewHolder.audioCardTitle.setText(mAudio);
        }

        // Every card in a normal hero list uses the launcher icon, found by resource name.
        viewHolder.audioCardImage.setImageResource(mContext.getResources().getIdentifier("icon_launcher", "drawable", mContext.getPackageName()));
        viewHolder.audioCard.setBackgroundColor(Color.TRANSPARENT);

        // The flag is read at bind time. If it is false, the card gets no listeners at all.
        if (FirebaseUtils.getRemoteConfig(mContext).getBoolean("sounds_active")) {
            viewHolder.audioCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The cache path is AUDIO_path/<adjusted hero name>/<audio name><extension>,
                    // with the extension chosen per hero by handleFormatError.
                    File filepath = new File(Utils.AUDIO_path + "/" + AudioUtils.handleHeroError(mHero.getName()));
                    File localFile = new File(filepath, mAudio + AudioUtils.handleFormatError(mContext, mHero.getName()));
                    // The holder is handed to the activity so it can drive this card's play and
                    // download animations.
                    if (localFile.exists()) {
                        ((SoundsActivity) mContext).playLocalAudio(localFile, viewHolder);
                    } else {
                        ((SoundsActivity) mContext).fetchAudioUrlFromFirebase(viewHolder, mHero.getName(), mAudio);
                    }

                    // The event is logged on every tap, whether the sound was cached or fetched.
                    Bundle bundlePLAY = new Bundle();
                    bundlePLAY.putString("hero", AudioUtils.handleHeroError(mHero.getName()));
                    bundlePLAY.putString("audio", mAudio);
                    FirebaseUtils.logAnalytics(mContext, "play_audio", bundlePLAY);
                }
            });

            viewHolder.audioCard.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                    AudioCustomDialog cdd = new AudioCustomDialog(mActivity, mContext, mHero, mAudio, viewHolder);
                    cdd.show();
                    // Returning true consumes the long press, so the tap listener does not fire as
                    // well.
                    return true;
                }
            });
        }
    }

    private void loadForFavorites(final ItemViewHolder viewHolder, int i) {
        // Favorite entries are stored as "<hero>;<audio file>"
        String[] filepartsFavorite = mItems.get(i).split(";");
        // Index 1 needs a ';' in the entry; without one this throws
        // ArrayIndexOutOfBoundsException.
        final String mHeroName = revertHeroError(filepartsFavorite[0]);
        // Example: "X;Hi___there.mp3" gives mAudio "Hi___there", which is kept whole for the file
        // path, and the title becomes "Hithere".
        final String mAudio = filepartsFavorite[1].replace(".m4a", "").replace(".ogg", "").replace(".mp3", "");

        // The length rule is applied to the title with "___" removed, so underscores do not count
        // toward the 25 characters.
        if (mAudio.replace("___", "").length() >= 25) {
            viewHolder.audioCardTitle.setText(mAudio.replace("___", "").substring(0, Math.min(mAudio.replace("___", "").length(), 25)) + "...");
        } else {
            viewHolder.audioCardTitle.setText(mAudio.replace("___", ""));
        }

        // The icon resource is "icon_" plus the lowercased icon name, so each hero needs a
        // drawable with that name.
        viewHolder.audioCardImage.setImageResource(mContext.getResources().getIdentifier("icon_" + iconHeroError(mHeroName).toLowerCase(), "drawable", mContext.getPackageName()));

        // Loaded once per bind so the dialog acts on the entry's real hero rather than the
        // Favorites list.
        final Hero realHero = Utils.loadHeroByName(mContext, mHeroName);

        viewHolder.audioCard.setBackgroundColor(Color.TRANSPARENT);

        if (FirebaseUtils.getRemoteConfig(mContext).getBoolean("sounds_active")) {
            viewHolder.audioCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Built from the entry's hero name, so it finds the same cache file as that
                    // hero's own list.
                    File filepath = new File(Utils.AUDIO_path + "/" + AudioUtils.handleHeroError(mHeroName));
                    File localFile = new File(filepath, mAudio + AudioUtils.handleFormatError(mContext, mHeroName));
                    if (localFile.exists()) {
                        ((SoundsActivity) mContext).playLocalAudio(localFile, viewHolder);
                    } else {
                        ((SoundsActivity) mContext).fetchAudioUrlFromFirebase(viewHolder, mHeroName, mAudio);
                    }

                    Bundle bundlePLAY = new Bundle();
                    bundlePLAY.putString("hero", AudioUtils.handleHeroError(mHeroName));
                    bundlePLAY.putString("audio", mAudio);
                    FirebaseUtils.logAnalytics(mContext, "play_audio", bundlePLAY);
                }
            });

            viewHolder.audioCard.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                    AudioCustomDialog cdd = new AudioCustomDialog(mActivity, mContext, realHero, mAudio, viewHolder);
                    cdd.show();
                    return true;
                }
            });
        }
    }

    // Maps stored hero names back to their display names
    private String revertHeroError(String mHeroName) {
        String mNewName = mHeroName;
        // Names not in this table are returned unchanged.
        if (mHeroName.equals("L\u00a3cio")) {
            mNewName = "L\u00facio";
        } else if (mHeroName.equals("Torbjorn")) {
            mNewName = "Torbj\u00f6rn";
        } else if (mHeroName.equals("D.VA")) {
            mNewName = "D.Va";
        } else if (mHeroName.equals("Soldier 76")) {
            mNewName = "Soldier: 76";
        }
        return mNewName;
    }

    // Maps display names to the names used by the icon drawables
    static String iconHeroError(String mHeroName) {
        // Unmatched names pass through as they are and are lowercased by the caller.
        String mHeroIconName = mHeroName;
        if (mHeroName.equals("L\u00facio")) {
            mHeroIconName = "lucio";
        } else if (mHeroName.equals("Torbj\u00f6rn")) {
            mHeroIconName = "torbjorn";
        } else if (mHeroName.equals("D.Va")) {
            mHeroIconName = "dva";
        } else if (mHeroName.equals("Soldier: 76")) {
            mHeroIconName = "s76";
        }
        return mHeroIconName;
    }

    /**
     * Holds one card's views. Its toggles are called from outside this adapter, for example by the
     * activity given the holder on tap.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        public CardView audioCard;
        public ImageView audioCardImage;
        public ImageView audioCardFavorite;
        public TextView audioCardTitle;
        /**
         * Spinners for fetching and playing, shown and hidden by the methods below.
         */
        public SpinKitView audioDownload, audioPlay;

        ItemViewHolder(View v) {
            super(v);
            audioCard = v.findViewById(R.id.audio_card);
            audioCardImage = v.findViewById(R.id.audio_image);
            audioCardFavorite = v.findViewById(R.id.audio_favorite);
            audioCardTitle = v.findViewById(R.id.audio_title);
            audioDownload = v.findViewById(R.id.download_animation);
            audioPlay = v.findViewById(R.id.play_animation);
        }

        void startDownloadAnimation() {
            audioDownload.setVisibility(View.VISIBLE);
        }

        void stopDownloadAnimation() {
            audioDownload.setVisibility(View.GONE);
        }

        void startPlayAnimation() {
            audioPlay.setVisibility(View.VISIBLE);
        }

        void stopPlayAnimation() {
            audioPlay.setVisibility(View.GONE);
        }

        /**
         * Called on bind for favorites. removeFavorite is the only way to hide the marker again.
         */
        void setFavorite() {
            audioCardFavorite.setVisibility(View.VISIBLE);
        }

        void removeFavorite() {
            audioCardFavorite.setVisibility(View.GONE);
        }
    }
}
