/*
 * Base fragment that, on attach, takes the host context as a FragmentStateCallback and keeps it in
 * mStateCallback for subclasses.
 */
package lorsanix.com.readupandroid.ui.inheritance;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import lorsanix.com.readupandroid.ui.inheritance.interfaces.FragmentStateCallback;

public abstract class BaseFragment extends Fragment {

    protected FragmentStateCallback mStateCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mStateCallback = (FragmentStateCallback) context;
        } catch (ClassCastException e) {
            // A host that does not implement the interface fails at attach time, with a message
            // naming the activity class.
            throw new ClassCastException(getActivity().getClass().getName()
                    + " must implement " + FragmentStateCallback.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
