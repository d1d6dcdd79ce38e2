package com.altario.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f060044;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f08007a;
    public static int ic_launcher_foreground = 0x7f08007b;
    public static int ic_widget_camera = 0x7f08007c;
    public static int ic_widget_mic = 0x7f08007d;
    public static int quick_capture_widget_action_background = 0x7f08008c;
    public static int quick_capture_widget_background = 0x7f08008d;
    public static int splash = 0x7f08008e;
  }

  public static final class id {
    private id() {}

    public static int quick_capture_camera_button = 0x7f090086;
    public static int quick_capture_voice_button = 0x7f090087;
    public static int quick_capture_widget_root = 0x7f090088;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0c001c;
    public static int quick_capture_widget = 0x7f0c0029;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_foreground = 0x7f0d0001;
    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0f001e;
    public static int custom_url_scheme = 0x7f0f0039;
    public static int package_name = 0x7f0f0046;
    public static int quick_capture_widget_camera_label = 0x7f0f0047;
    public static int quick_capture_widget_description = 0x7f0f0048;
    public static int quick_capture_widget_label = 0x7f0f0049;
    public static int quick_capture_widget_voice_label = 0x7f0f004a;
    public static int title_activity_main = 0x7f0f004d;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f100005;
    public static int AppTheme_NoActionBar = 0x7f100006;
    public static int AppTheme_NoActionBarLaunch = 0x7f100007;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f120000;
    public static int config = 0x7f120002;
    public static int data_extraction_rules = 0x7f120003;
    public static int file_paths = 0x7f120004;
    public static int quick_capture_widget_info = 0x7f120005;
  }
}
