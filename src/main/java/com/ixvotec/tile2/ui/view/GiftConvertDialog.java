/*
 * Shows a modal dialog for redeeming a gift code and applies the rewards the server returns.
 * showDialog builds it on the current activity; the OK button stays disabled until the field has
 * text, and tapping it sends the trimmed code to a background thread for requestConvertCode, then
 * posts the reply back to the UI thread for checkJson. checkJson validates the reply's status
 * flags, queues each positive reward onto the GL thread through NativeUtil and closes the dialog.
 * Progress is reported through NativeUtil.reportTabshowOfShare at each step.
 */
package com.ixvotec.tile2.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import dev.norvanex.app.AppActivity;
import com.ixvotec.tiles2.R;
import com.ixvotec.util.NativeUtil;
import com.ixvotec.util.NetUtil;
import com.ixvotec.util.concurrent.BackgroundThread;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftConvertDialog extends Dialog implements android.view.View.OnClickListener {
    private Context mContext;
    EditText mEdtCode;

    private static final String URL_CONVERT_CODE = "https://xxx/api/cdkeys?cdkey=%s";
    /**
     * Passed to addDiamonds as its first argument; the other reward calls take only an amount.
     */
    private static final int OPERATE_CODE_GIFT_CONVERT = 1507;
    public GiftConvertDialog(Context context) {
        super(context, R.style.dialog);
        mContext = context;

        // Clears the root background so only the layout's own drawables show around the content.
        getWindow().getDecorView().getRootView()
                .setBackgroundResource(android.R.color.transparent);
        //设置弹出框内容
        setContentView(R.layout.dialog_show_gift_convert);
        setCanceledOnTouchOutside(false);
        initViews();

        Window window = getWindow();
        final Activity act = AppActivity.getActivityRef();
        // Without a current activity the constructor stops here, leaving the window at its default
        // width.
        if(act == null){
            return;
        }
        Display display = act.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams =  window.getAttributes();
        // 90% of the display width, truncated: a 1080 px wide display gives 972 px.
        layoutParams.width = (int) (display.getWidth() * 0.90);
        window.setAttributes(layoutParams);
    }

    /**
     * Returns false when a status check fails or the reply is not JSON, true once rewards are
     * queued and the dialog is dismissed. The defaults make missing flags fail: a reply must carry
     * exists 1, used other than 1, expired other than 1 and started non-zero to pass.
     */
    private boolean checkJson(String jsonResult) {
        try {
            JSONObject result = new JSONObject(jsonResult);
            if (result.optInt("exists",0) != 1) {
                showToast(NativeUtil.getLanguageTextByKey("gift_invalid"));
                return false;
            }

            if (result.optInt("used",1) == 1) {
                showToast(NativeUtil.getLanguageTextByKey("gift_beenused"));
                return false;
            }

            if (result.optInt("expired",1) == 1) {
                showToast(NativeUtil.getLanguageTextByKey("gift_outofdate"));
                return false;
            }

            if (result.optInt("started",0) == 0) {
                showToast(NativeUtil.getLanguageTextByKey("gift_invalid"));
                return false;
            }

            // Each reward key defaults to 0 and only positive amounts are granted; the grant is
            // queued to the Cocos2d-x GL thread because checkJson itself runs on the UI thread.
            final int energies = result.optInt("TL",0);
            if (energies > 0) {
               Cocos2dxHelper.runOnGLThread(new Runnable() {
                   public void run() {
                       NativeUtil.addEnergys(energies);
                   }
               });
            }

            final int coins = result.optInt("JB",0);
            if (coins > 0) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run() {
                        NativeUtil.addGolds(coins);
                    }
                });
            }

            final int diamonds = result.optInt("ZS",0);
            if (diamonds > 0) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run() {
                        NativeUtil.addDiamonds(OPERATE_CODE_GIFT_CONVERT, diamonds);
                    }
                });
            }
            final int relives = result.optInt("FHX",0);
            if (relives > 0) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run() {
                        NativeUtil.addRelives(relives);
                    }
                });
            }
            final int ipMusicId = result.optInt("IPMusic",0);
            if (ipMusicId > 0) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run() {
                        NativeUtil.addIPMusic(ipMusicId);
                    }
                });
            }

            final int removeAds = result.optInt("QGG",0);
            if (removeAds > 0) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run() {
                        NativeUtil.addRemoveAds(removeAds);
                    }
                });
            }

            final int comMusicId = result.optInt("ComMusic",0);
            if (comMusicId > 0) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    public void run() {
                        NativeUtil.addComMusic(comMusicId);
                    }
                });
            }

            // The report fires when any of the seven rewards is positive, but the success toast
            // needs diamonds, coins or energies: a reply with only FHX 2 grants two relives and
            // reports, yet shows no toast.
            if ((relives + diamonds + coins + energies + ipMusicId + removeAds + comMusicId) > 0) {
                BackgroundThread.post(new Runnable() {
                    @Override
                    public void run() {
                        NativeUtil.reportTabshowOfShare(500, 5008, 3);
                    }
                });
                if ((diamonds + coins + energies) > 0) {
                    showToast(NativeUtil.getLanguageTextByKey("gift_exchangesuc"));
                }
            }
            // Reached only after all four checks pass, even when every amount is 0; a failed check
            // returns earlier and leaves the dialog open for another try.
            dismiss();
        }catch (JSONException jsonException) {
            // A malformed reply shows no toast and leaves the dialog open.
            jsonException.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * GET URL_CONVERT_CODE (host from the system property "giftConvert.url" when set) for the code;
     * null when the request fails.
     */
    private static String requestConvertCode(String code) {
        HttpURLConnection connection = null;
        try {
            // The property replaces the whole template, so it must keep one %s; the code is
            // form-encoded first, e.g. "AB 1" becomes "AB+1".
            String url = String.format(System.getProperty("giftConvert.url", URL_CONVERT_CODE), URLEncoder.encode(code, "UTF-8"));
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any non-200 status yields null, the same as a thrown exception, so the caller cannot
            // tell them apart.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                // The body is read in 1024-byte chunks until end of stream and decoded as UTF-8 as
                // a whole, so multibyte characters split across chunks stay intact.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static void showDialog() {
        final Activity act = AppActivity.getActivityRef();
        if(act == null){
            return;
        }
        new GiftConvertDialog(act).show();
    }

    /**
     * Can be called from any thread: the toast is posted to the activity's UI thread, and dropped
     * when no activity is available.
     */
    private void showToast(final String msg) {
        final Activity act = AppActivity.getActivityRef();
        if(act == null){
            return;
        }
        act.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            }
        });

    }

    void initViews() {
        MsgTextView title =  (MsgTextView) findViewById(R.id.title_textview);
        title.setText(NativeUtil.getLanguageTextByKey("gift_inputcode"));
        title.setTextSize(22);

        ImageView ivClose = (ImageView)findViewById(R.id.close_button);
        Button btnOk = (Button)findViewById(R.id.btn_ok);
        mEdtCode = (EditText)findViewById(R.id.edt_convert_code);
        ivClose.setOnClickListener(this);
        btnOk.setOnClickListener(this);
        // OK starts disabled and dimmed to half alpha until the watcher sees text.
        btnOk.setEnabled(false);
        btnOk.setAlpha(0.5f);
        btnOk.setText(NativeUtil.getLanguageTextByKey("gift_ok"));
        mEdtCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Tests the untrimmed text, so whitespace-only input enables OK even though
                // onClick trims it to an empty code before sending.
                if (!TextUtils.isEmpty(mEdtCode.getText().toString())) {
                    btnOk.setEnabled(true);
                    btnOk.setAlpha(1f);
                } else {
                    btnOk.setEnabled(false);
                    btnOk.setAlpha(0.5f);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_button:
                dismiss();
                break;
            case R.id.btn_ok:
                BackgroundThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // The tap is reported before the network check, so it is counted even when
                        // offline.
                        NativeUtil.reportTabshowOfShare(500, 5007, 2);
                    }
                });
                // Offline taps get a toast and a separate report and never reach the server.
                if (!NetUtil.isNetworkAvailable(mContext)) {
                    showToast(NativeUtil.getLanguageTextByKey("gift_network"));

                    BackgroundThread.post(new Runnable() {
                        @Override
                        public void run() {
                            NativeUtil.reportTabshowOfShare(500, 5008, 4);
                        }
                    });
                    break;
                }
                final String code = mEdtCode.getText().toString().trim();
                BackgroundThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // Network I/O runs on the background thread; a null reply covers timeout,
                        // non-200 status or any error, and only the network toast is shown.
                        final String reply = requestConvertCode(code);
                        if (reply == null) {
                            showToast(NativeUtil.getLanguageTextByKey("gift_network"));
                            return;
                        }
                        // Posting through the view returns to the UI thread, where checkJson can
                        // dismiss the dialog.
                        mEdtCode.post(new Runnable() {
                            @Override
                            public void run() {
                                checkJson(reply);
                            }
                        });
                    }
                });
                break;

            default:
                break;
        }
    }

    @Override
    public void show() {
        super.show();
        BackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                // Reported after super.show, so each display of the dialog is counted.
                NativeUtil.reportTabshowOfShare(500, 5007, 1);
            }
        });
    }
}
