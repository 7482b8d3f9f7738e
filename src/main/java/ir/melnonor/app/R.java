package ir.melnonor.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131034211;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2131165330;
    public static int logo_white = 2131165341;
    public static int wp_01 = 2131165418;
    public static int wp_02 = 2131165419;
    public static int wp_03 = 2131165420;
    public static int wp_04 = 2131165421;
    public static int wp_05 = 2131165422;
    public static int wp_06 = 2131165423;
    public static int wp_07 = 2131165424;
    public static int wp_08 = 2131165425;
    public static int wp_09 = 2131165426;
    public static int wp_10 = 2131165427;
    public static int wp_11 = 2131165428;
    public static int wp_12 = 2131165429;
    public static int wp_13 = 2131165430;
    public static int wp_14 = 2131165431;
    public static int wp_15 = 2131165432;
    public static int wp_16 = 2131165433;
    public static int wp_17 = 2131165434;
    public static int wp_18 = 2131165435;
    public static int wp_19 = 2131165436;
    public static int wp_20 = 2131165437;
    public static int wp_21 = 2131165438;
    public static int wp_22 = 2131165439;
    public static int wp_23 = 2131165440;
    public static int wp_24 = 2131165441;
    public static int wp_25 = 2131165442;
    public static int wp_26 = 2131165443;
    public static int wp_27 = 2131165444;
    public static int wp_28 = 2131165445;
    public static int wp_29 = 2131165446;
    public static int wp_30 = 2131165447;
    public static int wp_31 = 2131165448;
    public static int wp_32 = 2131165449;
  }

  public static final class font {
    private font() {}

    public static int vazirmatn_bold = 2131230721;
    public static int vazirmatn_medium = 2131230722;
    public static int vazirmatn_regular = 2131230723;
    public static int vazirmatn_semibold = 2131230724;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131755036;
  }

  public static final class style {
    private style() {}

    public static int Theme_RitengerNative = 2131821177;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131951616;
  }
}
