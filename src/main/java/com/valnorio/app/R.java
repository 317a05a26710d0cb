package com.valnorio.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;

    public static int color_on_primary = 0x7f050034;

    public static int color_primary = 0x7f050035;

    public static int ic_launcher_background = 0x7f050066;

    public static int white = 0x7f05030e;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_close = 0x7f070090;

    public static int ic_launcher_foreground = 0x7f070092;

    public static int ic_tab_bugs = 0x7f07009b;

    public static int ic_tab_help = 0x7f07009c;

    public static int ic_tab_home = 0x7f07009d;

    public static int outline_bluetooth_24 = 0x7f0700e7;
  }

  public static final class id {
    private id() {}

    public static int bottom_nav = 0x7f080063;

    public static int help_navigator_host = 0x7f0800dc;

    public static int home_navigator_host = 0x7f0800e1;

    public static int root = 0x7f080187;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001c;

    public static int close = 0x7f100030;

    public static int tab_bugs = 0x7f1000bf;

    public static int tab_help = 0x7f1000c0;

    public static int tab_home = 0x7f1000c1;
  }

  public static final class style {
    private style() {}

    public static int Theme_Valnorio = 0x7f110274;
  }
}
