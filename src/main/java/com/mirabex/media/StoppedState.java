package com.mirabex.media;

/**
 * Tells whether a player is stopped or stopping.
 */
public interface StoppedState
{
	boolean getStopped();

	boolean getStopping();
}
