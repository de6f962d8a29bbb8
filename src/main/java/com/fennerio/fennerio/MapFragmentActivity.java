package com.fennerio.fennerio;

import android.support.v4.app.Fragment;

public class MapFragmentActivity extends Fragment {
}
