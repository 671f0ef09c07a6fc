/*
 * Shared constant names and codes for the Google sign-in flow: keys for login state, numeric error
 * codes, and keys for user account fields. Only the values are defined here; nothing in this class
 * reads them.
 */
package com.ixvotec.playGames;

public class GameHelperUtils {
    /**
     * 关于登录google的key
     */
    public static final String KEY_ISLOGIN = "isLogin";
    public static final String KEY_REQ_AUTHORIZE = "req_authorize";
    public static final String KEY_ERROR_CODE = "error_code";
    public static final String KEY_SHOW_PICK_USER_ACCOUNT = "show_pick_user_account";
    public static final String KEY_AB_TEST_TYPE = "ab_test_type";
    public static final String KEY_REQ_COUNT = "req_count";

    /**
     * Codes from 50000 upward run consecutively to 50006; any new code must stay distinct from
     * these and from 401.
     */
    public static final int ERROR_CODE_SUCCESS = 50000;
    /**
     * Sits outside the 5000x run, so a range check on 50000 to 50006 would not match it.
     */
    public static final int ERROR_CODE_SERVER_AUTH_ERROR = 401;
    public static final int ERROR_CODE_CONNECTION_SUSPENDED = 50001;
    public static final int ERROR_CODE_NOT_HAVE_GOOGLE_PLAY_SERVICES = 50002;
    /**
     * 请求用户account信息，失败两次以上
     */
    public static final int ERROR_CODE_REQUEST_PLAY_GAMER_INFO_FAIL_MORE_THAN_TWICE = 50003;
    public static final int ERROR_CODE_RESULT_PICK_ACCOUNT_CANCELED = 50004;
    public static final int ERROR_CODE_RESULT_GRANT_ACCESS_ACCOUNT_CANCELED = 50005;
    public static final int ERROR_CODE_NETWORK_UNAVAILABLE = 50006;
    /**USER_ACCOUNT KEY */
    public static final String KEY_PLATFORM = "platform";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_LOCALE = "locale";
    public static final String KEY_NAME = "name";
    public static final String KEY_LINK = "link";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_PIC = "pic";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_PLAYERID = "playerId";
}
