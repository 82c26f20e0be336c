/*
 * Part of a small working replacement for the "steppers" library (me.drozdzynski.library.steppers),
 * which can't be had. Called by SteppersView when Finish is pressed on the last step.
 */
package me.drozdzynski.library.steppers;

public interface OnFinishAction {

    void onFinish();
}
