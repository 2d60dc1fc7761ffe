package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

/**
 * Small labelled thumbnail: the text view snapshot in the page slider, and the page thumbnail in
 * the HTML article view.
 */
public class PageSliderHTMLPreview extends LinearLayout {

	public ImageView image;
	private TextView mText;

	public PageSliderHTMLPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.page_slider_html_preview, this);
		image = (ImageView) findViewById(R.id.pageSliderHtmlPreviewImage);
		mText = (TextView) findViewById(R.id.txtPageSliderHtmlPreviewText);
	}

	public void setText(CharSequence text) {
		mText.setText(text);
	}

	/**
	 * Shows a copy of the bitmap without its top topOffset pixels (the caller may reuse the
	 * bitmap); null clears the image.
	 */
	public void updateImage(Bitmap bitmap, int topOffset) {
		if (bitmap == null) {
			image.setImageBitmap(null);
			return;
		}
		int top = Math.max(0, Math.min(topOffset, bitmap.getHeight() - 1));
		Bitmap copy = Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), bitmap.getHeight() - top);
		if (copy == bitmap) {
			copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
		image.setImageBitmap(copy);
	}
}
