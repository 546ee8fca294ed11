package com.quavedor.haoxueyike_teacher.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.activity.ProfileActivity;
import com.quavedor.haoxueyike_teacher.activity.SettingsActivity;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.UserInfo;
import com.quavedor.haoxueyike_teacher.timeline.TimelineListFragment;
import com.quavedor.haoxueyike_teacher.umeng.SnsUtil;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.ImageLoader;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The teacher's own profile screen: a header with name, tags, counts, sex icon and avatar, above a
 * tab strip over three pages. The avatar, settings and share views open other screens.
 */
public class MeFragment extends Fragment implements View.OnClickListener{
    private PagerSlidingTabStrip tabs;
    private ProfileAdapter adapter;
    private ViewPager pager;
    private List<FragmentDetegate> fragmentList = new ArrayList<>();
    private SimpleDraweeView avatar;
    private TextView teacherName;
    private TextView teacherTag;
    private TextView courseNum;
    private TextView askingNum;
    private TextView fansNum;
    private ImageView sex;
    private ImageView vState;
    View rootView;
    UserInfo userInfo;
    String tagsString ;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userInfo=UserInfo.getInstance();
    }

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_me, null);
        // onCreateView can run again on the same instance, for example when the fragment comes
        // back from the back stack. Without the clear, the three pages would be added a second
        // time, giving six entries.
        fragmentList.clear();
        teacherName = (TextView) rootView.findViewById(R.id.teacher_name);
        teacherTag = (TextView) rootView.findViewById(R.id.teacher_tag);
        courseNum = (TextView) rootView.findViewById(R.id.course_num);
        askingNum = (TextView) rootView.findViewById(R.id.asking_num);
        fansNum = (TextView) rootView.findViewById(R.id.fans_num);
        sex = (ImageView) rootView.findViewById(R.id.sex);
        avatar = (SimpleDraweeView) rootView.findViewById(R.id.teacher_avatar);

        vState= (ImageView) rootView.findViewById(R.id.v_state);
        // The badge is only ever made visible here and is never hidden again by this class.
        if(UserInfo.checkVPermission()){
            vState.setVisibility(View.VISIBLE);
        }
        avatar.setOnClickListener(this);
        fragmentList.add(new IntroduceFragment());
        fragmentList.add(new CourseFragment());
        fragmentList.add(new TimelineListFragment());
        tabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.profile_tabs);
        pager = (ViewPager) rootView.findViewById(R.id.profile_pager);
        // The pages are nested inside this fragment, so they are managed by the child fragment
        // manager.
        adapter = new ProfileAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        // Bind the tabs to the ViewPager
        tabs.setViewPager(pager);

        rootView.findViewById(R.id.setting).setOnClickListener(this);
        rootView.findViewById(R.id.share).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        NetApi.getUserInfo(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                userInfo = UserInfo.build(result.info);
                // An empty value keeps whatever text the view already shows. The same holds for
                // the course, asking and fans counts.
                if (!TextUtils.isEmpty(userInfo.nickname)) {
                    teacherName.setText(userInfo.nickname);
                }
                if (!TextUtils.isEmpty(userInfo.course_num)) {
                    courseNum.setText(userInfo.course_num);
                }
                if (!TextUtils.isEmpty(userInfo.asking_num)) {
                    askingNum.setText(userInfo.asking_num);
                }
                // Joins the tags with "/". The first tag goes in bare, and later ones get the
                // separator. For example, ["math", "physics"] gives "math/physics". Reset first, so
                // neither a return to the screen nor a second start before a reply repeats the tags.
                tagsString = "";
                for (String tag : userInfo.tags) {
                    if (!TextUtils.isEmpty(tagsString)) {
                        tagsString += "/" + tag;
                    } else {
                        tagsString += tag;
                    }
                }
                teacherTag.setText(tagsString);
                if (!TextUtils.isEmpty(userInfo.fans_num)) {
                    fansNum.setText(userInfo.fans_num);
                }
                // Only 1 selects the male icon. Every other value shows the female icon.
                if (1 == userInfo.sex) {
                    sex.setBackgroundResource(R.drawable.icon_male);
                } else {
                    sex.setBackgroundResource(R.drawable.icon_female);
                }
                ImageLoader.loadImageAsync(avatar, userInfo.avatar);
            }

            // On failure the header keeps its current contents.
            @Override
            public void onFailure(CommonProtocol result) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.share:
                SnsUtil.postShare(getActivity(), SnsUtil.ShareScene.TEACHER,null,null);
                break;
            case R.id.setting:
                SettingsActivity.show(getActivity());
                break;
            case R.id.teacher_avatar:
                ProfileActivity.show(getActivity());
                break;
        }
    }

    /**
     * Hands the result to the Umeng SSO handler registered for this request code, so sign-in
     * during sharing can complete. Request codes with no handler are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMSsoHandler ssoHandler = SnsUtil.getAuthController().getConfig()
                .getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Pages come from fragmentList in list order.
     */
    class ProfileAdapter extends FragmentPagerAdapter {

        public ProfileAdapter(FragmentManager fm) {
            super(fm);
        }
        public CharSequence getPageTitle(int position) {
            return fragmentList.get(position).getTitle();
        }
        @Override
        public int getCount() {
            return fragmentList.size();
        }
        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);

        }
        /**
         * The id equals the position, and FragmentPagerAdapter finds cached pages by this id.
         * Reordering the list would therefore reuse the fragment that used to sit at an index.
         */
        public long getItemId(int position) {
            return position;
        }
    }
}
