/*
 * Compound view that inflates a layout holding a text view, an image button and a spacer view into
 * itself, then styles the text and button from XML attributes or built-in defaults. All
 * constructors lead into init, which runs after the field initializers, so mAttributes already
 * holds the defaults when XML values overwrite them. During measuring, the button and the spacer
 * are both forced to one width: the button's height in square mode, or its natural width
 * otherwise. Callers change the text through setTextValue and handle the button through
 * setOnButtonClickListener.
 */
package lorsanix.com.readupandroid.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import lorsanix.com.readupandroid.R;

public class ButtonTextView extends LinearLayout {

	private Attributes mAttributes = new Attributes();

	private TextView mTextView;
	private ImageButton mButton;

	/**
	 * Starting values that XML attributes override; as an inner class it reads dimensions through
	 * the enclosing view's getResources.
	 */
	private class Attributes {
		public int buttonSrcId = R.drawable.ic_drawer;
		public int buttonPadding = getResources().getDimensionPixelSize(
				R.dimen.size_pico);
		public boolean buttonSquare = true;

		public int textColor = 0xFFFFFFFF;
		public int textMaxLines = 1;
		/**
		 * A value of -1, or any value up to 0, means no fixed line count, because init calls
		 * setLines only for positive values.
		 */
		public int textLines = -1;
		public int textPadding = getResources().getDimensionPixelSize(
				R.dimen.size_small);

		public int textResId = R.string.drawer_username_default;
		public int textSize = getResources().getDimensionPixelSize(
				R.dimen.text_medium);
	}

	public ButtonTextView(Context context) {
		super(context);
		init(context, null);
	}

	public ButtonTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ButtonTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private View mDummyView;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured first so the button's measured height and width exist before the
		// widths are forced from them.
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		int newDummyWidth = 0;
		int newButtonWidth = 0;

		// For example, a button measured 48 px tall becomes 48 px wide in square mode, and the
		// spacer view is given the same 48 px.
		if (mAttributes.buttonSquare) {
			newDummyWidth = mButton.getMeasuredHeight();
			newButtonWidth = newDummyWidth;
		} else {
			newDummyWidth = mButton.getMeasuredWidth();
			newButtonWidth = newDummyWidth;
		}

		LayoutParams dummyLp = (LayoutParams) mDummyView.getLayoutParams();
		dummyLp.width = newDummyWidth;

		LayoutParams buttonLp = (LayoutParams) mButton.getLayoutParams();
		buttonLp.width = newButtonWidth;

		// The parent pass measures again with the updated layout params, so the forced widths take
		// effect in this same measure.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void init(Context context, AttributeSet attrs) {
		inflate(context, R.layout.button_text_view, this);

		if (attrs != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.ButtonTextView);
			mAttributes.textResId = typedArray.getResourceId(R.styleable.ButtonTextView_btv_a_text,
					R.string.drawer_username_default);

			// Without a buttonSrc attribute the XML path falls back to ic_menu_down_arrow, while a
			// view built from code keeps the ic_drawer field default.
			mAttributes.buttonSrcId = typedArray.getResourceId(R.styleable.ButtonTextView_btv_f_buttonSrc,
					R.drawable.ic_menu_down_arrow);
			mAttributes.buttonPadding = typedArray.getDimensionPixelSize(R.styleable.ButtonTextView_btv_g_buttonPadding,
					getResources().getDimensionPixelSize(R.dimen.size_pico));
			mAttributes.buttonSquare = typedArray.getBoolean(R.styleable.ButtonTextView_btv_h_buttonSquare, true);

			mAttributes.textMaxLines = typedArray.getInteger(R.styleable.ButtonTextView_btv_b_maxLines, 1);
			mAttributes.textLines = typedArray.getInteger(R.styleable.ButtonTextView_btv_c_lines, -1);
			mAttributes.textColor = typedArray.getColor(R.styleable.ButtonTextView_btv_d_textColor, 0xFFFFFFFF);
			mAttributes.textSize = typedArray.getDimensionPixelSize(R.styleable.ButtonTextView_btv_e_textSize,
					getResources().getDimensionPixelSize(R.dimen.text_medium));
			mAttributes.textPadding = typedArray.getDimensionPixelSize(R.styleable.ButtonTextView_btv_i_textPadding,
					getResources().getDimensionPixelSize(R.dimen.size_small));

			typedArray.recycle();
		}

		mTextView = (TextView) findViewById(R.id.button_text);
		mButton = (ImageButton) findViewById(R.id.button_text_button);
		mDummyView = findViewById(R.id.button_text_dummy);

		mTextView.setText(mAttributes.textResId);
		mTextView.setMaxLines(mAttributes.textMaxLines);
		if(mAttributes.textLines > 0)
			mTextView.setLines(mAttributes.textLines);
		mTextView.setTextColor(mAttributes.textColor);
		// textSize already holds pixels from getDimensionPixelSize, hence the pixel unit rather
		// than sp.
		mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mAttributes.textSize);

		mTextView.setPadding(mAttributes.textPadding, mAttributes.textPadding,
				mAttributes.textPadding, mAttributes.textPadding);

		mButton.setImageResource(mAttributes.buttonSrcId);
		mButton.setPadding(mAttributes.buttonPadding, mAttributes.buttonPadding,
				mAttributes.buttonPadding, mAttributes.buttonPadding);
	}

	public void setTextValue(CharSequence text) {
		mTextView.setText(text);
	}

	public void setOnButtonClickListener(OnClickListener listener) {
		mButton.setOnClickListener(listener);
	}

}
