/*
 * Shows the teacher's profile page titled "介绍": nickname, tags, introduction and years of
 * teaching. The views are bound in onCreateView, and each onStart fetches fresh user info and
 * fills them in.
 */
package com.quavedor.haoxueyike_teacher.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.UserInfo;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;

/**
 * 简介 界面
 */
public class IntroduceFragment extends FragmentDetegate {
    private TextView nickname;
    private TextView goodTag;
    private TextView introduction;
    private TextView teachYear;

    UserInfo userInfo;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cached instance is replaced by the freshly built one each time the fetch in onStart
        // succeeds.
        userInfo = UserInfo.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_introduce, null);
        nickname = (TextView) rootView.findViewById(R.id.nickname);
        goodTag = (TextView) rootView.findViewById(R.id.good);
        introduction = (TextView) rootView.findViewById(R.id.introduction);
        teachYear = (TextView) rootView.findViewById(R.id.teach_year);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fetch runs on every onStart, so coming back to the page reloads the profile.
        NetApi.getUserInfo(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                userInfo = UserInfo.build(result.info);
                nickname.setText(userInfo.nickname);
                // Reset before joining so repeated refreshes don't append to the previous text.
                // Tags are joined with "/": ["math","physics"] gives "math/physics". An empty
                // first tag adds no separator: ["", "a"] gives "a".
                tagsString = "";
                for (String tag : userInfo.tags) {
                    if (!TextUtils.isEmpty(tagsString)) {
                        tagsString += "/" + tag;
                    } else {
                        tagsString += tag;
                    }
                }
                goodTag.setText(tagsString);
                introduction.setText(userInfo.introduce);
                // Example: a seniority of 5 shows as "5 年".
                teachYear.setText(userInfo.seniority + " 年");
            }

            @Override
            public void onFailure(CommonProtocol result) {

            }
        });
    }

    /**
     * Working buffer for the tag join in onStart.
     */
    String tagsString;

    @Override
    public String getTitle() {
        // Title string supplied to the FragmentDetegate base class.
        return "介绍";
    }
}
