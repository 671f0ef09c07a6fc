/*
 * Shows a full-width, bottom-anchored dialog holding one text field and reports its text to native
 * game code through NativeUtil, always posted to the Cocos2d-x GL thread. The static show method
 * sets the fields, then shows the dialog, and onCreate builds the views from them in setupViews.
 * OK or the IME Done key, Back, and a tap outside each post a final text, hide the keyboard and
 * dismiss. onStop then posts a done signal. A static reference to the shown dialog lets
 * dismissInstance close it the same way Back does.
 */
package com.ixvotec.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.ixvotec.tiles2.R;
import com.ixvotec.util.NativeUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxHelper;

public class EditTextBottom extends Dialog
{
    private InputType inputType;
    private EditText editText;
    /**
     * Text put in the field on open. When updatePerInput is false, Back and cancel report it
     * instead of the edited text, and onStop compares the final text against it.
     */
    private String previousText;
    /**
     * When true, every edit is posted to native code, and Back or cancel report the current text
     * rather than previousText.
     */
    private boolean updatePerInput;
    /**
     * Zero or less means no length filter and an empty hint.
     */
    private int lengthLimit;
    /**
     * Matches a run of Unicode symbol characters or a run of punctuation. isPlainText and the
     * stripping in the watcher both use it, so both agree on what counts as a symbol.
     */
    private static Pattern symbolPattern = Pattern.compile("[\\p{S}]+|[\\p{P}]+");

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

        /**
         * Maps the integer code to a constant, for example 2 to ALPHABET_NUMBER. Any value outside
         * 1 to 3 throws. It overloads the String-based valueOf the enum already has.
         */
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

    public EditTextBottom(Context context)
    {
        super(context);
    }

    /**
     * Runs from onCreate after the layout is set, so the fields that show() set must already be in
     * place; this method only copies them onto the views.
     */
    private void setupViews(){
        Button okBtn = findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        okBtn.setEnabled(true);
        okBtn.setAlpha(1);
        okBtn.setText(R.string.dialog_btn_ok);

        editText = findViewById(R.id.edt_convert_code);
        // setFilters replaces the whole filter list, so this length cap is the only filter on the
        // field.
        if (lengthLimit > 0){
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(lengthLimit)});
        }
        if (inputType != null){
            setInputType(inputType);
        }
        editText.setHintTextColor(0xFF96B3C5);

        // Without a limit the hint stays empty. With a limit of 12, the localized format string
        // gets 12 for its placeholder.
        String hint = "";
        if (lengthLimit > 0) {
            hint = String.format(NativeUtil.getLanguageTextByKey("search_bar_text_limit"), lengthLimit);
        }
        editText.setHint(hint);
        // The text is set before the watcher is attached, so the starting text is neither stripped
        // nor sent to native code.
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

            @Override
            public void afterTextChanged(Editable s)
            {
                // Only ALPHABET_NUMBER strips symbols here, because its key listener accepts any
                // text. "ab!c" becomes "abc" with the cursor at 3. The setText call re-enters this
                // method, which then finds plain text and leaves it alone.
                if (inputType == InputType.ALPHABET_NUMBER) {
                    String text = editText.getText().toString();
                    if (!isPlainText(text)){
                        String filtered = text.replaceAll(symbolPattern.pattern(), "");
                        editText.setText(filtered);
                        editText.setSelection(filtered.length());
                    }
                }

                // Every change is queued to the GL thread. The text is read here on the UI
                // thread, so each runnable carries the text of its own edit.
                if (updatePerInput){
                    final String updated = editText.getText().toString();
                    Cocos2dxHelper.runOnGLThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            NativeUtil.onEditTextUpdate(updated);
                        }
                    });
                }
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The IME Done action behaves exactly like the OK button; other actions fall
                // through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    submit();
                    return true;
                }
                return false;
            }
        });

        // Focus plus an IME request through the insets controller; onStart also asks for the
        // keyboard after a delay.
        editText.requestFocus();
        Window window = getWindow();
        if (window != null){
            WindowInsetsControllerCompat controllerCompat = WindowCompat.getInsetsController(window, editText);
            controllerCompat.show(WindowInsetsCompat.Type.ime());
        }
    }

    /**
     * Empty text counts as plain. Otherwise the text is plain only when it has no symbol or
     * punctuation, so spaces and letters outside ASCII pass.
     */
    private static boolean isPlainText(String text){
        boolean plainText = true;
        if (!text.isEmpty()){
            Matcher matcher = symbolPattern.matcher(text);
            plainText = !matcher.find();
        }
        return plainText;
    }

    /**
     * The setters run before dialog.show() because show triggers onCreate, which reads them. A
     * null activity returns without showing anything, and current is set only after show.
     */
    public static void show(Activity activity, String previousText, InputType inputType, int lengthLimit,
                            boolean updatePerInput){
        if (activity == null) return;
        EditTextBottom dialog = new EditTextBottom(activity);
        dialog.setInputType(inputType);
        dialog.setPreviousText(previousText);
        dialog.setLengthLimit(lengthLimit);
        dialog.setUpdatePerInput(updatePerInput);
        dialog.show();
        current = dialog;
    }

    /**
     * Sends the current text whatever updatePerInput is, then hides the keyboard and dismisses.
     * The text is read on the UI thread before the runnable is queued.
     */
    void submit(){
        final String text = editText.getText().toString();
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run()
            {
                NativeUtil.onEditTextUpdate(text);
            }
        });

        // The window token is null once the field is detached, so the keyboard is hidden only
        // while the field is attached.
        if (editText != null && editText.getWindowToken() != null){
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        dismiss();
    }

    /**
     * Does not call super, so the cancel listener does not fire for Back; this method posts the
     * text itself. dismissInstance also comes through here.
     */
    @Override
    public void onBackPressed()
    {
        // With per-input updates off, the native side receives previousText back, so Back leaves
        // it with the value it had before editing.
        final String text = isUpdatePerInput() ? editText.getText().toString() : previousText;
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run()
            {
                NativeUtil.onEditTextUpdate(text);
            }
        });

        if (editText != null && editText.getWindowToken() != null){
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        View rootView = window.getDecorView().getRootView();
        rootView.setBackgroundResource(android.R.color.transparent);
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;

        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = screenWidth;
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);

        setContentView(R.layout.bottom_edittext);
        // A tap outside cancels the dialog, and the listener below repeats the Back behaviour for
        // that case.
        setCanceledOnTouchOutside(true);
        setOnCancelListener(new OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                final String text = isUpdatePerInput() ? editText.getText().toString() : previousText;
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        NativeUtil.onEditTextUpdate(text);
                    }
                });

                if (editText != null && editText.getWindowToken() != null){
                    InputMethodManager inputMethodManager = (InputMethodManager)
                            getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }

                dismiss();
            }
        });

        setupViews();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard request is posted to run 100 ms later instead of being made directly in
        // onStart.
        editText.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }

    /**
     * Runs after every closing path. It queues the done signal first and, only when the final text
     * equals previousText, queues that text again. Both run on the GL thread in that order, after
     * anything the closing path already queued.
     */
    @Override
    protected void onStop()
    {
        if (editText != null && editText.getWindowToken() != null){
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }

        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                NativeUtil.onEditTextUpdateDone();
            }
        });
        final String text = editText.getText().toString();
        if (text.equals(previousText)){
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run()
                {
                    NativeUtil.onEditTextUpdate(text);
                }
            });
        }
        super.onStop();
        // Cleared on stop; after this, dismissInstance does nothing until show runs again.
        current = null;
    }

    /**
     * Stores the type and applies its key listener at once if the views exist; otherwise
     * setupViews applies it. NUMBER allows digits and a decimal point but no sign. ALPHABET_NUMBER
     * and NO_LIMIT get the same listener, and ALPHABET_NUMBER relies on the watcher's stripping
     * instead.
     */
    public void setInputType(InputType inputType)
    {
        this.inputType = inputType;
        if (editText != null){
            switch (inputType)
            {
                case NUMBER:
                    editText.setKeyListener(DigitsKeyListener.getInstance(false, true));
                    break;
                case ALPHABET_NUMBER:
                    editText.setKeyListener(TextKeyListener.getInstance());
                    break;
                case NO_LIMIT:
                    editText.setKeyListener(TextKeyListener.getInstance());
                    break;
            }
        }
    }

    public void setLengthLimit(int lengthLimit)
    {
        this.lengthLimit = lengthLimit;
    }

    public void setPreviousText(String previousText)
    {
        this.previousText = previousText;
    }

    public void setUpdatePerInput(boolean updatePerInput)
    {
        this.updatePerInput = updatePerInput;
    }



    /**
     * Set by show. It is static so dismissInstance can reach the open dialog without a reference
     * to it.
     */
    private static EditTextBottom current = null;
    /**
     * Closes through onBackPressed, so native code gets the same text it would get from Back.
     */
    public static void dismissInstance(){
        if (current != null){
            current.onBackPressed();
        }
    }

    private boolean isUpdatePerInput()
    {
        return updatePerInput;
    }
}
