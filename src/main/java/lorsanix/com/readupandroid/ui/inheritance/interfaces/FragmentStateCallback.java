package lorsanix.com.readupandroid.ui.inheritance.interfaces;

/**
 * Interface to be extended by a fragment for callbacks
 * when they are attached or detached
 */
public interface FragmentStateCallback {

    /**
     * Callback for when the fragment is attached
     * @param position The position of the fragment
     */
    void onFragmentAttached(int position);

    /**
     * Callback for when the fragment is detached
     * @param position The position of the fragment
     */
    void onFragmentDetached(int position);
}
