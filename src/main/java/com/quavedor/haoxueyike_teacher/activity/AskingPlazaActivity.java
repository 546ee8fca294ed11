/*
 * Shows a pull-to-refresh list of asks for teachers, loaded page by page from the network.
 * onCreate wires the list, adapter and refresh callbacks; onStart and pull-down call fetch,
 * pull-up calls fetchMore, and the Fetcher's fetchData forwards each request to
 * NetApi.getAskingPlazaList. Results come back through the fetch callback, which stops the refresh
 * indicator and hands the parsed asks to the adapter, either replacing or appending rows. Each
 * row's holder opens the ask's detail on a row tap. Its rush-answer button opens the reply screen
 * only when UserInfo.checkReplyPermission passes, otherwise a dialog leading to identity
 * authentication.
 */
package com.quavedor.haoxueyike_teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.Ask;
import com.quavedor.haoxueyike_teacher.http.bean.UserInfo;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.Fetcher;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.widget.DefaultAskingViewHolder;
import com.quavedor.haoxueyike_teacher.widget.view.CustomDialog;
import com.quavedor.haoxueyike_teacher.widget.view.CustomPullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AskingPlazaActivity extends com.quavedor.haoxueyike_teacher.BaseActivity {

    /**
     * Ask status for which the rush-answer button is shown disabled and greyed out; any other
     * status keeps it active.
     */
    private static final int STOP_RUSH_ANSWER_STATUS = 0;

    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView askingPlazaList;
    private AskingPlazaAdapter adapter;

    /**
     * Starts this screen from the given activity with no extras.
     */
    public static void show(Activity activity) {
        Intent intent = new Intent(activity, AskingPlazaActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asking_plaza);
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.asking_plaza_list);
        // The inner RecyclerView gets the layout manager and adapter, while the wrapper handles
        // the pull gestures and the refresh indicator.
        askingPlazaList = refreshRecyclerView.getRefreshableView();
        askingPlazaList.setHasFixedSize(true);
        askingPlazaList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AskingPlazaAdapter();
        askingPlazaList.setAdapter(adapter);
        // Pull-down reloads from the start; pull-up asks the fetcher for the next page.
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                askingPlazaFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                askingPlazaFetcher.fetchMore();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every return to the foreground, so the list is reloaded from the head each time,
        // not only once in onCreate.
        askingPlazaFetcher.fetch();
    }

    /**
     * Built during field initialization, before onCreate runs, but its callbacks use
     * refreshRecyclerView and adapter, so no fetch may start until onCreate has set them.
     */
    private Fetcher askingPlazaFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int current, CommonProtocol result) {
            int next = 0;
            // The indicator is stopped first so it ends even when parsing yields nothing.
            refreshRecyclerView.onRefreshComplete();
            Ask[] askings = JsonUtil.json2Bean(result.info, Ask[].class);
            if (askings != null) {
                adapter.update(askings, current == 0);
                next = askings.length;
            }
            return next;
        }

        @Override
        public int onFailure(int current, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int start, int offset, HttpClient.HttpCallback httpCallback) {
            NetApi.getAskingPlazaList(start, offset, httpCallback);
        }
    };

    class AskingPlazaAdapter extends RecyclerView.Adapter<AskingPlazaViewHolder> {

        List<Ask> askList = new ArrayList<>();

        /**
         * With fromHead true the old rows are dropped: 20 rows plus a fresh page of 10 leaves 10,
         * while appending the same page gives 30. The whole list is redrawn either way.
         */
        void update(Ask[] askings, boolean fromHead) {
            if (fromHead) {
                askList.clear();
            }
            askList.addAll(Arrays.asList(askings));
            notifyDataSetChanged();
        }

        @Override
        public AskingPlazaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(AskingPlazaActivity.this).inflate(R.layout.asking_plaza_item_layout, parent, false);
            return new AskingPlazaViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AskingPlazaViewHolder holder, int position) {
            holder.bindData(askList.get(position));
        }

        @Override
        public int getItemCount() {
            return askList.size();
        }
    }

    class AskingPlazaViewHolder extends DefaultAskingViewHolder {

        private TextView rushAnswer;
        private CustomDialog updateIdentificationDialog;
        // Text colors from the layout, restored when a recycled holder is bound again
        private ColorStateList rushAnswerDefaultColors;

        public AskingPlazaViewHolder(View itemView) {
            super(itemView);
            rushAnswer = (TextView) itemView.findViewById(R.id.rush_answer);
            rushAnswerDefaultColors = rushAnswer.getTextColors();
            // Both the button and whole-row taps go to onClick, which tells them apart by view id.
            rushAnswer.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void bindData(Ask asking) {
            super.bindData(asking);
            // Both branches set clickability and colour, so a recycled holder never keeps the
            // state of a previous ask.
            if (asking.status == STOP_RUSH_ANSWER_STATUS) {
                rushAnswer.setClickable(false);
                rushAnswer.setTextColor(getResources().getColor(R.color.font_color_darkgray));
            } else {
                rushAnswer.setClickable(true);
                rushAnswer.setTextColor(rushAnswerDefaultColors);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.asking_plaza_item:
                    AskingDetailListActivity.show(AskingPlazaActivity.this, asking.asking_id);
                    break;
                case R.id.rush_answer:
                    // Without reply permission, a new dialog is built on each tap; its confirm
                    // action opens the identity authentication step and then closes the dialog.
                    if (UserInfo.checkReplyPermission()) {
                        AskingReplyActivity.show(AskingPlazaActivity.this, asking.asking_id);
                    } else {
                        updateIdentificationDialog = new CustomDialog(AskingPlazaActivity.this);
                        updateIdentificationDialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AuthenticationActivity.jumpToIdentityFragment3(AskingPlazaActivity.this);
                                updateIdentificationDialog.dismiss();
                            }
                        });
                        updateIdentificationDialog.setDialogBody(getString(R.string.teacher_permission));
                        updateIdentificationDialog.setCancelText(getResources().getString(R.string.cancel));
                        updateIdentificationDialog.setTitle("无法访问");
                        updateIdentificationDialog.setEnterText("提交");
                        updateIdentificationDialog.setConfirmTag("取消");
                        updateIdentificationDialog.show();
                    }
                    break;
                default:
                    // Any other id falls back to the base holder's click handling.
                    super.onClick(v);
                    break;
            }
        }
    }
}
