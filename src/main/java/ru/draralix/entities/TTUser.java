/*
 * Holds a user's name, email, password and invite as plain, unannotated fields; its row formatting
 * and detail navigation do nothing.
 */
package ru.draralix.entities;

import android.content.Context;
import android.graphics.Bitmap;

import ru.draralix.common.EntitiesArrayAdapter;

public class TTUser extends TTEntity {

    public String name;
    public String email;
    public String password;
    public String invite;

    @Override
    public void formatHolder(EntitiesArrayAdapter.ViewHolder holder, Bitmap coverArt, Bitmap folderHolder) {}

    @Override
    public void switchToDetail(Context ctx) {
        return;
    }

}
