package lorsanix.com.readupandroid.ui.inheritance.interfaces;

/**
 * Interface to be extended by a fragment for callbacks
 * when they are attached or detached
 */
public interface FragmentStateCallback {

    /**
     * Callback for when the fragment is attached
     * @param fragmentUID The UID of the fragment
     */
    void onFragmentAttached(int fragmentUID);

    /**
     * Callback for when the fragment is detached
     * @param fragmentUID The UID of the fragment
     */
    void onFragmentDetached(int fragmentUID);
}
