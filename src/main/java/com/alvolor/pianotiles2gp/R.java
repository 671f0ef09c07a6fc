package com.alvolor.pianotiles2gp;

/**
 * Automatic generated java file. DO NOT EDIT.
 */
public final class R {
	public static final class bool {
		public static int isTablet=0x7f050006;
	}
	public static final class color {
		public static int pt2_app_icon_background=0x7f0605c0;
	}
	public static final class mipmap {
		public static int ic_launcher=0x7f100015;
		public static int pt2_app_icon=0x7f100017;
		public static int pt2_app_icon_round=0x7f100018;
		public static int pt2_icon_foreground=0x7f100019;
	}
	public static final class string {
		public static int app_name=0x7f13001d;
		public static int com_google_firebase_crashlytics_mapping_file_id=0x7f13007a;
		public static int default_web_client_id=0x7f13008f;
		public static int gcm_defaultSenderId=0x7f1300e3;
		public static int google_api_key=0x7f1300e4;
		public static int google_app_id=0x7f1300e5;
		public static int google_crash_reporting_api_key=0x7f1300e6;
		public static int google_storage_bucket=0x7f1300e7;
		public static int project_id=0x7f13020a;
	}
	public static final class drawable {
		public static int notification_icon=0x7f0802f8;
	}
	public static final class xml
	{
		public static int file_provider_paths=0x7f160001;
	}

	public static final class array
	{
		public static int com_google_firebase_crashlytics_build_ids_arch=0x7f030000;
		public static int com_google_firebase_crashlytics_build_ids_build_id=0x7f030001;
		public static int com_google_firebase_crashlytics_build_ids_lib=0x7f030002;
	}
}
