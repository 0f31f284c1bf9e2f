package com.jalnerex.ludogame.resources;

public final class R {
  public static final class drawable {
    public static final int custom_jetpack = 0x7F0200B7;
    public static final int small_icon = 0x7F0201E5;
  }
  public static final class xml {
    public static final int provider_paths = 0x7F070001;
  }
}
