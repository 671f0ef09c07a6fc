/*
 * Decides whether a promotion card may be offered when the game is exited, launches the card
 * activity, and renders the card as its content view. isNeedShowGameProblem reads day counters and
 * flags from shared preferences and the card from AppCardHelper. It returns the card JSON when
 * every exit condition holds, and otherwise starts ReportService with a code listing the failed
 * conditions. showGameBoxlayout passes a type and that JSON on to GameProblemActivity, which
 * builds this layout. The constructor stamps the current day as the last show time and registers a
 * Home-key receiver, and cancel, try-it, Back and Home all end in closeLayout, which unregisters
 * it and finishes the activity.
 */
package com.ixvotec.tile2.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvotec.appRecom.AppCard;
import com.ixvotec.appRecom.AppCardHelper;
import com.ixvotec.tile2.GameApp;
import com.ixvotec.tiles2.R;
import com.ixvotec.util.Commons;
import com.ixvotec.util.NativeUtil;
import com.ixvotec.util.NetUtil;
import com.ixvotec.util.SharePreferenceHelper;
import com.ixvotec.webview.ui.WebViewActivity;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class GameProblemLayout extends RelativeLayout implements View.OnClickListener {
    private boolean active = false;
    private int type;
    private Context context;
    private AppCard card;
    /**
     * Intent extra keys: TYPE carries the int type and TYPE_NAME the card JSON that
     * GameProblemActivity parses.
     */
    public static final String TYPE = "type";
    public static final String TYPE_NAME = "type_name";
    public static final String TYPE_EXIT = "exit";
    public static final String TYPE_HOME = "home";
    public static final String CM_BOOST = "com.ixvotec.activesdk";
    public static final String CM = "com.ixvotec.activesdk";
    public static final String CM_URL = "https://play.google.com/store/apps/details?id=com.ixvotec.activesdk&referrer=utm_source%3D1000";
    public static final String CMBOOST_URL = "https://play.google.com/store/apps/details?id=com.ixvotec.activesdk&referrer=utm_source%3D1000";
    /**
     * Milliseconds in one day (86,400,000); dividing the current time by it gives a whole-day
     * index used in the show-interval checks.
     */
    public static final int mMsec = 24 * 60 * 60 * 1000;
    /**
     * Closing system dialogs with reason "homekey" means the user pressed Home, so the card is
     * dismissed rather than left behind the launcher; other reasons, or no reason, are ignored.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
                    && active) {
                final String SYSTEM_REASON = "reason";
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (reason != null && reason.equals("homekey"))
                    closeLayout();
            }
        };
    };
    private Button tryItButton;
    private Button cancelButton;
    private TextView bottomText;
    private TextView topText;
    private TextView titleView;
    private ImageView iconView;


    /**
     * The receiver registered here is removed in closeLayout or onDetachedFromWindow, whichever
     * runs first.
     */
    public GameProblemLayout(Context context, int type, AppCard card) {
        super(context);
        this.card = card;
        this.type = type;
        active = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(homeKeyReceiver, filter);
        this.context = context;
        // Stores today's day index, so a time of 19002.4 days stores 19002; isNeedShowGameProblem
        // subtracts this from the current day to enforce card.interval_show.
        SharePreferenceHelper.setInt("key_gameproblem_lastshowtime", (int) (System.currentTimeMillis() / mMsec));
        initViews();
    }

    /**
     * The host is finished only when it is a GameProblemActivity; in any other context the
     * receiver is still dropped but the view stays.
     */
    private void closeLayout() {
        unregisterHomeKeyReceiver();
        if (context instanceof GameProblemActivity) {
            ((Activity) context).finish();
            Log.d("finish", "GameProblemActivity");
        }
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.activity_gameproblem, this);
        cancelButton = findViewById(R.id.activity_gameproble_canclelbtn);
        tryItButton = findViewById(R.id.activity_gameproble_tryitbtn);
        bottomText = findViewById(R.id.activity_gameproble_tvbottom);
        topText = findViewById(R.id.activity_gameproble_tvtop);
        titleView = findViewById(R.id.title_layout);
        iconView = findViewById(R.id.icon_memory);
        cancelButton.setOnClickListener(this);
        tryItButton.setOnClickListener(this);
        Resources res = getResources();
        Random random = new Random();
        // Random figures substituted into the card text: percent spans 30.0% to 49.9% and memory
        // spans 30.0 to 299.9, so nextInt results 12, 7, 105, 3 give "42.7%" and "135.3".
        String percent = String.valueOf(random.nextInt(20) + 30) + "." + String.valueOf(random.nextInt(10)) + "%";
        String memory = String.valueOf(random.nextInt(270) + 30) + "." + String.valueOf(random.nextInt(10));
        topText.getPaint().setFakeBoldText(true);
        // A button_txt of "Skip||Install" puts "Skip" on cancel and "Install" on try-it; without
        // "||", both buttons show the same text.
        cancelButton.setText(!card.button_txt.contains("||") ? card.button_txt : card.button_txt.split("\\|\\|")[0]);
        tryItButton.setText(!card.button_txt.contains("||") ? card.button_txt : card.button_txt.split("\\|\\|")[1]);
        if (card.image_path != null) {
            // Decodes the image as if it were drawn for 320 dpi and scales it to the device
            // density, so on a 480 dpi screen it comes out 1.5 times larger; a missing path or a
            // failed decode falls back to a bundled icon chosen by scene type.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = 320;
            options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
            options.inScaled = true;
            Bitmap bitmap = BitmapFactory.decodeFile(card.image_path, options);
            if (bitmap != null) {
                iconView.setImageBitmap(bitmap);
            } else {
                iconView.setImageResource(card.scene_type == 3 ? R.drawable.gameproblem_icon_speed : R.drawable.icon_gift);
            }
        } else {
            iconView.setImageResource(card.scene_type == 3 ? R.drawable.gameproblem_icon_speed : R.drawable.icon_gift);
        }
        // In the title and subtitle, "&&" is replaced by the memory figure and "##" by the
        // percent, and the result is parsed as HTML; scene type 3 keeps the layout's text colours
        // and sizes the title icon at its intrinsic bounds.
        if (card.scene_type == 3) {//gameboost
            topText.setText(Html.fromHtml(
                    card.title.replace("&&", memory)
                            .replace("##", percent)));
            bottomText.setText(Html.fromHtml(card.subtitle.replace("##", percent).replace("&&", memory)));
            Drawable drawable = getResources().getDrawable(R.drawable.gamebox_tag_gamebox_dialog_title_icon);
            titleView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            titleView.setText(res.getString(R.string.gameboxproblem_gameboost));
        } else if (card.scene_type == 2) {//cube
            // The img src is the drawable's resource id written as a number; the ImageGetter
            // parses it back with Integer.parseInt and loads the drawable at its intrinsic size,
            // and the reward count follows in orange.
            String cube = "<img src='" + R.drawable.gameproblem_icon_cube + "'/><font color =#feb32b > x" + card.reward_counts + "</font>";
            Html.ImageGetter imageGetter = new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String source) {
                    int id = Integer.parseInt(source);
                    Drawable d = getResources().getDrawable(id);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    return d;
                }
            };
            topText.setText(Html.fromHtml(
                    card.title.replace("&&", memory)
                            .replace("##", percent)));
            topText.setTextColor(getResources().getColor(R.color.babyblue));
            bottomText.setText(Html.fromHtml(card.subtitle.replace("##", percent).replace("&&", memory) + "    " + cube, imageGetter, null));
            bottomText.setTextColor(getResources().getColor(R.color.babyblue));
            Drawable drawable = getResources().getDrawable(R.drawable.app_logo);
            // setCompoundDrawables uses these explicit 30 dp square bounds instead of the
            // drawable's own size.
            drawable.setBounds(0, 0, Commons.dp2px(30), Commons.dp2px(30));
            titleView.setCompoundDrawables(drawable, null, null, null);
            titleView.setText(res.getString(R.string.app_name));
         } else if (card.scene_type ==1){
            String cube = "<img src='" + R.drawable.cube_middle + "'/><font color =#feb32b > x" + card.reward_counts + "</font>";
            Html.ImageGetter imageGetter = new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String source) {
                    int id = Integer.parseInt(source);
                    Drawable d = getResources().getDrawable(id);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    return d;
                }
            };
            topText.setText(Html.fromHtml(
                    card.title.replace("&&", memory)
                            .replace("##", percent)));
            topText.setTextColor(getResources().getColor(R.color.babyblue));
            bottomText.setText(Html.fromHtml(card.subtitle.replace("##", percent).replace("&&", memory) + "    " + cube, imageGetter, null));
            bottomText.setTextColor(getResources().getColor(R.color.babyblue));
            Drawable drawable = getResources().getDrawable(R.drawable.app_logo);
            drawable.setBounds(0, 0, Commons.dp2px(30), Commons.dp2px(30));
            titleView.setCompoundDrawables(drawable, null, null, null);
            titleView.setText(res.getString(R.string.app_name));
        }
    }

    /**
     * Returns the card JSON when it may be shown, otherwise null, and returns null without
     * reporting when the network is down or there is no application context. Showing needs every
     * one of: type is exit, a parseable card, more than one game start, at least interval_show
     * days since the last show, today differing from the stored recommend day, no ad flag, and at
     * least 30 seconds since app start.
     */
    public static String isNeedShowGameProblem(String type) {
        String jsonString = null;
        if (!NetUtil.isNetworkAvailable(GameApp.mContext))
            return jsonString;
        Context context = GameApp.mContext;
        if (context == null)
            return jsonString;
        int current = (int) (System.currentTimeMillis() / mMsec);
        int lastShowTime = SharePreferenceHelper.getInt("key_gameproblem_lastshowtime", 0);
        int startTimes = NativeUtil.getGameStartTimes();
        boolean isFirstStart = startTimes <= 1;
        int messRecomend = SharePreferenceHelper.getInt("key_gameproblem_mess_recommend", 0);
        boolean adShowed = SharePreferenceHelper.getBoolean("key_gameproblem_adshowed", false);
        int abName = 4;
        AppCardHelper appCardHelper = AppCardHelper.getInstance();
        String jsoncard = appCardHelper.getShowCardData(abName);
        boolean moreThanThirty = System.currentTimeMillis() - GameApp.getAppStartTime() >= 1000*30;
        AppCard card = null;
        // A JSON parse failure leaves card null, which blocks showing and adds code 9 to the
        // report.
        if (jsoncard != null) {
            JSONObject json_card = null;
            try {
                json_card = new JSONObject(jsoncard);
            } catch (JSONException e) {
            }
            if (json_card != null)
                card = new AppCard(json_card);
        }
        // For example, current 19005, lastShowTime 19003 and interval_show 2 pass the interval
        // check because 2 >= 2.
        if (TYPE_EXIT.equals(type) && null != card && !isFirstStart && current - lastShowTime >= card.interval_show && current != messRecomend && !adShowed && moreThanThirty) {
            jsonString = jsoncard;
        } else {
            String errorCode = "0";
            // on a first start the report is sent with the default code
            boolean checkReasons = true;
            if (TYPE_EXIT.equals(type) && isFirstStart) {
                checkReasons = false;
            }
            if (TYPE_HOME.equals(type) && isFirstStart) {
                checkReasons = false;
            }
            if (checkReasons) {
                // After the first start, home mode always reports "7". Any other type builds the
                // code from one digit per failing condition: 2 when the interval is not reached, 4
                // when today is the recommend day, 5 when the ad flag is set, 8 when under 30
                // seconds have passed, and 9 when there is no card. An ad flag within 30 seconds
                // of start and no card give "589".
                if (TYPE_HOME.equals(type)) {
                    errorCode = "7";
                }else {
                    String reasons = "";
                    if (null != card && current - lastShowTime < card.interval_show) {
                        reasons += "2";
                    }
                    if (current == messRecomend) {
                        reasons += "4";
                    }
                    if (adShowed) {
                        reasons += "5";
                    }
                    errorCode = reasons;
                    if (!moreThanThirty){
                        errorCode += "8";
                    }
                    if (null == card){
                        errorCode += "9";
                    }
                }
            }
            Intent intent = new Intent(GameApp.mContext, ReportService.class);
            intent.putExtra("command_start_report", "command_start_gameproblem_disproble");
            intent.putExtra("command_start_gameproblem_errorcode", errorCode);
            // Error type 2 marks exit mode and 3 any other type; without a card, ad type is "all"
            // and abname is the requested id 4 instead of the card's scene type.
            intent.putExtra("command_start_gameproblem_errortype", TYPE_EXIT.equals(type) ? 2 : 3);
            intent.putExtra("command_start_gameproblem_adtype", null == card ? "all" : card.pkg);
            intent.putExtra("command_start_gameproblem_abname", null == card ? abName : card.scene_type);
            GameApp.StartService(intent);
        }
        return jsonString;
    }

    /**
     * Must be called on a thread with a Looper, since the new Handler binds to it. After 100 ms it
     * starts GameProblemActivity from the application context, which needs FLAG_ACTIVITY_NEW_TASK,
     * and any exception from the launch is swallowed.
     */
    public static void showGameBoxlayout(final Context context, final int type, final String typeName) {
        final Context appContext = context.getApplicationContext();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent().setClass(appContext, GameProblemActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(TYPE, type).putExtra(TYPE_NAME, typeName);
                    appContext.startActivity(intent);
                } catch (Exception e) {
                }
            }
        }, 100);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Covers removal that does not go through closeLayout, so the receiver is not left
        // registered.
        unregisterHomeKeyReceiver();
        super.onDetachedFromWindow();
    }

    /**
     * Clearing the field makes later calls from closeLayout or onDetachedFromWindow do nothing; an
     * unregister failure is ignored.
     */
    private void unregisterHomeKeyReceiver() {
        if (homeKeyReceiver != null) {
            try {
                context.unregisterReceiver(homeKeyReceiver);
            } catch (Exception e) {
            }
            homeKeyReceiver = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Runs on both the down and up events of Back; the second call finds the receiver gone and
        // only repeats the finish. The event is still passed on to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            closeLayout();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        switch (vId) {
            case R.id.activity_gameproble_canclelbtn:
                closeLayout();
                break;
            case R.id.activity_gameproble_tryitbtn:
                // jumpType 2 opens card.url through Commons.showCMInPlayStore and any other value
                // opens it in WebViewActivity; the click is then recorded with the card's JSON
                // before the dialog closes.
                if (card.jumpType == 2) {
                    Commons.showCMInPlayStore(context, card.url);
                } else
                    WebViewActivity.StartWebViewActivity(context, card.url, 0);
                NativeUtil.setCardClick(card.toJson());
                closeLayout();
                break;
        }
    }

}
