/*
 * Binds a list of Hero objects to card views for a RecyclerView. Each card shows the hero's vector
 * and is coloured from its background string. A tap starts SoundsActivity with the hero as a
 * serializable extra, then logs a hero_viewed event with the hero's name. The list is kept by
 * reference as passed, so the caller's later changes reach the cards on the next bind.
 */
package com.melnetia.owsoundboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class HeroesAdapter extends RecyclerView.Adapter<HeroesAdapter.ItemViewHolder> {

    private List<Hero> mItems = new ArrayList<>();
    private Context mContext;

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        public CardView HeroCard;
        public ImageView HeroCardImage;

        ItemViewHolder(View itemView) {
            super(itemView);
            HeroCard = itemView.findViewById(R.id.hero_cardview);
            HeroCardImage = itemView.findViewById(R.id.hero_cardview_image);
        }
    }

    public HeroesAdapter(Context context, List<Hero> items) {
        mItems = items;
        mContext = context;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.heroes_card, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder viewHolder, int position) {
        // mHero is final because the click listener below captures it. Each bind installs a fresh
        // listener, so a card always opens the hero it currently shows.
        final Hero mHero = mItems.get(position);
        viewHolder.HeroCardImage.setImageResource(mHero.getVector());

        // Color.parseColor throws IllegalArgumentException for a string it cannot read. Below
        // Lollipop the card background is replaced by the colour; from Lollipop on, the existing
        // background drawable is tinted instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            viewHolder.HeroCard.setBackgroundColor(Color.parseColor(mHero.getBackground()));
        } else {
            DrawableCompat.setTint(viewHolder.HeroCard.getBackground(), Color.parseColor(mHero.getBackground()));
        }

        viewHolder.HeroCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startHeroActivity(mHero);
                Bundle params = new Bundle();
                params.putString("hero", mHero.getName());
                FirebaseUtils.logAnalytics(mContext, "hero_viewed", params);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Giving each position its own view type means RecyclerView reuses a holder only for the same
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    private void startHeroActivity(Hero hero) {
        Intent intent = new Intent(mContext, SoundsActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required when mContext is not an Activity, as with the
        // application context MainActivity passes.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle mBundle= new Bundle();
        mBundle.putSerializable("HERO",hero);
        intent.putExtras(mBundle);
        mContext.startActivity(intent);
    }
}
