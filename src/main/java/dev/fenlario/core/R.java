package dev.fenlario.core;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int fenlario_dialog_cancel = 0x7f10003d;

    public static int fenlario_dialog_ok = 0x7f10003e;

    public static int fenlario_error_message = 0x7f10003f;

    public static int fenlario_file_chooser_select = 0x7f100040;

    public static int fenlario_file_chooser_select_multiple = 0x7f100041;

    public static int webview_error_chrome_description = 0x7f1000c2;

    public static int webview_error_store_unavailable = 0x7f1000c3;

    public static int webview_error_system_description = 0x7f1000c4;

    public static int webview_error_title = 0x7f1000c5;

    public static int webview_error_update = 0x7f1000c6;
  }

  public static final class xml {
    private xml() {}

    public static int file_provider_paths = 0x7f130000;
  }
}
