/*
 * Part of a small working replacement for the "steppers" library (me.drozdzynski.library.steppers),
 * which can't be had. Called by SteppersView when Cancel is pressed, on any step.
 */
package me.drozdzynski.library.steppers;

public interface OnCancelAction {

    void onCancel();
}
