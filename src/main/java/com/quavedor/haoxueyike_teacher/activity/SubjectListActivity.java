/*
 * Lets the user choose subjects to subscribe to, up to a cap passed in by the caller, and returns
 * the choice as an activity result. Subjects with their subscribe status come from the server as
 * categories holding child subjects; the left list shows categories, the right list the children
 * of the one selected. SubscribeInfo holds the chosen ids and names, enforces the cap, and reports
 * the running count to the title bar. The title bar action posts the chosen ids as a comma-joined
 * string and, on success, returns ids and names to the caller and closes.
 */
package com.quavedor.haoxueyike_teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.BaseActivity;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.Subject;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.util.ToastUtil;
import com.quavedor.haoxueyike_teacher.widget.view.TitleBar;

import java.util.HashSet;
import java.util.Set;

public class SubjectListActivity extends BaseActivity {
    public static final String SUBJECT_ID = "subject_id";
    public static final String MAX_NUMBER = "max_number";
    public static final String SUBJECT_NAME = "subject_name";

    /**
     * The Activity and Fragment overloads build the same intent; each starts it for a result so
     * that the caller's own onActivityResult receives the chosen subjects under requestCode.
     */
    public static void show(Activity activity, String subjectId, int requestCode, int subscribeMaxNumber) {
        Intent intent = new Intent(activity, SubjectListActivity.class);
        intent.putExtra(SUBJECT_ID, subjectId);
        intent.putExtra(MAX_NUMBER, subscribeMaxNumber);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void show(Fragment fragment, String subjectId, int requestCode, int subscribeMaxNumber) {
        Intent intent = new Intent(fragment.getActivity(), SubjectListActivity.class);
        intent.putExtra(SUBJECT_ID, subjectId);
        intent.putExtra(MAX_NUMBER, subscribeMaxNumber);
        fragment.startActivityForResult(intent, requestCode);
    }

    private String subjectId;
    private int subscribeMaxNumber;

    private TitleBar titleBar;
    RecyclerView categoryList;
    CategoryAdapter categoryAdapter;
    SubjectItem[] categories;

    RecyclerView subjectList;
    SubjectAdapter subjectAdapter;

    SubscribeInfo subscribeInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        Intent intent = getIntent();
        subjectId = intent.getStringExtra(SUBJECT_ID);
        // A missing extra gives a cap of 0, which makes SubscribeInfo.add reject every choice.
        subscribeMaxNumber = intent.getIntExtra(MAX_NUMBER, 0);
        titleBar = (TitleBar) findViewById(R.id.subscribe_title);
        categoryList = (RecyclerView) findViewById(R.id.category_list);
        categoryList.setHasFixedSize(true);
        categoryList.setLayoutManager(new LinearLayoutManager(this));
        categoryList.setAdapter(categoryAdapter = new CategoryAdapter());
        subjectList = (RecyclerView) findViewById(R.id.subject_list);
        subjectList.setHasFixedSize(true);
        subjectList.setLayoutManager(new LinearLayoutManager(this));
        subjectList.setAdapter(subjectAdapter = new SubjectAdapter());
        subscribeInfo = new SubscribeInfo(subscribeMaxNumber);
        titleBar.setTitleBarOnClickListener(null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ids and names are joined before the request is sent, so the result carries the
                // selection as it was when the action was triggered.
                final String ids = subscribeInfo.asArrayString(subscribeInfo.subscribedIds);
                final String names = subscribeInfo.asArrayString(subscribeInfo.subscribedNames);
                NetApi.subscribingSubjects(ids, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(CommonProtocol result) {
                        Intent intent = new Intent();
                        // The result reuses SUBJECT_ID for the joined ids, for example ids
                        // {"3","7"} give "3,7" in the set's iteration order; SUBJECT_NAME carries
                        // the names joined the same way.
                        intent.putExtra(SUBJECT_ID, ids);
                        intent.putExtra(SUBJECT_NAME, names);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    // A failed post leaves the screen open with the selection unchanged.
                    @Override
                    public void onFailure(CommonProtocol result) {

                    }
                });
            }
        });
        // Set before loadSubjects so the first update from the server already reaches the title.
        subscribeInfo.onSubscribedInfoUpdateListener = new OnSubscribedInfoUpdateListener() {
            @Override
            public void onUpdate(int sum, Set<String> subscribedIds) {
                // The title gets the number of chosen ids and the cap, for example 2 and 5,
                // whenever the choice changes.
                titleBar.setTitle(getString(R.string.subscribe_info, subscribedIds.size(), subscribeMaxNumber));
            }
        };
        loadSubjects();
    }

    private void updateSubscribeInfo(SubjectItem[] categories) {
        // Null, as when the reply cannot be parsed, is ignored and the lists stay as they are.
        if (categories != null) {
            // The category list is filled first, which selects category 0 and shows its subjects;
            // SubscribeInfo is then seeded from the same objects.
            categoryAdapter.update(categories);
            subscribeInfo.update(categories);
        }
    }

    private void loadSubjects() {
        NetApi.getSubjectsWithSubscribeStatus(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                // The reply's info field is parsed straight into the category array, each element
                // carrying its child subjects.
                SubjectItem[] categories = JsonUtil.json2Bean(result.info, SubjectItem[].class);
                updateSubscribeInfo(categories);
            }

            @Override
            public void onFailure(CommonProtocol result) {

            }
        });
    }

    static class SubjectItem extends Subject {
        /**
         * Marks the one category currently highlighted in the left list.
         */
        boolean isSelected;
    }

    /**
     * Reads the activity's categories array rather than a copy, so SubscribeInfo and the subject
     * list work on the same objects.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> implements View.OnClickListener {

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SubjectListActivity.this).inflate(R.layout.subscribe_category_item, parent, false);
            view.setOnClickListener(this);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            holder.bindData(categories[position], position);
        }

        @Override
        public int getItemCount() {
            return categories == null ? 0 : categories.length;
        }

        void update(SubjectItem[] categories) {
            SubjectListActivity.this.categories = categories;
            // An empty array leaves the subject list showing whatever it held before.
            if (categories.length > 0) {
                selectCategory(0);
            }
        }

        @Override
        public void onClick(View v) {
            // The position was stored as the row's tag in CategoryViewHolder.bindData.
            int position = (int) v.getTag();
            selectCategory(position);
        }

        private void selectCategory(int index) {
            // Clearing every flag before setting one keeps exactly one category highlighted.
            for (SubjectItem item : categories) {
                item.isSelected = false;
            }
            SubjectItem subjectItem = categories[index];
            subjectItem.isSelected = true;
            // The subject list receives the category's own child array, so status changes made
            // there survive switching categories and back; a null child array shows no rows.
            subjectAdapter.update(subjectItem._child);
            // The whole list is redrawn because the previously highlighted row also changes.
            notifyDataSetChanged();
        }
    }

    static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView categoryLabel;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            // The inflated row is itself the label, so the click listener set on the row sees the
            // tag set here.
            categoryLabel = (TextView) itemView;
        }

        void bindData(SubjectItem subjectItem, int position) {
            categoryLabel.setTag(position);
            // The selected state drives the row's highlight.
            categoryLabel.setSelected(subjectItem.isSelected);
            categoryLabel.setText(subjectItem.name);
        }
    }

    class SubjectAdapter extends RecyclerView.Adapter<SubjectViewHolder> {
        Subject[] subjects;

        @Override
        public SubjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new SubjectViewHolder(LayoutInflater.from(SubjectListActivity.this).inflate(R.layout.subscribe_subject_item, parent, false));
        }

        @Override
        public void onBindViewHolder(SubjectViewHolder holder, int position) {
            holder.bindData(subjects[position]);
        }

        @Override
        public int getItemCount() {
            return subjects == null ? 0 : subjects.length;
        }

        /**
         * A null array gives zero rows.
         */
        void update(Subject[] subjects) {
            this.subjects = subjects;
            notifyDataSetChanged();
        }
    }

    static interface OnSubscribedInfoUpdateListener {
        void onUpdate(int sum, Set<String> subscribedIds);
    }

    static class SubscribeInfo {
        /**
         * Ids and names are kept in separate sets, updated together by the view holder's click
         * handling.
         */
        Set<String> subscribedIds = new HashSet<>();
        Set<String> subscribedNames = new HashSet<>();
        StringBuilder subscribedIdsStringBuilder = new StringBuilder();
        int max;
        int sum;
        OnSubscribedInfoUpdateListener onSubscribedInfoUpdateListener;

        SubscribeInfo(int max) {
            this.max = max;
        }

        /**
         * Resets the count and both sets, then rebuilds them from the server's statuses. Only with
         * a cap above 1 are subjects counted and the ones with status 1 pre-chosen; with a cap of
         * 1 or less the choice starts empty. The listener is called only for a non-empty array.
         */
        void update(Subject[] categories) {
            sum = 0;
            subscribedIds.clear();
            subscribedNames.clear();
            if (categories != null && categories.length != 0) {
                if (max > 1) {
                    for (Subject category : categories) {
                        Subject[] subjects = category._child;
                        if (subjects != null) {

                            // The sum counts every subject in every category, chosen or not:
                            // children of 3 and 4 give 7.
                            sum += subjects.length;
                            for (Subject subject : subjects) {
                                if (subject.status == 1) {
                                    subscribedIds.add(subject.id);
                                }
                            }
                            // A second pass collects the names of the same status-1 subjects;
                            // equal names from different categories collapse into one entry.
                            for (Subject subject : subjects) {
                                if (subject.status == 1) {
                                    subscribedNames.add(subject.name);
                                }
                            }
                        }
                    }
                }
                if (onSubscribedInfoUpdateListener != null) {
                    onSubscribedInfoUpdateListener.onUpdate(sum, subscribedIds);
                }
            }
        }

        void addName(String subjectName) {
            subscribedNames.add(subjectName);
        }

        void removeName(String subjectName) {
            subscribedNames.remove(subjectName);
        }

        /**
         * At the cap the id is not added and false is returned; with a cap of 3 and three ids
         * chosen, a fourth is refused. Below the cap the id is added, the listener is told, and
         * true is returned even if the id was already present.
         */
        boolean add(String subjectId) {
            boolean added;
            if (subscribedIds.size() >= max) {
                subscribedIds.remove(subjectId);
                added = false;
            } else {
                subscribedIds.add(subjectId);
                if (onSubscribedInfoUpdateListener != null) {
                    onSubscribedInfoUpdateListener.onUpdate(sum, subscribedIds);
                }
                added = true;
            }
            return added;
        }

        /**
         * Removing an id that is not present changes nothing but still notifies and returns true.
         */
        boolean remove(String subjectId) {
            subscribedIds.remove(subjectId);
            if (onSubscribedInfoUpdateListener != null) {
                onSubscribedInfoUpdateListener.onUpdate(sum, subscribedIds);
            }
            return true;
        }

        /**
         * Joins the strings with commas and drops the trailing one: {"a","b"} gives "a,b" in the
         * set's iteration order, an empty set gives "". The builder is shared and cleared on each
         * call, but the returned String is independent of it.
         */
        String asArrayString(Set<String> strings) {
            subscribedIdsStringBuilder.setLength(0);
            for (String string : strings) {
                subscribedIdsStringBuilder.append(string).append(",");
            }
            int length = subscribedIdsStringBuilder.length();
            if (length > 0) {
                subscribedIdsStringBuilder.setLength(length - 1);
            }
            return subscribedIdsStringBuilder.toString();
        }
    }

    class SubjectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView subjectLabel;
        CheckBox checkBox;
        /**
         * The subject shown by this row, reassigned on every bind because rows are recycled.
         */
        Subject subject;

        public SubjectViewHolder(View itemView) {
            super(itemView);
            subjectLabel = (TextView) itemView.findViewById(R.id.subject_title);
            checkBox = (CheckBox) itemView.findViewById(R.id.subject_check);
            itemView.setOnClickListener(this);
        }

        void bindData(Subject subject) {
            this.subject = subject;
            // With a cap of 1 or less the server's status is not shown: the row shows whether
            // its subject was ticked on this screen.
            final boolean selected = subscribeMaxNumber > 1 ? 1 == this.subject.status
                    : subscribeInfo.subscribedIds.contains(this.subject.id);
            itemView.setSelected(selected);
            checkBox.setChecked(selected);
            subjectLabel.setText(subject.name);
        }

        @Override
        public void onClick(View v) {
            // The new state is the inverse of what the checkbox currently shows.
            boolean isChecked = !checkBox.isChecked();
            if (isChecked) {
                // When the cap is reached the toast names the cap and the method returns before
                // the checkbox or status change, so the row stays unchecked.
                if (!subscribeInfo.add(this.subject.id)) {
                    ToastUtil.show(getString(R.string.subscribe_number_overflow, subscribeMaxNumber));
                    return;
                } else {
                    subscribeInfo.addName(this.subject.name);
                }
            } else {
                subscribeInfo.removeName(this.subject.name);
                subscribeInfo.remove(this.subject.id);
            }
            // Writing the status back to the shared subject keeps a later rebind with a cap above
            // 1 consistent with this click, since bindData reads the status in that case.
            subject.status = isChecked ? 1 : 0;
            checkBox.setChecked(isChecked);
        }
    }
}
