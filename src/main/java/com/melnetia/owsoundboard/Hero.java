package com.melnetia.owsoundboard;

import android.content.Context;

import java.io.File;
import java.io.Serializable;

/**
 * One entry of the sounds-language asset, built by Gson from its JSON fields. The resource ids,
 * saved favorites and skin are filled in afterwards by Utils.loadHero.
 */
public class Hero implements Serializable {

    private String name;
    private String type;
    private String background;
    private String text;
    private String[] audios;

    private int vector;
    private int typeResource;
    private String[] favorites = new String[0];
    private String skinSelected;

    /**
     * The icon drawable is "icon_" plus the icon name, the same one the favorites rows use.
     */
    public void setVector(Context context) {
        vector = context.getResources().getIdentifier("icon_" + AudioAdapter.iconHeroError(name).toLowerCase(), "drawable", context.getPackageName());
    }

    /**
     * Names of the sound files saved in this hero's audio folder, as the grid shows them: without
     * extension and without the "___" prefix of short names.
     */
    public void setFavorites(Context context) {
        String[] files = new File(Utils.AUDIO_path + "/" + AudioUtils.handleHeroError(name)).list();
        if (files == null) {
            files = new String[0];
        }

        favorites = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            String file = files[i];
            if (file.lastIndexOf('.') > 0) {
                file = file.substring(0, file.lastIndexOf('.'));
            }
            favorites[i] = file.replace("___", "");
        }
    }

    /**
     * The role icon is "ic_" plus the lower-case type, for example ic_tank.
     */
    public void setTypeResource(Context context) {
        typeResource = context.getResources().getIdentifier("ic_" + type.toLowerCase(), "drawable", context.getPackageName());
    }

    public void setSkinSelected(String skinSelected) {
        this.skinSelected = skinSelected;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getBackground() {
        return background;
    }

    public String getText() {
        return text;
    }

    public String[] getAudios() {
        return audios;
    }

    public int getVector() {
        return vector;
    }

    public int getTypeResource() {
        return typeResource;
    }

    public String[] getFavorites() {
        return favorites;
    }

    public String getSkinSelected() {
        return skinSelected;
    }
}
