/*
 * Callback through which the picker reports the background image a user tapped.
 */
package com.garveria.memegenerator.listeners;

import com.garveria.memegenerator.models.BackgroundImage;

public interface ImagePickerListener {
    public void onBackgroundImageSelected(BackgroundImage item);
}
