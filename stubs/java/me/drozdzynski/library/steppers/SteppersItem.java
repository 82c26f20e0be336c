/*
 * Part of a small working replacement for the "steppers" library (me.drozdzynski.library.steppers),
 * which can't be had. One step of a SteppersView: its label, its sub-label, the fragment shown for
 * it, and whether its Continue (or Finish) button is enabled (true unless set otherwise).
 */
package me.drozdzynski.library.steppers;

import android.support.v4.app.Fragment;

public class SteppersItem {

    private String mLabel;
    private String mSubLabel;
    private Fragment mFragment;
    private boolean mPositiveButtonEnable = true;

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        mLabel = label;
    }

    public String getSubLabel() {
        return mSubLabel;
    }

    public void setSubLabel(String subLabel) {
        mSubLabel = subLabel;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    public boolean isPositiveButtonEnable() {
        return mPositiveButtonEnable;
    }

    public void setPositiveButtonEnable(boolean positiveButtonEnable) {
        mPositiveButtonEnable = positiveButtonEnable;
    }
}
