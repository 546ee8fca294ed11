/*
 * Lets a teacher edit the course passed in the launching Intent. The fields are prefilled from
 * that Course. The subject and knowledge point are picked in other activities, whose results
 * return through onActivityResult, and the price is picked from a server-supplied list shown in a
 * ListDialog. Tags move between a course panel and a suggestion panel, and configTags rebuilds
 * both panels after every change. The chosen ids, the picked price and both tag lists are activity
 * fields shared by these handlers. saveCourseEditorInfo reads them when the title bar's action is
 * tapped.
 */
package com.quavedor.haoxueyike_teacher.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.BaseActivity;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.Course;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.util.ToastUtil;
import com.quavedor.haoxueyike_teacher.widget.view.ListDialog;
import com.quavedor.haoxueyike_teacher.widget.view.TitleBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CourseEditActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request codes passed to the picker activities, used by onActivityResult to tell a subject
     * result from a knowledge result.
     */
    private final static int REQUEST_CODE_SUBJECT = 1;
    private final static int REQUEST_CODE_KNOWLEDGE = 2;
    /**
     * Extra key written by show and read back in onCreate, so the Course put under it must be
     * Parcelable.
     */
    private final static String PARAM_KEY_COURSE = "course";

    private TextView showPrice;
    /**
     * Price strings from the server's price list. onItemClickListener indexes this array with the
     * clicked row position, so it must be the same array the open dialog's adapter was built on.
     */
    private String[] priceList;
    PriceAdapter adapter;
    private TextView subject;
    private TextView showSubject;
    private TextView showKnowledge;
    private EditText showCourseName;
    private EditText descriptionInput;
    private String subjectId;
    private String subjectName;
    private String knowledgeId;
    private String knowledgeName;
    private ViewGroup tagsPanel;
    private ViewGroup candidateTagsPanel;
    /**
     * Price string last picked in the dialog. It is null until a pick, and in that case saving
     * keeps the course's own price.
     */
    private String price;
    private Course course;
    private ListDialog dialog = null;
    /**
     * Tags shown on the course panel and copied into the saved course. candidateTagList holds the
     * suggestions shown in the second panel.
     */
    private List<String> courseTagList = new ArrayList<>();
    private List<String> candidateTagList = new ArrayList<>();

    /**
     * Tags move between the two lists (the course keeps a tag once), then both panels are
     * redrawn. The view tag holds the raw tag string because the candidate view shows formatted
     * text instead.
     */
    private View.OnClickListener onCandidateTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            candidateTagList.remove(tag);
            if (!courseTagList.contains(tag)) {
                courseTagList.add(tag);
            }
            configTags();
        }
    };

    /**
     * Removing a course tag appends it to the end of the suggestion list, then both panels are
     * redrawn.
     */
    private View.OnClickListener onTagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            courseTagList.remove(tag);
            candidateTagList.add(tag);
            configTags();
        }
    };

    /**
     * Passed to SubjectListActivity as the pick limit, here 1.
     */
    private int subscribeMaxNumber = 1;

    /**
     * Starts the editor for the given course. onCreate reads the course back and dereferences it
     * at once, so a course must be passed.
     */
    public static void show(Activity activity, Course course) {
        Intent intent = new Intent(activity, CourseEditActivity.class);
        intent.putExtra(PARAM_KEY_COURSE, course);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_course);

        // The ids start from the course, so a save with no new picks keeps them. The names live
        // only in the TextViews, and saving reads them from there.
        course = getIntent().getParcelableExtra(PARAM_KEY_COURSE);
        subjectId = course.subject_id;
        knowledgeId = course.knowledge_id;
        //获取编辑标签
        showPrice = (TextView) findViewById(R.id.show_price);
        showSubject = (TextView) findViewById(R.id.show_subject);
        showKnowledge = (TextView) findViewById(R.id.show_knowledge);
        showCourseName = (EditText) findViewById(R.id.course_name);
        descriptionInput = (EditText) findViewById(R.id.description_input);
        tagsPanel = (ViewGroup) findViewById(R.id.tags_panel);
        candidateTagsPanel = (ViewGroup) findViewById(R.id.candidate_tags_panel);

        //从后台获取信息，设置显示
        showPrice.setText("￥ " + course.price);
        showSubject.setText(course.subject_name);
        showKnowledge.setText(course.knowledge_name);
        showCourseName.setText(course.name);
        descriptionInput.setText(course.description);


        // This is the same view as showSubject.
        subject = (TextView) findViewById(R.id.show_subject);
        findViewById(R.id.item_my_subject).setOnClickListener(this);
        findViewById(R.id.item_modify_price).setOnClickListener(this);
        findViewById(R.id.item_knowledge).setOnClickListener(this);

        TitleBar titleBar = (TitleBar) findViewById(R.id.title);
        // Only the second listener is given, so only that title bar action triggers a save.
        titleBar.setTitleBarOnClickListener(null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCourseEditorInfo();
            }
        });

        String[] tags = course.tags;
        if (tags != null && tags.length > 0) {
            courseTagList.addAll(Arrays.asList(tags));
        }

        // On first load, configTags is called only from these callbacks. Both panels are first
        // filled once the suggestions arrive; on failure the course's own tags are drawn alone.
        NetApi.getSuggestTags(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                // The suggestion list arrives as a JSON string array in result.info. A null or
                // empty parse leaves the suggestion panel empty.
                String[] suggestTags = JsonUtil.json2Bean(result.info, String[].class);
                if (suggestTags != null && suggestTags.length > 0) {
                    candidateTagList.addAll(Arrays.asList(suggestTags));
                }

                configTags();
            }

            @Override
            public void onFailure(CommonProtocol result) {
                configTags();
            }
        });
    }

    /**
     * Rebuilds both panels from scratch: each course tag in list order, then a trailing add
     * button, then each suggestion. The add button reuses the candidate layout but gets
     * add_tag_button_id, which the activity's onClick switches on. Every view is reinflated on
     * each call.
     */
    private void configTags() {
        tagsPanel.removeAllViews();
        for (String tag : courseTagList) {
            TextView courseTagView = (TextView) LayoutInflater.from(this).inflate(R.layout.course_tag_view, tagsPanel, false);
            tagsPanel.addView(courseTagView);
            courseTagView.setText(tag);
            // The raw tag goes in the view tag, so the click listeners can find it in the lists.
            courseTagView.setTag(tag);
            courseTagView.setOnClickListener(onTagClickListener);
        }

        TextView addTagView = (TextView) LayoutInflater.from(this).inflate(R.layout.course_candidate_tag_view, tagsPanel, false);
        addTagView.setId(R.id.add_tag_button_id);
        addTagView.setText(getString(R.string.add));
        addTagView.setOnClickListener(this);
        tagsPanel.addView(addTagView);

        candidateTagsPanel.removeAllViews();
        for (String tag : candidateTagList) {
            TextView courseCandidateTagView = (TextView) LayoutInflater.from(this)
                    .inflate(R.layout.course_candidate_tag_view, candidateTagsPanel, false);
            candidateTagsPanel.addView(courseCandidateTagView);
            // Suggestion text is the adding_tag format string filled with the tag.
            courseCandidateTagView.setText(getString(R.string.adding_tag, tag));
            courseCandidateTagView.setTag(tag);
            courseCandidateTagView.setOnClickListener(onCandidateTagClickListener);
        }
    }

    /**
     * 点击保存按钮，保存发布的微课信息
     */
    private void saveCourseEditorInfo() {
        // A field of courseInfo is overwritten only when the matching input is non-empty. A blank
        // field leaves whatever the instance from Course.getInstance() already held; the name and
        // price start from the course's own.
        final Course courseInfo = Course.getInstance();
        // Inputs are trimmed, so whitespace-only text counts as empty in the checks below.
        String subject = showSubject.getText().toString().trim();
        String knowledge = showKnowledge.getText().toString().trim();
        String courseName = showCourseName.getText().toString().trim();
        String description = descriptionInput.getText().toString().trim();


        // The course id always comes from the edited course. The subject and knowledge ids come
        // from the fields, which onActivityResult may have replaced.
        courseInfo.course_id = course.course_id;
        courseInfo.subject_id = subjectId;
        courseInfo.knowledge_id = knowledgeId;
        courseInfo.name = course.name;
        courseInfo.price = course.price;
        // A price picked in the dialog replaces the course's own. It is parsed from the server's
        // price string, for example "9.9" becomes 9.9.
        if (!TextUtils.isEmpty(price)) {
            courseInfo.price = Double.parseDouble(price);
        }
        if (!TextUtils.isEmpty(subject)) {
            courseInfo.subject_name = subject;
        }
        if (!TextUtils.isEmpty(knowledge)) {
            courseInfo.knowledge_name = knowledge;
        }

        if (!TextUtils.isEmpty(courseName)) {
            courseInfo.name = courseName;
        }

        // An empty description stops the save and shows a toast asking for it. Only with a
        // description are the tags copied and the request sent.
        if (!TextUtils.isEmpty(description)) {
            courseInfo.description = description;

            if (courseTagList != null) {
                // A correctly sized array is passed, so toArray fills it in list order.
                String[] tags = new String[courseTagList.size()];
                courseInfo.tags = courseTagList.toArray(tags);
            }

            // The progress indicator stays up until either callback dismisses it. On success the
            // server message is toasted and the editor closes. On failure the editor stays open
            // for another try.
            ProgressUtil.show(CourseEditActivity.this, "");
            NetApi.saveCourse(new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(CommonProtocol result) {
                    ProgressUtil.dismiss();
                    ToastUtil.show(result.message);
                    finish();
                }

                @Override
                public void onFailure(CommonProtocol result) {
                    ProgressUtil.dismiss();
                }
            });
        } else {
            ToastUtil.show("请输入微课简介");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_tag_button_id:
                showTagInputDialog();
                break;
            case R.id.item_my_subject:
                SubjectListActivity.show(this, subjectId, REQUEST_CODE_SUBJECT, subscribeMaxNumber);
                break;
            case R.id.item_knowledge:
                // Knowledge points belong to a subject, so the picker opens only once a subject id
                // is set. It receives the course's original knowledge id, not one picked since.
                if (!TextUtils.isEmpty(subjectId)) {
                    KnowledgeListActivity.show(this, subjectId, course.knowledge_id, REQUEST_CODE_KNOWLEDGE);
                } else {
                    ToastUtil.show("请选择学科");
                }

                break;
            case R.id.item_modify_price:
                // The price list is fetched on every tap, and a new adapter and dialog are built
                // from the reply each time.
                ProgressUtil.show(this, null);
                //获取微课价格列表
                NetApi.getCoursePriceList(new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(CommonProtocol result) {
                        ProgressUtil.dismiss();
                        priceList = JsonUtil.json2Bean(result.info, String[].class);
                        adapter = new PriceAdapter(priceList);
                        dialog = new ListDialog(CourseEditActivity.this, "价格选择", adapter, onItemClickListener);
                        dialog.show();
                    }

                    @Override
                    public void onFailure(CommonProtocol result) {
                        ProgressUtil.dismiss();
                    }
                });
                break;
        }
    }

    /**
     * Records the tapped price, shows it, and toggles that row's check box. The row view's tag is
     * the ViewHolder set in PriceAdapter.getView. When the toggle leaves the box checked, the
     * dialog closes 200 ms later so the tick is seen first.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            price = priceList[position];
            ViewHolder holder = (ViewHolder) view.getTag();
            CheckBox checkBox = holder.priceCheckBox;
            boolean checked = !checkBox.isChecked();

            showPrice.setText("￥ " + price);
            checkBox.setChecked(checked);

            if (checked) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 200);
            }
        }
    };

    /**
     * Asks for a free-text tag in a dialog that cannot be dismissed by back or outside taps. On
     * confirm the keyboard is hidden, a matching suggestion is removed, and a non-empty tag not
     * already on the course is added. The panels are redrawn only for non-empty input. For
     * example, typing a tag equal to a suggestion moves it from the suggestion panel to the course
     * panel.
     */
    protected void showTagInputDialog() {
        View promptView = LayoutInflater.from(this).inflate(R.layout.input_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        final EditText tagInput = (EditText) promptView.findViewById(R.id.input_box);
        // 设置对话框为*不*可取消的
        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(tagInput.getWindowToken(), 0);
                        String tag = tagInput.getText().toString().trim();

                        if (candidateTagList.contains(tag)) {
                            candidateTagList.remove(tag);
                        }

                        if (!TextUtils.isEmpty(tag) && !courseTagList.contains(tag)) {
                            courseTagList.add(tag);
                        }

                        if (!TextUtils.isEmpty(tag)) {
                            configTags();
                        }
                    }
                })
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Only RESULT_OK results are used. The returned id goes to the field read when saving, and the
     * name goes to the TextView, where saving picks it up.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case REQUEST_CODE_SUBJECT:
                    subjectId = data.getStringExtra("subject_id");
                    subjectName = data.getStringExtra("subject_name");
                    showSubject.setText(subjectName);
                    break;
                case REQUEST_CODE_KNOWLEDGE:
                    knowledgeId = data.getStringExtra("knowledge_id");
                    knowledgeName = data.getStringExtra("knowledge_name");
                    showKnowledge.setText(knowledgeName);
                    break;
            }
        }
    }

    /**
     * Shows each price string with a currency prefix, plus a check box ticked when the string
     * parses to the course's price. For example, with a course price of 9.9 the row for "9.9" is
     * ticked. A non-numeric string makes Double.parseDouble throw NumberFormatException.
     */
    class PriceAdapter extends BaseAdapter {
        private ViewHolder holder;
        public String[] adapter_list;

        //构造函数
        public PriceAdapter(String[] list) {
            adapter_list = list;
        }

        @Override
        public int getCount() {
            return adapter_list.length;    //返回数组的长度
        }

        @Override
        public String getItem(int position) {
            return adapter_list[position];    //根据位置返回数组中的相应数据
        }

        @Override
        public long getItemId(int position) {
            return position;    //返回数组下标
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows get a ViewHolder stored as their tag, and recycled rows reuse it. The check
            // state is then reset for the current position.
            holder = null;
            if (null == convertView) {
                //加载布局为一个视图
                convertView = LayoutInflater.from(CourseEditActivity.this)
                        .inflate(R.layout.price_item_layout, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.price.setText("￥ " + adapter_list[position]);
            // The tick compares against course.price, not the picked price, so reopening the
            // dialog ticks the original price.
            holder.priceCheckBox.setChecked(Double.parseDouble(adapter_list[position]) == course.price);

            return convertView;
        }
    }

    /**
     * Caches a price row's label and check box. It is stored as the row's tag so both getView and
     * onItemClickListener can reach them.
     */
    class ViewHolder {
        private TextView price;
        private CheckBox priceCheckBox;

        public ViewHolder(View convertView) {
            price = (TextView) convertView.findViewById(R.id.price_label);
            priceCheckBox = (CheckBox) convertView.findViewById(R.id.price_check);
        }
    }
}
