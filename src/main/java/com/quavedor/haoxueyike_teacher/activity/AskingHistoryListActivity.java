/*
 * Lists the current user's questions in one pull-to-refresh list, split by two tabs into not
 * replied (status "1") and replied (status "2"). The selected tab sets status, which the fetcher
 * sends with every page request. Switching tabs shows a progress indicator and reloads from the
 * first page. A first page replaces the list and later pages are appended. Tapping a row opens
 * AskingDetailListActivity for that question.
 */
package com.quavedor.haoxueyike_teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavedor.haoxueyike_teacher.BaseFragmentActivity;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.Ask;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.Fetcher;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.widget.DefaultAskingViewHolder;
import com.quavedor.haoxueyike_teacher.widget.view.CustomPullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 我的提问，包含未回复和已回复
 */
public class AskingHistoryListActivity extends BaseFragmentActivity implements View.OnClickListener {

    public static void show(Activity activity) {
        Intent intent = new Intent(activity, AskingHistoryListActivity.class);
        activity.startActivity(intent);
    }

    private static final String TAG = AskingHistoryListActivity.class.getSimpleName();

    /**
     * Status values sent to NetApi.getStudentAskingList to choose between unreplied and replied
     * questions.
     */
    public static final String TYPE_NOT_REPLY = "1";
    public static final String TYPE_REPLY = "2";

    private RecyclerView askingList;
    private View unRepliedTab;
    private View repliedTab;
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private AskingAdapter askingAdapter;
    /**
     * Status of the current tab. askingFetcher reads it when a request is made, so it must be set
     * before fetch is called.
     */
    private String status;

    /**
     * Pages questions for the current status. Both callbacks dismiss the progress indicator and
     * end the pull-to-refresh. Success returns the number of parsed questions, or 0 when parsing
     * fails.
     */
    private Fetcher askingFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int current, CommonProtocol result) {
            ProgressUtil.dismiss();
            refreshRecyclerView.onRefreshComplete();
            Ask[] askingArray = JsonUtil.json2Bean(result.info, Ask[].class);
            if (askingArray != null) {
                askingAdapter.update(askingArray, current == 0);
                return askingArray.length;
            }
            return 0;
        }

        @Override
        public int onFailure(int current, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            ProgressUtil.dismiss();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int start, int offset, HttpClient.HttpCallback httpCallback) {
            NetApi.getStudentAskingList(status, start, offset, httpCallback);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_asking);
        unRepliedTab = findViewById(R.id.not_reply_tab);
        repliedTab = findViewById(R.id.reply_tab);
        unRepliedTab.setOnClickListener(this);
        repliedTab.setOnClickListener(this);

        refreshRecyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.asking_list);
        askingList = refreshRecyclerView.getRefreshableView();
        askingList.setHasFixedSize(true);
        askingList.setLayoutManager(new LinearLayoutManager(this));
        askingAdapter = new AskingAdapter();
        askingList.setAdapter(askingAdapter);
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                askingFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                askingFetcher.fetchMore();
            }
        });
        // Opens on the not-replied tab and loads its first page without showing a progress
        // indicator.
        status = TYPE_NOT_REPLY;
        selectTab(true, false);
        askingFetcher.fetch();
    }

    @Override
    public void onClick(View v) {
        // Each tab sets status before calling fetch so the new request uses it. fetch starts again
        // from the first page, so the adapter replaces the old tab's rows.
        switch (v.getId()) {
            case R.id.not_reply_tab:
                status = TYPE_NOT_REPLY;
                selectTab(true, false);
                ProgressUtil.show(this, null);
                askingFetcher.fetch();
                break;
            case R.id.reply_tab:
                status = TYPE_REPLY;
                selectTab(false, true);
                ProgressUtil.show(this, null);
                askingFetcher.fetch();
                break;
        }
    }

    /**
     * Callers pass one true and one false, so exactly one tab shows as selected.
     */
    private void selectTab(boolean unReplied, boolean replied) {
        unRepliedTab.setSelected(unReplied);
        repliedTab.setSelected(replied);
    }

    class AskingAdapter extends RecyclerView.Adapter<AskingViewHolder> {

        List<Ask> askList = new ArrayList<>();

        /**
         * With fromHead true the list is cleared first, so a first page of 10 arriving after 25
         * rows leaves 10. With false the page is appended, giving 35.
         */
        void update(Ask[] askArray, boolean fromHead) {
            if (fromHead) {
                askList.clear();
            }
            askList.addAll(Arrays.asList(askArray));
            notifyDataSetChanged();
        }

        @Override
        public AskingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(AskingHistoryListActivity.this)
                    .inflate(R.layout.asking_item_layout, parent, false);
            return new AskingViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AskingViewHolder holder, int position) {
            holder.bindData(askList.get(position));
        }

        @Override
        public int getItemCount() {
            return askList.size();
        }

    }

    class AskingViewHolder extends DefaultAskingViewHolder {

        public AskingViewHolder(View itemView) {
            super(itemView);
            // The whole row is clickable. onClick matches the row id asking_item to open the
            // detail screen and sends other ids to the base class.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.asking_item:
                    // Opens the detail screen for the question bound to this row.
                    AskingDetailListActivity.show(AskingHistoryListActivity.this, asking.asking_id);
                    break;
                default:
                    super.onClick(v);
                    break;
            }
        }
    }

}
