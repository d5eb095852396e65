package com.privitor.trade;

public final class R {
  private R() {}

  public static final class color {
    public static int bg = 2131034145;
    public static int red = 2131034188;

    private color() {}
  }

  public static final class drawable {
    public static int splash = 2131165290;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_AdaqTrade = 2131624180;

    private style() {}
  }

  public static final class xml {
    public static int no_backup = 2131755008;

    private xml() {}
  }
}
