package com.mirabex.media;

import com.google.inject.Singleton;

/**
 * The app's entry to the media service; created once at start.
 */
@Singleton
public class MediaServiceFacade
{
}
