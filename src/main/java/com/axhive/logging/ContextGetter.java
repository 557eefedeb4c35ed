package com.axhive.logging;

import android.content.Context;

/**
 * Gives the logging library the context it keeps its configuration and files in.
 */
public interface ContextGetter {
    Context getContext();
}
