package com.alvolor.pianotiles2gp;

public final class R {
  public static final class array {
    public static int com_google_firebase_crashlytics_build_ids_arch = 2130903040;
    public static int com_google_firebase_crashlytics_build_ids_build_id = 2130903041;
    public static int com_google_firebase_crashlytics_build_ids_lib = 2130903042;
  }

  public static final class bool {
    public static int isTablet = 2131034118;
  }

  public static final class color {
    public static int pt2_app_icon_background = 2131101120;
  }

  public static final class drawable {
    public static int notification_icon = 2131231477;
  }

  public static final class mipmap {
    public static int ic_launcher = 2131755029;
    public static int pt2_app_icon = 2131755031;
    public static int pt2_app_icon_round = 2131755032;
    public static int pt2_icon_foreground = 2131755033;
  }

  public static final class string {
    public static int app_name = 2131951645;
    public static int com_google_firebase_crashlytics_mapping_file_id = 2131951738;
    public static int default_web_client_id = 2131951759;
    public static int gcm_defaultSenderId = 2131951843;
    public static int google_api_key = 2131951844;
    public static int google_app_id = 2131951845;
    public static int google_crash_reporting_api_key = 2131951846;
    public static int google_storage_bucket = 2131951847;
    public static int project_id = 2131952134;
  }

  public static final class xml {
    public static int file_provider_paths = 2132148225;
  }
}
