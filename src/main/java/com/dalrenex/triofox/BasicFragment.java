/*
 * Base fragment that takes its hosting activity as a MainActivityCallBack when attached. It also
 * offers two showAlert helpers that show a long toast.
 */
package com.dalrenex.triofox;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class BasicFragment extends Fragment {
    protected MainActivityCallBack callbackMain;

    /**
     * Shows nothing when the reason is null. It uses getView(), so it must only be called while
     * the fragment's view exists.
     */
    void showAlert(Result res) {
        if (res.getReason() != null) {
            Toast.makeText(getView().getContext(),
                    res.getReason(),
                    Toast.LENGTH_LONG).show();
        }
    }

    void showAlert(String reason) {
        if (reason != null) {
            Toast.makeText(getView().getContext(),
                    reason,
                    Toast.LENGTH_LONG).show();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement MainActivityCallBack makes attachment fail with a
        // ClassCastException that names the context.
        try {
            callbackMain = (MainActivityCallBack) context;
        } catch (ClassCastException ex) {
            Log.e("GladProvider", "BasicFragment, onAttach: " + ex.getMessage());
            throw new ClassCastException(context.toString()
                    + " must implement MainActivityCallBack");
        }
    }

}
