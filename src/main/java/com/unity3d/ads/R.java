package com.unity3d.ads;

public final class R {
  private R() {
  }

  public static final class style {
    public static final int Theme_UnityAds_FullScreen_TransparentNav = 0x7f1403e2;

    private style() {
    }
  }
}
