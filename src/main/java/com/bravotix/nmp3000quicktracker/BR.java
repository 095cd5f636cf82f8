/*
 * Holds two integer ids, _all at 0 and quickTrackerViewModel at 1.
 */
package com.bravotix.nmp3000quicktracker;

public class BR {
  public static final int _all = 0;

  public static final int quickTrackerViewModel = 1;
}
