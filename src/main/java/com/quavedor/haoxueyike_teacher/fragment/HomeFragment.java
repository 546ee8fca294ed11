/*
 * Teacher home screen. It shows today's visit and order counts, the fan count, account income and
 * six server-supplied menu icons, and routes panel clicks to other screens or help web pages. On
 * view creation it binds the views, sets the title from the stored nickname and loads home data
 * behind a progress dialog. Income is fetched separately each time the visibility hint changes,
 * and social-login results are passed back to the share SDK through onActivityResult.
 */
package com.quavedor.haoxueyike_teacher.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.activity.AccountListActivity;
import com.quavedor.haoxueyike_teacher.activity.AskingHistoryListActivity;
import com.quavedor.haoxueyike_teacher.activity.AskingPlazaActivity;
import com.quavedor.haoxueyike_teacher.activity.FansListActivity;
import com.quavedor.haoxueyike_teacher.activity.MyCourseListActivity;
import com.quavedor.haoxueyike_teacher.activity.OrderListActivity;
import com.quavedor.haoxueyike_teacher.activity.WebViewActivity;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.Home;
import com.quavedor.haoxueyike_teacher.timeline.TimelineListActivity;
import com.quavedor.haoxueyike_teacher.umeng.SnsUtil;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.ImageLoader;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.util.SharedPreferencesUtil;
import com.umeng.socialize.sso.UMSsoHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements View.OnClickListener {

    private TextView titleBar;

    private TextView todayOrderNum;
    private TextView todayVisitNum;
    private TextView fansNum;
    private TextView accountSum;
    private SimpleDraweeView askingPlaza;
    private SimpleDraweeView myAsking;
    private SimpleDraweeView myCourse;
    private SimpleDraweeView income;
    private SimpleDraweeView order;
    private SimpleDraweeView myTimeline;

    /**
     * Icon slots in server menu order; fillIcon indexes this array by position.
     */
    private SimpleDraweeView[] menuIcons = new SimpleDraweeView[6];

    /**
     * Help page URLs opened in a web view by the three strategy links.
     */
    private String urlFansStrategy = "http://www.edu-portal.example/about/tipsfans.html";
    private String urlTodayOrderStrategy = "http://www.edu-portal.example/about/tipsorder.html";
    private String urlInviteStrategy = "http://www.edu-portal.example/about/tipsvisitor.html";


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params on the XML root are not applied.
        View rootView = inflater.inflate(R.layout.fragment_home, null);
        todayOrderNum = (TextView) rootView.findViewById(R.id.today_order_num);
        todayVisitNum = (TextView) rootView.findViewById(R.id.today_visit_num);
        fansNum = (TextView) rootView.findViewById(R.id.fans_num);
        accountSum= (TextView) rootView.findViewById(R.id.account_sum);
        askingPlaza = (SimpleDraweeView) rootView.findViewById(R.id.ask_plaza_icon);
        // Each icon is also stored in menuIcons at a fixed index, so server menu entry i maps to
        // slot i.
        menuIcons[0] = askingPlaza;
        myAsking = (SimpleDraweeView) rootView.findViewById(R.id.my_ask_order_icon);
        menuIcons[1] = myAsking;
        myCourse = (SimpleDraweeView) rootView.findViewById(R.id.my_course_icon);
        menuIcons[2] = myCourse;
        income = (SimpleDraweeView) rootView.findViewById(R.id.income_icon);
        menuIcons[3] = income;
        order = (SimpleDraweeView) rootView.findViewById(R.id.order_icon);
        menuIcons[4] = order;
        myTimeline = (SimpleDraweeView) rootView.findViewById(R.id.my_timeline_icon);
        menuIcons[5] = myTimeline;

        rootView.findViewById(R.id.ask_plaza_panel).setOnClickListener(this);
        rootView.findViewById(R.id.my_ask_order_panel).setOnClickListener(this);
        rootView.findViewById(R.id.my_course_panel).setOnClickListener(this);
        rootView.findViewById(R.id.income_panel).setOnClickListener(this);
        rootView.findViewById(R.id.order_panel).setOnClickListener(this);
        rootView.findViewById(R.id.my_timeline_panel).setOnClickListener(this);
        rootView.findViewById(R.id.fans_panel).setOnClickListener(this);
        rootView.findViewById(R.id.today_order_panel).setOnClickListener(this);
        rootView.findViewById(R.id.invite_strategy).setOnClickListener(this);
        rootView.findViewById(R.id.today_order_strategy).setOnClickListener(this);
        rootView.findViewById(R.id.fans_strategy).setOnClickListener(this);
        rootView.findViewById(R.id.share).setOnClickListener(this);

        titleBar = (TextView) rootView.findViewById(R.id.title);
        // The title is the nickname saved in shared preferences plus a fixed suffix; with no saved
        // nickname, only the suffix shows.
        titleBar.setText(SharedPreferencesUtil.getString("nickname", "") + " 教师版");
        // Home data is requested on every view creation, so a recreated view fetches it again.
        loadData();

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Income is fetched again on every visibility change, whether the fragment becomes visible
        // or hidden.
        loadWithdraw();
    }

    public void loadWithdraw() {
        NetApi.getWithdrawInfo(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                try {
                    // Expects the info payload to be a JSON object with an "income" value; bad
                    // JSON or a missing key is only logged and leaves the old amount.
                    JSONObject json = new JSONObject(result.info);
                    String sum = json.getString("income");
                    accountSum.setText("\uffe5" + sum);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(CommonProtocol result) {

            }
        });
    }

    public void loadData() {
        // The progress dialog is dismissed on both success and failure, so each path must call
        // dismiss.
        ProgressUtil.show(getActivity(), null);
        NetApi.getHomeInfo(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                ProgressUtil.dismiss();
                Home home = JsonUtil.json2Bean(result.info, Home.class);
                // An unparsable payload silently keeps the previous numbers and icons.
                if (home == null) {
                    return;
                }
                // The counts go to setText, so Home must carry them as strings; an int would be
                // taken as a resource ID.
                todayVisitNum.setText(home.today_visit_number);
                todayOrderNum.setText(home.today_order_number);
                fansNum.setText(home.fans_num);
                fillIcon(home.menu);
            }

            @Override
            public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();
            }
        });
    }

    private void fillIcon(Home.Menu[] menus) {
        // Assumes at most six menu entries, one per slot in order; for example, entry 2 loads into
        // the my-course icon.
        for (int i = 0; i < menus.length; i++) {
            ImageLoader.loadImageAsync(menuIcons[i], menus[i].menu_icon);
        }
    }

    @Override
    public void onClick(View v) {
        // The today-order panel and the order panel both open the same order list.
        switch (v.getId()) {
            case R.id.share:
                SnsUtil.postShare(getActivity(), SnsUtil.ShareScene.TEACHER, null, null);
                break;

            case R.id.invite_strategy:
                WebViewActivity.showWebView(getActivity(), "访问量提升攻略", urlInviteStrategy, null, null);
                break;

            case R.id.today_order_panel:
                OrderListActivity.show(getActivity());
                break;

            case R.id.today_order_strategy:
                WebViewActivity.showWebView(getActivity(), "订单量提升攻略", urlTodayOrderStrategy, null, null);
                break;

            case R.id.fans_panel:
                FansListActivity.show(getActivity());
                break;

            case R.id.fans_strategy:
                WebViewActivity.showWebView(getActivity(), "粉丝量提升攻略", urlFansStrategy, null, null);
                break;

            case R.id.ask_plaza_panel:
                AskingPlazaActivity.show(getActivity());
                break;

            case R.id.my_ask_order_panel:
                AskingHistoryListActivity.show(getActivity());
                break;

            case R.id.my_course_panel:
                MyCourseListActivity.show(getActivity());
                break;

            case R.id.income_panel:
                getActivity().startActivity(new Intent(getActivity(), AccountListActivity.class));
                break;

            case R.id.order_panel:
                OrderListActivity.show(getActivity());
                break;

            case R.id.my_timeline_panel:
                TimelineListActivity.show(getActivity());
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SSO授权回调
        UMSsoHandler ssoHandler = SnsUtil.getAuthController().getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
