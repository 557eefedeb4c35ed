package com.mirabex.media;

/**
 * The values the media service builds its notification from; the app sets them at start.
 */
public class MediaPlayerService
{
	public static int ICON_FOR_NOTIFICATION_RES;
	public static String DEFAULT_NOTIFICATION_TITLE;
	public static String AFTER_NOTIFICATION_ACTION;

	/**
	 * The action sent after the notification is dismissed is named after the app's package.
	 */
	public static void initializeStaticValues(String packageName)
	{
		AFTER_NOTIFICATION_ACTION = packageName + ".AFTER_NOTIFICATION";
	}
}
