/*
 * Shows a centred dialog with a title, a close button, an OK button and one text field, and
 * reports the outcome to native code through NativeUtil.onEditTextDone on the Cocos2d-x GL thread.
 * The constructor stores the settings and strips symbols from the starting text. onCreate sizes
 * the window and calls setupViews, which wires the views from those fields. OK reports the field's
 * current text. Close and Back report the stripped starting text, so leaving that way discards
 * edits. The OK button stays disabled while the field holds only whitespace.
 */
package com.ixvotec.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvotec.tile2.GameApp;
import com.ixvotec.tiles2.R;
import com.ixvotec.util.NativeUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxHelper;

public class EditTextDialog extends Dialog
{
    private InputType inputType;
    private EditText editText;
    private TextView titleView;
    /**
     * Starting text with symbols already stripped; close and Back report this value.
     */
    private String previousText;
    private String title;
    private Button okButton;
    /**
     * In this dialog it only chooses the font applied in setupViews; there are no per-edit
     * updates.
     */
    private boolean updatePerInput;
    /**
     * Zero or less leaves the default 20-character cap in place.
     */
    private int lengthLimit;
    private final Pattern symbolPattern = Pattern.compile("[\\p{S}]+|[\\p{P}]+");

    public enum InputType
    {
        NUMBER(1),
        ALPHABET_NUMBER(2),
        NO_LIMIT(3),
        ;

        private int code;

        InputType(int code){
            this.code = code;
        }

        public static InputType valueOf(int code){
            switch (code)
            {
                case 1:
                    return NUMBER;
                case 2:
                    return ALPHABET_NUMBER;
                case 3:
                    return NO_LIMIT;
                default:
                    throw new IllegalArgumentException("");
            }
        }
    }

    /**
     * Strips symbols and punctuation from the starting text, for example "Hi, Bob!" becomes "Hi
     * Bob". previousText must be non-null, because isPlainText calls isEmpty on it.
     */
    public EditTextDialog(Context context, InputType inputType, String title,
                          String previousText, int lengthLimit, boolean updatePerInput){
        super(context);
        this.inputType = inputType;
        this.title = title;
        this.previousText = isPlainText(previousText) ? previousText : previousText.replaceAll(symbolPattern.pattern(), "");
        this.lengthLimit = lengthLimit;
        this.updatePerInput = updatePerInput;
    }

    private void setupViews(){
        titleView = findViewById(R.id.title_textview);
        if (title != null){
            titleView.setText(title);
        }
        ImageView closeBtn = findViewById(R.id.close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAndDismiss();
            }
        });
        // Returning false lets the click still reach the click listener; the alpha change only
        // gives feedback while the button is pressed.
        closeBtn.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        view.setAlpha(0.7f);
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setAlpha(1f);
                        break;
                }
                return false;
            }
        });

        okButton = findViewById(R.id.btn_ok);
        // Unlike close, OK reports what the field holds. The text is read when the runnable runs
        // on the GL thread.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        NativeUtil.onEditTextDone(editText.getText().toString());
                    }
                });
                dismiss();
            }
        });
        okButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        view.setAlpha(0.8F);
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setAlpha(1F);
                        break;
                }
                return false;
            }
        });
        // Sets the initial OK state directly, because the watcher is attached after setText and
        // does not see the starting text. "   " disables OK at half alpha.
        if (previousText.replaceAll("\\s+", "").isEmpty()){
            okButton.setEnabled(false);
            okButton.setAlpha(0.5F);
        } else {
            okButton.setEnabled(true);
            okButton.setAlpha(1);
        }
        okButton.setText(R.string.dialog_btn_ok);

        editText = findViewById(R.id.edt_convert_code);
        // A default cap of 20 characters. Because setFilters replaces the list, the lengthLimit
        // filter below takes its place when lengthLimit is greater than 0.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        if (inputType != null){
            applyInputType(inputType);
        }
        editText.setHintTextColor(0xFF96B3C5);

        // The hint is formatted with lengthLimit even when it is zero or less.
        String hint = String.format(NativeUtil.getLanguageTextByKey("favorites_diy_txt10"), lengthLimit);
        editText.setHint(hint);

        if (lengthLimit > 0){
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(lengthLimit)});
        }
        editText.setText(previousText);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            // Stripping here applies to every input type. "a!" becomes "a"; the setText call
            // re-enters the watcher, which takes the else branch and enables OK for "a".
            @Override
            public void afterTextChanged(Editable s)
            {
                String text = editText.getText().toString();
                if (!isPlainText(text)){
                    String filtered = text.replaceAll(symbolPattern.pattern(), "");
                    editText.setText(filtered);
                    editText.setSelection(filtered.length());
                } else {
                    if (!TextUtils.isEmpty(text.replaceAll("\\s+", ""))){
                        okButton.setEnabled(true);
                        okButton.setAlpha(1.0F);
                    } else {
                        okButton.setEnabled(false);
                        okButton.setAlpha(0.5F);
                    }
                }
            }
        });

        editText.requestFocus();
        // Called after titleView and okButton are found; applyFont skips any view that is still
        // null.
        if (updatePerInput){
            applyFont();
        }
    }

    private boolean isPlainText(String text){
        boolean plainText = true;
        if (!text.isEmpty()){
            Matcher matcher = symbolPattern.matcher(text);
            plainText = !matcher.find();
        }
        return plainText;
    }

    /**
     * Loads the typeface from assets through GameApp.mContext on each call; 28 is in scaled
     * pixels, the default unit of setTextSize.
     */
    private void applyFont()
    {
        Context context = GameApp.mContext;
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/SofiaSansExtraCondensed.ttf");
        if (titleView != null){
            titleView.setTypeface(typeface);
            titleView.setTextSize(28);
        }

        if (okButton != null) {
            okButton.setTypeface(typeface);
            okButton.setTextSize(28);
        }
    }

    /**
     * ALPHABET_NUMBER restricts key input to ASCII letters and digits; NUMBER allows digits and a
     * decimal point but no sign. The watcher strips any symbols the key listener does not block.
     */
    private void applyInputType(InputType inputType)
    {
        if (editText != null){
            switch (inputType)
            {
                case NUMBER:
                    editText.setKeyListener(DigitsKeyListener.getInstance(false, true));
                    break;
                case ALPHABET_NUMBER:
                    editText.setKeyListener(DigitsKeyListener.getInstance("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"));
                    break;
                case NO_LIMIT:
                    editText.setKeyListener(TextKeyListener.getInstance());
                    break;
            }
        }
    }

    /**
     * Nothing is shown for a null activity. Unlike EditTextBottom, no static reference is kept.
     */
    public static void show(Activity activity, String title, String previousText, InputType inputType, int lengthLimit, boolean updatePerInput){
        if (activity == null) return;
        EditTextDialog dialog = new EditTextDialog(activity, inputType, title, previousText, lengthLimit, updatePerInput);
        dialog.show();
    }

    /**
     * Reports previousText rather than the field, so the close button and Back leave the native
     * value as it was on open.
     */
    private void submitAndDismiss(){
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run()
            {
                NativeUtil.onEditTextDone(previousText);
            }
        });
        dismiss();
    }

    @Override
    public void onBackPressed()
    {
        // The Dialog default cancels the dialog first; the starting text is reported afterwards
        // all the same.
        super.onBackPressed();
        submitAndDismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_text);
        Window window = getWindow();
        View rootView = window.getDecorView().getRootView();
        rootView.setBackgroundResource(android.R.color.transparent);
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

        WindowManager.LayoutParams wlp = window.getAttributes();
        // For a screen 1080 px wide, the dialog is 972 px wide.
        wlp.width = (int) (screenWidth * 0.9);
        window.setAttributes(wlp);
        // A tap outside is ignored, so only close, OK and Back end the dialog.
        setCanceledOnTouchOutside(false);
        setupViews();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // As in EditTextBottom, the keyboard request runs 100 ms after onStart rather than inside
        // it.
        editText.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        InputMethodManager inputMethodManager = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard however it was shown, including after a tap on the text field.
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

}
