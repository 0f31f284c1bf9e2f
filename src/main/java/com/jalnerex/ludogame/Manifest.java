/*
 * Holds one string constant naming a permission under this app's package.
 */
package com.jalnerex.ludogame;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.jalnerex.ludogame.permission.C2D_MESSAGE";
  }
}
