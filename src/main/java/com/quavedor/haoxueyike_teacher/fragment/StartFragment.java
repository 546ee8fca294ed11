/*
 * Welcome screen with two buttons. It inflates its layout, becomes the click listener for both
 * buttons, and on a click hands the hosting activity to LoginFragment.show or
 * RegisterFragment.show. Clicks from other views fall through the switch and do nothing.
 */
package com.quavedor.haoxueyike_teacher.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavedor.haoxueyike_teacher.R;

/**
 * 欢迎界面：没有有效登录时由AuthenticationActivity放入，可进入登录或注册。
 */
public class StartFragment extends Fragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        View rootView = inflater.inflate(R.layout.fragment_start, container, false);
        rootView.findViewById(R.id.start_login).setOnClickListener(this);
        rootView.findViewById(R.id.start_register).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Both replace this screen and go on the back stack, so Back returns here.
        switch (v.getId()) {
            case R.id.start_login:
                LoginFragment.show(getActivity());
                break;
            case R.id.start_register:
                RegisterFragment.show(getActivity());
                break;
        }
    }
}
