/*
 * Lets the user pick one knowledge point of a subject and returns it to the caller. show passes
 * the subject id and the id of the point already chosen, and the list is fetched page by page
 * through a Fetcher that calls NetApi.getKnowledgeList with that subject id. Pull-down reloads
 * from the head and pull-up loads more. Tapping a row that was unchecked sets RESULT_OK with the
 * row's id and name and finishes.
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
import android.widget.CheckBox;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.Subject;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.Fetcher;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.widget.view.CustomPullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KnowledgeListActivity extends com.quavedor.haoxueyike_teacher.BaseActivity {
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView knowledgeList;
    /**
     * KNOWLEDGE_ID is used both as the input extra for the preselected point and as the result
     * extra; the caller reads the result with the two public keys.
     */
    public static final String KNOWLEDGE_ID = "knowledge_id";
    public static final String KNOWLEDGE_NAME = "knowledge_name";
    private static final String SUBJECT_ID = "subject_id";
    private KnowledgeAdapter adapter;
    private String subjectId;
    /**
     * Read once from the starting intent and never updated, so it alone decides which row shows
     * checked when rows are bound.
     */
    private String knowledgeId;


    /**
     * knowledgeId marks the row shown checked; with null no row is checked.
     */
    public static void show(Activity activity, String subjectId, String knowledgeId, int requestCode) {
        Intent intent = new Intent(activity, KnowledgeListActivity.class);
        intent.putExtra(SUBJECT_ID, subjectId);
        intent.putExtra(KNOWLEDGE_ID, knowledgeId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        subjectId = intent.getStringExtra(SUBJECT_ID);
        knowledgeId = intent.getStringExtra(KNOWLEDGE_ID);
        setContentView(R.layout.activity_knowledge_list);
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.knowledge_list);
        knowledgeList = refreshRecyclerView.getRefreshableView();
        knowledgeList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new KnowledgeAdapter();
        knowledgeList.setAdapter(adapter);
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                knowledgeFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                knowledgeFetcher.fetchMore();
            }
        });
        // The list is fetched once here; the screen does not fetch again when it is started again.
        knowledgeFetcher.fetch();
    }

    private Fetcher knowledgeFetcher = new Fetcher(new Fetcher.OnFetchCallback() {
        @Override
        public int onSuccess(int current, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            Subject[] knowledges = JsonUtil.json2Bean(result.info, Subject[].class);
            int length = 0;
            // A null or empty reply leaves the rows unchanged even for position 0, so a refresh
            // that returns nothing keeps the old rows on screen.
            if (knowledges != null && knowledges.length > 0) {
                adapter.update(knowledges, current == 0);
                length = knowledges.length;
            }
            return length;
        }

        @Override
        public int onFailure(int current, CommonProtocol result) {
            refreshRecyclerView.onRefreshComplete();
            return 0;
        }
    }) {
        @Override
        protected void fetchData(int start, int offset, HttpClient.HttpCallback httpCallback) {
            // The subject id from the starting intent is sent with every page request.
            NetApi.getKnowledgeList(subjectId, start, offset, httpCallback);
        }
    };


    class KnowledgeAdapter extends RecyclerView.Adapter<KnowledgeViewHolder> {
        private List<Subject> knowledgeList = new ArrayList<>();

        @Override
        public KnowledgeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(KnowledgeListActivity.this).inflate(R.layout.knowledge_item_layout, parent, false);
            return new KnowledgeViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(KnowledgeViewHolder holder, int position) {
            holder.bindData(knowledgeList.get(position));
        }

        @Override
        public int getItemCount() {
            return knowledgeList.size();
        }

        /**
         * When fromHead is true the list is cleared before the new rows are added; otherwise they
         * are appended.
         */
        void update(Subject[] knowledges, boolean fromHead) {
            if (fromHead) {
                knowledgeList.clear();
            }
            knowledgeList.addAll(Arrays.asList(knowledges));
            notifyDataSetChanged();
        }
    }

    class KnowledgeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Subject knowledge;
        TextView knowledgeLabel;
        CheckBox knowledgeCheck;

        public KnowledgeViewHolder(View itemView) {
            super(itemView);
            knowledgeLabel = (TextView) itemView.findViewById(R.id.knowledge_label);
            knowledgeCheck = (CheckBox) itemView.findViewById(R.id.knowledge_check);
            itemView.setOnClickListener(this);
        }

        void bindData(Subject knowledge) {
            this.knowledge = knowledge;
            // recycled holders must also be unchecked
            knowledgeCheck.setChecked(knowledge.id.equals(knowledgeId));
            knowledgeLabel.setText(knowledge.name);
        }

        @Override
        public void onClick(View v) {
            // The result is set before the check is toggled, so any tap records this row. Tapping
            // the row that was already checked unchecks it and keeps the screen open, and the
            // result still holds that row.
            Intent intent = new Intent();
            intent.putExtra(KNOWLEDGE_ID, knowledge.id);
            intent.putExtra(KNOWLEDGE_NAME, knowledge.name);
            setResult(RESULT_OK, intent);
            boolean selected = !knowledgeCheck.isChecked();
            // Only this row's box changes; knowledgeId is not updated, so when the row is bound
            // again its box is set from the preselected id.
            knowledgeCheck.setChecked(selected);
            if (selected) {
                finish();
            }
        }


    }

}
