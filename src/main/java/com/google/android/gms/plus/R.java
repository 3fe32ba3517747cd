package com.google.android.gms.plus;

public final class R {
  public static final class drawable {
    private drawable() {}

    public static final int ic_plusone_medium_off_client = 2131231112;
    public static final int ic_plusone_small_off_client = 2131231113;
    public static final int ic_plusone_standard_off_client = 2131231114;
    public static final int ic_plusone_tall_off_client = 2131231115;
  }

  private R() {}
}
