/*
 * Inflates the wallet layout and returns it as the fragment's view, with no further setup.
 */
package com.fennerio.fennerio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public class WalletFragment extends Fragment{

    private View mView;
    SharedPreferences prefs;
    private Button paytymSelected;
    private Button instamojoSelected;
    private EditText orderId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.wallet_fragment, container, false);

        return mView;
    }

}
