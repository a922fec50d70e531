package com.quarirex.crutch;

import android.support.v4.app.Fragment;

/**
 * Empty base class for the app's fragments.
 */
public class BaseFragment extends Fragment {
}
