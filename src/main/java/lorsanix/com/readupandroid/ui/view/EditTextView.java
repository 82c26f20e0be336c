package lorsanix.com.readupandroid.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * An editable text field with an edit icon at its end; a tap on the icon puts the cursor in the
 * field. A locked field shows its text but cannot be edited. The layout's android:hint and
 * android:inputType are passed to the inner EditText.
 */
public class EditTextView extends LinearLayout {

    /**
     * Framework attributes read from the layout, in ascending id order as obtainStyledAttributes
     * needs.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.hint, android.R.attr.inputType};
    private static final int ATTR_HINT = 0;
    private static final int ATTR_INPUT_TYPE = 1;

    private EditText mEditText;
    private ImageView mIcon;
    /**
     * The EditText's own key listener, put back when the field is unlocked.
     */
    private KeyListener mKeyListener;
    private boolean mLocked = false;

    public EditTextView(Context context) {
        this(context, null);
    }

    public EditTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mEditText = new EditText(context);
        mEditText.setSingleLine(true);
        addView(mEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mIcon = new ImageView(context);
        mIcon.setImageResource(android.R.drawable.ic_menu_edit);
        mIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(mIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mLocked) {
                    mEditText.requestFocus();
                    mEditText.setSelection(mEditText.length());
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
        });

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ATTRS);
            CharSequence hint = typedArray.getText(ATTR_HINT);
            if (hint != null) {
                mEditText.setHint(hint);
            }
            int inputType = typedArray.getInt(ATTR_INPUT_TYPE, InputType.TYPE_NULL);
            if (inputType != InputType.TYPE_NULL) {
                mEditText.setInputType(inputType);
            }
            typedArray.recycle();
        }

        mKeyListener = mEditText.getKeyListener();
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    /**
     * The current text, never null.
     */
    public String getText() {
        return mEditText.getText().toString();
    }

    /**
     * A locked field keeps showing its text but takes no focus or typing; unlocking makes it
     * editable again.
     */
    public void setLocked(boolean locked) {
        mLocked = locked;
        if (locked) {
            mEditText.clearFocus();
            mEditText.setKeyListener(null);
            mEditText.setFocusable(false);
            mEditText.setCursorVisible(false);
        } else {
            mEditText.setKeyListener(mKeyListener);
            mEditText.setFocusableInTouchMode(true);
            mEditText.setCursorVisible(true);
        }
        mIcon.setEnabled(!locked);
    }

    /**
     * Removes the edit icon, e.g. for a field the user may not change.
     */
    public void clearAndHideIcons() {
        mIcon.setImageDrawable(null);
        mIcon.setOnClickListener(null);
        mIcon.setVisibility(GONE);
    }
}
