package com.mirabex.media;

/**
 * Finds where the audio of a stream starts; the player creates one for its stream.
 */
public class StartFinder
{
}
