/*
 * Shows text parsed as HTML in a font loaded from the app's assets, cutting off long text with an
 * ellipsis at the end. Each constructor calls applyStyle, which takes the font through the
 * overridden getTypeface.
 */
package com.ixvotec.tile2.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixvotec.tile2.GameApp;

public class MsgTextView extends TextView {
	private Typeface typeface;
	private String fontPath = "fonts/SofiaSansExtraCondensed.ttf";
	  
	public MsgTextView(Context paramContext) {
		super(paramContext);
		applyStyle();
	}

	public MsgTextView(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
		applyStyle();
	}

	public MsgTextView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
		super(paramContext, paramAttributeSet, paramInt);
		applyStyle();
	}

	private void applyStyle() {
		setTypeface(getTypeface());
		setEllipsize(TextUtils.TruncateAt.END);
	}

	// 字体相关
	@Override
	public Typeface getTypeface() {
		// Loads the font once and caches it; if the path is empty or loading yields null,
		// Typeface.DEFAULT is used.
		if (this.typeface == null) {
			if (!TextUtils.isEmpty(this.fontPath)) {
				this.typeface = Typeface.createFromAsset(GameApp.mContext.getAssets(),fontPath);
			}
			if (this.typeface == null) {
				this.typeface = Typeface.DEFAULT;
			}
		}
		return this.typeface;
	}

	/**
	 * This overloads setText rather than overriding it, so HTML parsing applies only to calls
	 * whose argument has the static type String.
	 */
	public void setText(String paramCharSequence) {
		super.setText(Html.fromHtml(paramCharSequence));
	}

}
