/*
 * Shows a greeting card screen over a full-size background decoded from an asset. It lets the user
 * type a blessing and, on share, saves a PNG snapshot of the card view to the app's files
 * directory, then hands that path to ShareHelper. onCreate exits early when AppActivity has no
 * registered activity. Otherwise it inflates the layout, runs bindViews and then setupTexts, in
 * that order. The static uploadTrackTag is 1 while the screen is set up and -1 after finish. Both
 * bitmaps are recycled in onDestroy.
 */
package com.ixvotec.tile2.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvotec.share.ShareCommons;
import com.ixvotec.share.ShareHelper;
import com.ixvotec.tiles2.R;
import com.ixvotec.util.CMLog;
import com.ixvotec.util.FileUtils;
import com.ixvotec.util.HttpUtil;
import com.ixvotec.util.MemUtil;
import com.ixvotec.util.NativeUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dev.norvanex.app.AppActivity;

public class ChristmasShareActivity extends Activity implements View.OnClickListener
{
	/**
	 * Static, so other code can read it without an instance: setupTexts sets it to 1 and every
	 * finish resets it to -1.
	 */
	public static int uploadTrackTag = -1;

    /**
     * Time of the last share that passed the throttle; starting at 0 means the first click always
     * passes, since now minus 0 exceeds 800.
     */
    private long lastShareTime = 0;

    public static void invokeActivity(Context context)
    {
        Intent i = new Intent(context, ChristmasShareActivity.class);
        context.startActivity(i);
    }

    private View shareView;

    private TextView wordsText;
    private ImageView closeButton;
    private TextView shareButton;
    private RelativeLayout cdLayout;
    private EditText blessingInput;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        CMLog.debug( "ChristmasShareActivity", "onCreate");

        // Bails out before setContentView, so bindViews never runs here and the view fields stay
        // null for this instance.
        if(AppActivity.getActivityRef() == null)
        {
            finish();
            return;
        }
        setContentView(R.layout.activity_christmas);

		bindViews();
        setupTexts();
    }

    /**
     * Depends on bindViews having filled the view fields first.
     */
    void setupTexts() {
        wordsText.setText(NativeUtil.getLanguageTextByKey("easter_collect_share"));
        shareButton.setText(NativeUtil.getLanguageTextByKey("shareh5_cm_button_valentine"));
        blessingInput.setHint(NativeUtil.getLanguageTextByKey("share_xmas_sb"));

        uploadTrackTag = 1;
    }

    void bindViews() {
        wordsText = (TextView)findViewById(R.id.img_words);
        closeButton = (ImageView)findViewById(R.id.img_btn_close);
        shareButton = (TextView) findViewById(R.id.btn_share);
        cdLayout = (RelativeLayout)findViewById(R.id.img_CD);
        blessingInput = (EditText)findViewById(R.id.edt_send_bless_to);
        shareView = findViewById(R.id.christmas_share);

        shareButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // Kept in a field so onDestroy can recycle it; if decoding failed this is null and the
        // drawable wraps null.
        backgroundBitmap = loadBackgroundBitmap();
        shareView.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
    }

    private Bitmap backgroundBitmap;
    /**
     * Uses a region decoder with a rectangle equal to the whole image and default options, so the
     * full image is decoded; returns null on IOException, and the stream is closed in every case.
     */
    private Bitmap loadBackgroundBitmap() {
        Bitmap bg = null;
        InputStream stream = null;
        try {
            stream = getAssets().open("res/UI/ActivityMap/bg_map.png");
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(stream, false);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            Rect rect = new Rect(0, 0, decoder.getWidth(), decoder.getHeight());
            bg = decoder.decodeRegion(rect, opts);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            FileUtils.close(stream);
        }
        return bg;
    }

    @Override
    public void finish() {
    	CMLog.debug("ChristmasShareActivity", "finish");
    	
    	// Runs on every finish, including the early one from onCreate.
    	uploadTrackTag = -1;
    	super.finish();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so that flows started by ShareHelper receive their results.
		ShareHelper.getInstance().onActivityResult(requestCode, resultCode, data);
	}	
    
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_share) {
            // The UUID and the blessing upload run on every click, before the throttle check, so
            // they happen even when the share itself is skipped.
            ShareCommons.generateNewShareUUID();
            HttpUtil.uploadChristmasCardInfoForComposePicture(blessingInput.getText().toString());
            // The buttons are hidden only around the capture so the saved image leaves them out,
            // then shown again at once.
            hideShareControls();
            String filePath = saveScreenCapture();
            showShareControls();
            long now = System.currentTimeMillis();
            // Example: clicks at 1000 and 1500 ms differ by 500, which is not over 800, so the
            // second is skipped; a click at 1900 differs by 900 and shares. filePath may be null
            // here and is passed on as is.
            if ((now - lastShareTime) > shareIntervalMs) {
                lastShareTime = now;
                ShareHelper.getInstance().christmasCardShare(16, filePath);
            }
        } else if (id == R.id.img_btn_close) {
            finish();
        }
    }
	
	/**
	 * Minimum gap in milliseconds between two accepted shares.
	 */
	private static int shareIntervalMs = 800;

    private void hideShareControls() {
        shareButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);

    }

    private void showShareControls() {
        shareButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }

    private Bitmap captureBitmap;
    /**
     * Returns the saved file path, or null on any failure; names carry second resolution, so two
     * captures in the same second write the same file.
     */
    private String saveScreenCapture() {
		boolean ok = true;
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
		String fullPath = getFilesDir().getAbsolutePath() + "/screenCap" +
				fmt.format(new Date()) + ".png";

		shareView.setDrawingCacheEnabled(true);
		shareView.buildDrawingCache();
		// Kept in a field so onDestroy can recycle it.
		captureBitmap = shareView.getDrawingCache();

		if (captureBitmap != null) {
			// try-with-resources closes the stream; any exception, including one from compress,
			// turns the result into null.
			try (FileOutputStream out = new FileOutputStream(fullPath)) {
				captureBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

				CMLog.debug("ChristmasShareActivity", "filePath:" + fullPath
						+ "output  done.");
			} catch (Exception e) {
				e.printStackTrace();
				ok = false;
			}
		} else {
			CMLog.debug("ChristmasShareActivity", "bitmap  is NULL !");
			ok = false;
		}
		if (!ok)
			fullPath = null;
		return fullPath;
	}

    @Override
    protected void onDestroy() {
    	// Recycles only a live bitmap and clears the field so it is not touched again.
    	if(backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
    		backgroundBitmap.recycle();
        	backgroundBitmap = null;
    		System.gc();
    	}

        if(captureBitmap != null && !captureBitmap.isRecycled()) {
            captureBitmap.recycle();
            captureBitmap = null;
            System.gc();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
		// Reapplied on both resume and pause so the bars are hidden again after the window comes
		// back.
		applyImmersiveMode();
		CMLog.debug("ChristmasShareActivity", "onResume");
		MemUtil.log("ChristmasShareActivity onResume ", this);
    }

    @Override
    protected void onPause() {
        super.onPause();
		applyImmersiveMode();
		MemUtil.log("ChristmasShareActivity onPause", this);
    }

    private void applyImmersiveMode() {
        // Limited to API 19 and above, where SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists.
        if(Build.VERSION.SDK_INT > 18) {
            //hidden navigation status bar
            View decorView = getWindow().getDecorView();

            // This first value is replaced at once by the full flag set applied below.
            int uiOption = 8;
            decorView.setSystemUiVisibility(uiOption);
            uiOption = View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            decorView.setSystemUiVisibility(uiOption);
        }
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity, rather than being consumed by a child view,
		// dismisses the keyboard opened for the blessing input.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(blessingInput.getWindowToken(), 0);

		return super.onTouchEvent(event);
	}
}
