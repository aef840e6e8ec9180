package jp.co.sollevel.miraitb;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * 絵の代わり: 単色の図形 (res/drawable の &lt;drawable class="jp.co.sollevel.miraitb.LabelDrawable"&gt;、中身は &lt;shape&gt; と同じ)
 * の中央に android:text の語を android:textColor で書く
 */
public class LabelDrawable extends GradientDrawable {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String mText;

	@Override
	public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
			throws XmlPullParserException, IOException {
		// 属性は子要素を読む前に (attrs は parser そのもの)
		mText = attrs.getAttributeValue(ANDROID_NS, "text");
		mPaint.setColor(attrs.getAttributeIntValue(ANDROID_NS, "textColor", 0xFFFFFFFF));
		super.inflate(r, parser, attrs, theme);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Rect bounds = getBounds();
		// 語は図形の高さの 4 割、長ければ幅の 9 割に縮める
		float size = bounds.height() * 0.4f;
		mPaint.setTextSize(size);
		float width = mPaint.measureText(mText);
		if (width > bounds.width() * 0.9f) {
			mPaint.setTextSize(size * bounds.width() * 0.9f / width);
		}
		canvas.drawText(mText, bounds.exactCenterX(), bounds.exactCenterY() - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
	}

	/** 語は状態 (ConstantState) に無いため、Resources のキャッシュから語の無い複製を作らせない */
	@Override
	public ConstantState getConstantState() {
		return null;
	}
}
