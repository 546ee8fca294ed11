/*
 * Maps a numeric jump type, taken from a push payload or a message item, to an activity and starts
 * that activity with the id, title and type as extras. Each constant overrides targetClass to name
 * its screen. The static jumpTo picks the constant by its position in values(), so a constant's
 * ordinal is the value that arrives from outside. Several types share one screen and differ there
 * only by the jump type extra.
 */
package com.quavedor.haoxueyike_teacher.jpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quavedor.haoxueyike_teacher.MainActivity;
import com.quavedor.haoxueyike_teacher.activity.AskingDetailListActivity;
import com.quavedor.haoxueyike_teacher.activity.AuthenticationActivity;
import com.quavedor.haoxueyike_teacher.activity.CourseDetailActivity;
import com.quavedor.haoxueyike_teacher.activity.FansListActivity;
import com.quavedor.haoxueyike_teacher.activity.MyCourseListActivity;
import com.quavedor.haoxueyike_teacher.activity.WebViewActivity;
import com.quavedor.haoxueyike_teacher.timeline.TimelineDetailActivity;

/**
 * Constants are looked up by values() index, so their order is the mapping: DEFAULT is 0, WEB is 7
 * and TIMELINE is 14. Inserting, removing or reordering constants changes which screen every
 * existing jump type opens.
 */
public  enum JumpToAction {

    DEFAULT {
        @Override
        public Class targetClass() {
            return AuthenticationActivity.class;
        }
    }, YOU_KNOW {
        @Override
        public Class targetClass() {
            return MyCourseListActivity.class;
        }
    },GUESS_TO_LEARN {
        @Override
        public Class targetClass() {
            return CourseDetailActivity.class;
        }
    }, NOT_COMPLETE_COURSE {
        @Override
        public Class targetClass() {
            return CourseDetailActivity.class;
        }
    }, COLLECTED_COURSE {
        @Override
        public Class targetClass() {
            return CourseDetailActivity.class;
        }
    }, TEACHER_HOME {
        @Override
        public Class targetClass() {
            return MainActivity.class;
        }
    }, APP_UPDATE {
        @Override
        public Class targetClass() {
            return MainActivity.class;
        }
    }, WEB {
        @Override
        public Class targetClass() {
            return WebViewActivity.class;
        }
    }, ACTION_8 {
        @Override
        public Class targetClass() {
            return AuthenticationActivity.class;
        }
    }, COURSE_COMMENT {
        @Override
        public Class targetClass() {
            return CourseDetailActivity.class;
        }
    },FANS_LIST{
        @Override
        public Class targetClass() {
            return FansListActivity.class;
        }
    },ASKING_SUBMIT{
        @Override
        public Class targetClass() {
            return AskingDetailListActivity.class;
        }
    },ASKING_REPLY{
        @Override
        public Class targetClass() {
            return AskingDetailListActivity.class;
        }
    },ASKING_ADOPTED{
        @Override
        public Class targetClass() {
            return AskingDetailListActivity.class;
        }
    },TIMELINE{
        @Override
        public Class targetClass() {
            return TimelineDetailActivity.class;
        }
    };


    public abstract Class targetClass();


    public static void jumpTo(Context context, int jumpTypeIndex, String jumpToID, String title) {
        JumpToAction action;
        try {
            // Any index outside 0 to 14, including a negative one, throws here; the catch prints
            // it and returns, so nothing is started. Example: index 7 gives WEB and opens
            // WebViewActivity.
            action = values()[jumpTypeIndex];
        } catch (ArrayIndexOutOfBoundsException exception) {
            exception.printStackTrace();
            return;
        }

        Intent intent = new Intent(context, action.targetClass());
        // Starting an activity from a context that is not an activity, such as the push
        // receiver's, needs a new task. The jpush marker extra is added only on this path.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(MyPushReceiver.JPUSH, MyPushReceiver.JPUSH);
        }
        // setFlags replaces any earlier flags, so DEFAULT always ends with a new task and a
        // cleared back stack, whatever the context.
        if (DEFAULT.equals(action)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }

        // The ordinal is sent rather than the raw index; the two are equal once the lookup above
        // has succeeded.
        intent.putExtra(MyPushReceiver.JUMP_TYPE, action.ordinal());
        intent.putExtra(MyPushReceiver.JUMP_TO, jumpToID);


        if (!TextUtils.isEmpty(title)) {
            intent.putExtra(MyPushReceiver.TITLE, title);
        }
        context.startActivity(intent);
    }
}
