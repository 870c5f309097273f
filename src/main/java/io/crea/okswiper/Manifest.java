/*
 * Holds the app's custom messaging permission name as a constant.
 */
package io.crea.okswiper;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.qds.qdsxdating.permission.C2D_MESSAGE";
  }
}
