package com.mirabex.tunekast3.ui;

import roboguice.inject.ContextSingleton;

/**
 * Keeps how the screens are laid out, one per context.
 */
@ContextSingleton
public class UiManager {
    private boolean tvMode;

    public void setTvMode(boolean tvMode) {
        this.tvMode = tvMode;
    }
}
