/*
 * First step of a profile form: collects nickname, sex, taught course, teaching location and years
 * of teaching, then checks them when "next" is tapped. The course comes back from
 * SubjectListActivity through onActivityResult. The location is read from SharedPreferences each
 * time the fragment resumes, after TimeFragment has been shown. Valid input is copied into the
 * UserInfo singleton, saved, and the flow moves on to IdentityFragment2. The years stepper steps
 * once per tap and repeats while held, driven by a main-looper Handler that reschedules itself.
 */
package com.quavedor.haoxueyike_teacher.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.activity.SubjectListActivity;
import com.quavedor.haoxueyike_teacher.http.bean.UserInfo;
import com.quavedor.haoxueyike_teacher.time.TimeFragment;
import com.quavedor.haoxueyike_teacher.util.SharedPreferencesUtil;
import com.quavedor.haoxueyike_teacher.util.ToastUtil;

public class IdentityFragment1 extends Fragment implements View.OnClickListener, View.OnTouchListener{

    /**
     * Passed to SubjectListActivity and matched in onActivityResult, so the subject result is
     * routed back to this fragment.
     */
    private static final int REQUEST_CODE_SUBJECT = 1;
    /**
     * Placeholder shown when no location is stored; saveProfileEditorInfo treats it the same as an
     * empty field.
     */
    private static final String DEFAULT_EMPTY = "请选择";
    /**
     * Message codes for uiHandler; add and reduce each run their own repeat loop, so one can be
     * cancelled without touching the other.
     */
    private static final int ADD_WHAT = 0;
    private static final int REDUCE_WHAT = 1;
    private static final int MIN_TEACHER_YEAR = 1;
    /**
     * The int year, not the label text, is what gets saved; the reduce paths keep it at 1 or more,
     * and there is no upper bound.
     */
    private int year = MIN_TEACHER_YEAR;

    private EditText nicknameInput;
    private TextView courseChoice;
    private TextView locationChoice;
    private TextView teachYearChoice;
    private ImageView selectedBoyIcon;
    private ImageView selectedGirlIcon;
    private TextView reduceView;
    private TextView addView;

    private String nickname;
    private String teachCourse;
    private String location;
    private String teachYears;
    /**
     * 0 means not chosen, 1 boy, 2 girl, as set by switchSex and read in onResume.
     */
    private int sex;
    private String subjectId;//课程id
    private String subjectName;//课程名称
    /**
     * Passed as the last argument when opening SubjectListActivity.
     */
    private int subscribeMaxNumber = 3;

    public static void show(FragmentActivity activity) {
        Fragment fragment = new IdentityFragment1();
        // The container's content is replaced without adding to the back stack;
        // commitAllowingStateLoss avoids an exception if the activity has already saved its state.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_identity, null);

        rootView.findViewById(R.id.next).setOnClickListener(this);
        teachYearChoice = (TextView) rootView.findViewById(R.id.teacher_year);

        selectedBoyIcon= (ImageView) rootView.findViewById(R.id.selected_boy);
        selectedGirlIcon = (ImageView) rootView.findViewById(R.id.selected_girl);
        selectedBoyIcon.setOnClickListener(this);
        selectedGirlIcon.setOnClickListener(this);

        nicknameInput = (EditText) rootView.findViewById(R.id.nick_name);
        nicknameInput.setFocusable(true);


        courseChoice = (TextView) rootView.findViewById(R.id.course_choice);
        locationChoice = (TextView) rootView.findViewById(R.id.location_choice);
        courseChoice.setOnClickListener(this);
        locationChoice.setOnClickListener(this);


        addView = (TextView) rootView.findViewById(R.id.add_year);
        reduceView = (TextView) rootView.findViewById(R.id.reduce_year);
        reduceView.setOnClickListener(this);
        // The stepper buttons get both listeners: onTouch handles press-and-hold repeat, and
        // because it returns false, onClick still handles the single step.
        reduceView.setOnTouchListener(this);
        addView.setOnClickListener(this);
        addView.setOnTouchListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reduce_year:
                // Keeps year at MIN_TEACHER_YEAR or above; a tap at 1 leaves both the value and
                // the label unchanged.
                if (year > MIN_TEACHER_YEAR) {
                    year --;
                    teachYearChoice.setText(year + " 年");
                }
                break;
            case R.id.add_year:
                year ++;
                teachYearChoice.setText(year + " 年");
                break;
            case R.id.next:
                saveProfileEditorInfo();
                break;

            case R.id.selected_boy:
                switchSex(true, false);
                break;

            case R.id.selected_girl:
                switchSex(false, true);
                break;

            case R.id.course_choice:
                // Passing this fragment makes the result arrive in this fragment's
                // onActivityResult with REQUEST_CODE_SUBJECT.
                SubjectListActivity.show(IdentityFragment1.this, null, REQUEST_CODE_SUBJECT,subscribeMaxNumber);
                break;

            case R.id.location_choice:
                // The chosen location is not returned here; onResume picks it up from
                // SharedPreferences under "location".
                TimeFragment.show(getActivity());
                break;

            default:
                break;
        }
    }

    /**
     * Checks run in order (nickname, course, location), and only the first failing check shows a
     * toast; nothing is saved until all three pass.
     */
    private void saveProfileEditorInfo() {
        nickname = nicknameInput.getText().toString().trim();
        teachCourse = courseChoice.getText().toString().trim();
        location = locationChoice.getText().toString().trim();
        teachYears = teachYearChoice.getText().toString().trim();

        if (TextUtils.isEmpty(nickname)) {
            ToastUtil.show("请输入您的称呼");
        } else if (TextUtils.isEmpty(teachCourse) || teachCourse.equals(DEFAULT_EMPTY)){
            ToastUtil.show("请输入您教什么");
        } else if (TextUtils.isEmpty(location) || location.equals(DEFAULT_EMPTY)) {
            ToastUtil.show("请输入您在哪里任教");
        } else {

            // default to boy when no sex was chosen
            if (sex == 0) {
                sex = 1;
            }

            UserInfo userInfo = UserInfo.getInstance();
            userInfo.nickname = nickname;
            userInfo.sex = sex;
            userInfo.teach_course = teachCourse;
            userInfo.location = location;
            // Seniority is taken from the year int, so a label such as "5 年" stores 5.
            userInfo.seniority = year;
            UserInfo.save();

            // UserInfo.save() has run before this, so later steps see the stored values.
            IdentityFragment2.show(getActivity());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reread on every resume, so a location chosen while this fragment was hidden shows when
        // it comes back.
        String location = SharedPreferencesUtil.getString("location", "");
        if (TextUtils.isEmpty(location)) {
           location = DEFAULT_EMPTY;
        }
        locationChoice.setText(location);

        // Only overwrites the label when a subject was picked, so the layout's default text stays
        // until then.
        if (!TextUtils.isEmpty(subjectName)){
            courseChoice.setText(subjectName);
        }


        teachYearChoice.setText(year + " 年");

        // Restores the icon state from sex, for example when the view is rebuilt after returning
        // from the back stack.
        selectedBoyIcon.setSelected(sex == 1);
        selectedGirlIcon.setSelected(sex == 2);
    }


    /**
     * Passing false for both flags leaves sex unchanged but deselects both icons.
     */
    private void switchSex(boolean isBoy, boolean isGirl) {
        if (isBoy) {
            sex = 1;
        } else if (isGirl) {
            sex = 2;
        }

        selectedBoyIcon.setSelected(isBoy);
        selectedGirlIcon.setSelected(isGirl);
    }


    /**
     * Each message schedules the next one 200 ms ahead before stepping, so a held button adds
     * about 5 years per second until removeMessages(ADD_WHAT) runs on release.
     */
    private void sendAddMessage() {
        uiHandler.removeMessages(ADD_WHAT);
        uiHandler.sendEmptyMessageDelayed(ADD_WHAT, 200);
        year ++;
        teachYearChoice.setText(year + " 年");
    }

    /**
     * Keeps rescheduling even at the minimum; only the step itself is guarded, so holding at 1
     * repeats without changing anything.
     */
    private void sendReduceMessage() {
        uiHandler.removeMessages(REDUCE_WHAT);
        uiHandler.sendEmptyMessageDelayed(REDUCE_WHAT, 200);
        if (year > MIN_TEACHER_YEAR) {
            year --;
            teachYearChoice.setText(year + " 年");
        }
    }

    /**
     * Bound to the main looper, so the setText calls in the repeat loop run on the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ADD_WHAT:
                    sendAddMessage();
                    break;
                case REDUCE_WHAT:
                    sendReduceMessage();
                    break;
            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.reduce_year:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The 1000 ms delay means a short tap never starts the repeat. Holding for 1.5
                    // s gives one step at 1000 ms, one at 1200 and one at 1400, plus the onClick
                    // step on release.
                    uiHandler.sendEmptyMessageDelayed(REDUCE_WHAT, 1000);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Cancel also stops the loop, so a finger sliding off the button doesn't keep
                    // stepping.
                    uiHandler.removeMessages(REDUCE_WHAT);
                }
                break;
            case R.id.add_year:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    uiHandler.sendEmptyMessageDelayed(ADD_WHAT, 1000);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    uiHandler.removeMessages(ADD_WHAT);
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the click listener still fires.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the course label and stored subject unchanged.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }

            switch (requestCode) {
                case REQUEST_CODE_SUBJECT:
                    // Both extras are kept in fields, and subjectName also feeds onResume.
                    subjectId = data.getStringExtra("subject_id");
                    subjectName = data.getStringExtra("subject_name");
                    if (!TextUtils.isEmpty(subjectName)){
                        courseChoice.setText(subjectName);

                    }
                    break;

            }
    }
}
