/*
 * Base fragment type whose subclasses must supply a display title.
 */
package com.quavedor.haoxueyike_teacher.fragment;

import android.support.v4.app.Fragment;

public abstract class FragmentDetegate extends Fragment {
    public abstract String getTitle();
}
