package com.mirabex.tunekast3;

public final class Manifest { 
  /**
   * Permission names are prefixed with the application ID, keeping them app-specific.
   */
  public static final class permission {
    /**
     * Permission for cloud to device messaging.
     */
    public static final String C2D_MESSAGE="com.mirabex.WLXCFM.permission.C2D_MESSAGE";
  }
}
