/*
 * Part of a small working replacement for the "steppers" library (me.drozdzynski.library.steppers),
 * which can't be had. A vertical stepper built in code (no layout files): it shows one step at a
 * time, first the step's label and sub-label, then the step's fragment in a container with a
 * generated view id (added through the FragmentManager given in the Config), then a button bar with
 * Cancel and Continue (Finish on the last step). Continue moves to the next step; Finish calls the
 * OnFinishAction and stays on the last step; Cancel calls the OnCancelAction on any step.
 * Call setConfig and setItems, then build.
 *
 * When the activity is recreated, its FragmentManager brings back the step fragment that was shown;
 * build() then takes that fragment's container id and step again, so that fragment finds its
 * container and the stepper goes on from the same step.
 */
package me.drozdzynski.library.steppers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SteppersView extends LinearLayout {

    private static final String STEP_TAG_PREFIX = "SteppersView:step:";

    private static final int COLOR_BACKGROUND = Color.WHITE;
    private static final int COLOR_LABEL = Color.parseColor("#212121");
    private static final int COLOR_SUB_LABEL = Color.parseColor("#616161");
    private static final int COLOR_POSITIVE = Color.parseColor("#3F51B5");
    private static final int COLOR_POSITIVE_DISABLED = Color.parseColor("#BDBDBD");
    private static final int COLOR_NEGATIVE = Color.parseColor("#EEEEEE");

    private Config mConfig;
    private final List<SteppersItem> mItems = new ArrayList<>();
    private int mCurrentStep;

    private TextView mLabelView;
    private TextView mSubLabelView;
    private FrameLayout mContainer;
    private Button mCancelButton;
    private Button mContinueButton;

    public SteppersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        if (getBackground() == null) {
            setBackgroundColor(COLOR_BACKGROUND);
        }
    }

    public void setConfig(Config config) {
        mConfig = config;
    }

    public void setItems(List<SteppersItem> items) {
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
    }

    public void build() {
        if (mConfig == null || mConfig.getFragmentManager() == null) {
            throw new IllegalStateException("SteppersView needs a Config with a FragmentManager before build()");
        }
        if (mItems.isEmpty()) {
            throw new IllegalStateException("SteppersView needs items before build()");
        }
        removeAllViews();
        buildViews();

        Fragment restored = findRestoredStepFragment();
        if (restored != null) {
            mContainer.setId(restored.getId());
            mCurrentStep = Math.min(stepOf(restored), mItems.size() - 1);
            showStep(false);
        } else {
            mContainer.setId(View.generateViewId());
            mCurrentStep = 0;
            showStep(true);
        }
    }

    private void buildViews() {
        int padding = dp(16);

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(VERTICAL);
        header.setPadding(padding, padding, padding, dp(8));
        mLabelView = new TextView(getContext());
        mLabelView.setTextColor(COLOR_LABEL);
        mLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mLabelView.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(mLabelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mSubLabelView = new TextView(getContext());
        mSubLabelView.setTextColor(COLOR_SUB_LABEL);
        mSubLabelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        header.addView(mSubLabelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mContainer = new FrameLayout(getContext());
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttonBar = new LinearLayout(getContext());
        buttonBar.setOrientation(HORIZONTAL);
        buttonBar.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        buttonBar.setPadding(padding, dp(8), padding, padding);
        mCancelButton = new Button(getContext());
        mCancelButton.setText("Cancel");
        mCancelButton.setTextColor(COLOR_LABEL);
        mCancelButton.setBackgroundColor(COLOR_NEGATIVE);
        mCancelButton.setPadding(padding, dp(8), padding, dp(8));
        mCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mConfig.getOnCancelAction() != null) {
                    mConfig.getOnCancelAction().onCancel();
                }
            }
        });
        LayoutParams cancelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cancelParams.setMarginEnd(dp(8));
        buttonBar.addView(mCancelButton, cancelParams);
        mContinueButton = new Button(getContext());
        mContinueButton.setTextColor(Color.WHITE);
        mContinueButton.setPadding(padding, dp(8), padding, dp(8));
        mContinueButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentStep < mItems.size() - 1) {
                    mCurrentStep++;
                    showStep(true);
                } else if (mConfig.getOnFinishAction() != null) {
                    mConfig.getOnFinishAction().onFinish();
                }
            }
        });
        buttonBar.addView(mContinueButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(buttonBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private void showStep(boolean addFragment) {
        SteppersItem item = mItems.get(mCurrentStep);
        mLabelView.setText(item.getLabel());
        mSubLabelView.setText(item.getSubLabel());
        mSubLabelView.setVisibility(TextUtils.isEmpty(item.getSubLabel()) ? GONE : VISIBLE);
        mContinueButton.setText(mCurrentStep == mItems.size() - 1 ? "Finish" : "Continue");
        mContinueButton.setEnabled(item.isPositiveButtonEnable());
        mContinueButton.setBackgroundColor(item.isPositiveButtonEnable() ? COLOR_POSITIVE : COLOR_POSITIVE_DISABLED);

        if (addFragment) {
            FragmentManager fragmentManager = mConfig.getFragmentManager();
            if (item.getFragment() != null) {
                fragmentManager.beginTransaction()
                        .replace(mContainer.getId(), item.getFragment(), STEP_TAG_PREFIX + mCurrentStep)
                        .commit();
            } else {
                Fragment shown = fragmentManager.findFragmentById(mContainer.getId());
                if (shown != null) {
                    fragmentManager.beginTransaction().remove(shown).commit();
                }
            }
        }
    }

    private Fragment findRestoredStepFragment() {
        List<Fragment> fragments = mConfig.getFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.isAdded() && fragment.getId() != 0 && fragment.getTag() != null
                        && fragment.getTag().startsWith(STEP_TAG_PREFIX) && stepOf(fragment) >= 0) {
                    return fragment;
                }
            }
        }
        return null;
    }

    private static int stepOf(Fragment fragment) {
        try {
            return Integer.parseInt(fragment.getTag().substring(STEP_TAG_PREFIX.length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public static class Config {

        private OnFinishAction mOnFinishAction;
        private OnCancelAction mOnCancelAction;
        private FragmentManager mFragmentManager;

        OnFinishAction getOnFinishAction() {
            return mOnFinishAction;
        }

        public void setOnFinishAction(OnFinishAction onFinishAction) {
            mOnFinishAction = onFinishAction;
        }

        OnCancelAction getOnCancelAction() {
            return mOnCancelAction;
        }

        public void setOnCancelAction(OnCancelAction onCancelAction) {
            mOnCancelAction = onCancelAction;
        }

        FragmentManager getFragmentManager() {
            return mFragmentManager;
        }

        public void setFragmentManager(FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }
    }
}
