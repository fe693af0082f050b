/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package com.milatra.android;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.milatra.android.permission.C2D_MESSAGE";
  }
}
