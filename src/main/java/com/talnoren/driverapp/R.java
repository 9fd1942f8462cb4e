package com.talnoren.driverapp;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;

    public static int ic_launcher_background = 0x7f05006b;

    public static int white = 0x7f0503bd;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0700a8;

    public static int ic_launcher_foreground = 0x7f0700a9;

    public static int scanner_box = 0x7f0700fc;
  }

  public static final class id {
    private id() {}

    public static int btn_autofocus = 0x7f08006b;

    public static int btn_close = 0x7f08006c;

    public static int btn_flash = 0x7f08006d;

    public static int camera_preview = 0x7f080071;

    public static int laser_line = 0x7f0800fa;

    public static int native_focus_slider = 0x7f080140;

    public static int progress_bar = 0x7f08017c;

    public static int scanner_card = 0x7f08018f;

    public static int splash_overlay = 0x7f0801b4;

    public static int splash_spinner = 0x7f0801b5;

    public static int swipe_refresh = 0x7f0801cc;

    public static int tv_scan_counter = 0x7f080201;

    public static int tv_scan_label = 0x7f080202;

    public static int tv_scan_status = 0x7f080203;

    public static int v_success_flash = 0x7f080207;

    public static int web_view = 0x7f080214;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;

    public static int activity_scanner = 0x7f0b001d;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_foreground = 0x7f0d0001;

    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001c;

    public static int gcm_defaultSenderId = 0x7f100046;

    public static int google_api_key = 0x7f100047;

    public static int google_app_id = 0x7f100048;

    public static int google_crash_reporting_api_key = 0x7f100049;

    public static int google_storage_bucket = 0x7f10004a;

    public static int project_id = 0x7f1000be;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_TalnorenDrivers = 0x7f110058;

    public static int Theme_TalnorenDrivers = 0x7f110266;

    public static int Theme_TransparentScanner = 0x7f1102ba;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f130000;

    public static int data_extraction_rules = 0x7f130001;
  }
}
