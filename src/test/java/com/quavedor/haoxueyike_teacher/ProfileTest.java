/*
 * Robolectric tests that drive the teacher certification flow in AuthenticationActivity and the
 * profile editor through real view clicks, then read back what the `server` inherited from AppTest
 * stored and logged. Pickers the app starts for a result are never run: helpers take the recorded
 * request, write a picture file where one is expected, and answer it through
 * `shadowOf(...).receiveResult`. The subject picker is the one exception. `openSubjects` builds it
 * as a real activity and keeps its request in `subjectStart`, and `confirmSubjects` or a Back
 * press answers that same request, so each picker opening must go through `openSubjects` first.
 * The `activity` field is set by `launch` and read by `shown`, so the identity tests call `launch`
 * before anything else.
 */
package com.quavedor.haoxueyike_teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavedor.haoxueyike_teacher.activity.AuthenticationActivity;
import com.quavedor.haoxueyike_teacher.activity.ProfileActivity;
import com.quavedor.haoxueyike_teacher.activity.SettingsActivity;
import com.quavedor.haoxueyike_teacher.activity.SubjectListActivity;
import com.quavedor.haoxueyike_teacher.fragment.IdentityFragment1;
import com.quavedor.haoxueyike_teacher.fragment.IdentityFragment2;
import com.quavedor.haoxueyike_teacher.fragment.IdentityFragment3;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.UserInfo;
import com.quavedor.haoxueyike_teacher.time.TimeFragment;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The certification and profile jobs: identity steps 1-3, subjects, place, avatar, profile edit. */
public class ProfileTest extends AppTest {

    /**
     * Set only by `launch`; `shown()` and the identity tests read it, while the profile tests keep
     * their own local activities.
     */
    private AuthenticationActivity activity;
    /**
     * The pending subject-picker request; each `openSubjects` call overwrites it, so a result must
     * be handed back before the picker is opened again.
     */
    private ShadowActivity.IntentForResult subjectStart;

    /**
     * Runs before every test and is never undone; storage reported as mounted is the default each
     * test builds on.
     */
    @Before
    public void deviceWithStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void identityStepOneStoresNameSexPlaceSubjectsAndYears() {
        signInAs("2");
        launch(null);
        waitFor(() -> shown() instanceof IdentityFragment1);

        // Opening the place picker swaps a TimeFragment into the fragment container in place of
        // step 1.
        click(activity, R.id.location_choice);
        assertTrue(shown() instanceof TimeFragment);
        pickPlace(activity, "广东", "广州", "天河区");
        waitFor(() -> shown() instanceof IdentityFragment1);
        // The three chosen levels come back joined by single spaces.
        assertEquals("广东 广州 天河区", text(activity, R.id.location_choice));

        click(activity, R.id.course_choice);
        SubjectListActivity subjects = openSubjects(activity);
        // Trace of the count: 数学, 物理 and 英语 make three; the second 英语 deselects it (two); 化学 makes
        // three again, which is why the header reads 3/3 before the refused fourth pick.
        tapSubject(subjects, "数学");
        tapSubject(subjects, "物理");
        tapSubject(subjects, "英语");
        tapSubject(subjects, "英语");
        tapSubject(subjects, "化学");
        assertTrue(texts(subjects).contains("选择学科（3/3）"));
        tapSubject(subjects, "英语");
        assertEquals("最多只能选择3个学科", toast());
        confirmSubjects(activity, subjects);
        // Compared as sets so the field text may list the three in any order; the stored tags
        // below do fix the order of selection.
        assertEquals(set("化学", "数学", "物理"), set(text(activity, R.id.course_choice).split(",")));

        type(activity, R.id.nick_name, "李老师");
        click(activity, R.id.selected_girl);
        // Two taps on add_year land on "3 年", so step 1 starts the years at 1.
        click(activity, R.id.add_year);
        click(activity, R.id.add_year);
        assertEquals("3 年", text(activity, R.id.teacher_year));
        click(activity, R.id.next);
        assertTrue(shown() instanceof IdentityFragment2);

        // steps 2 and 3 (skipping the certificates) send what step 1 gathered
        type(activity, R.id.introduce, "十五年高中化学教学经验。");
        click(activity, R.id.next);
        assertTrue(shown() instanceof IdentityFragment3);
        // Skipping the certificates still finishes the flow: MainActivity is started and the step
        // 1 and 2 data are sent.
        click(activity, R.id.ignore);
        waitFor(() -> startedActivities(activity).contains(MainActivity.class.getName()));

        JsonObject stored = userInfoFromServer();
        assertEquals("李老师", stored.get("nickname").getAsString());
        // Choosing the female option is stored as sex 2; the profile test below stores the male
        // option as 1.
        assertEquals(2, stored.get("sex").getAsInt());
        assertEquals(3, stored.get("seniority").getAsInt());
        assertEquals("广东 广州 天河区", stored.get("location").getAsString());
        // `codes` is the place code that comes with the chosen district, not the place text.
        assertEquals("440106", stored.get("codes").getAsString());
        assertEquals("十五年高中化学教学经验。", stored.get("introduce").getAsString());
        assertEquals("[\"数学\",\"物理\",\"化学\"]", stored.get("tags").toString());
        assertTrue(UserInfo.getInstance().identified());
    }

    @Test
    public void identityStepTwoUploadsTheAvatarAndChecksTheIntroduction() throws Exception {
        cameraAvailable();
        signInAs("2");
        launch(null);
        waitFor(() -> shown() instanceof IdentityFragment1);
        // Jumps straight to step 2 without filling step 1, so only the avatar and the introduction
        // are under test here.
        IdentityFragment2.show(activity);
        waitFor(() -> shown() instanceof IdentityFragment2);

        // the upload host out of reach: the avatar is not reported
        withStorageOutOfReach(() -> {
            click(activity, R.id.user_avatar);
            sheet("从相册选择");
            pickFromGalleryAndCrop(activity, Color.BLUE);
            uploadFails();
        });
        // The failed upload made no avatar report, so the count of modify_user_avatar requests is
        // still zero.
        assertEquals(0L, calls("modify_user_avatar"));

        click(activity, R.id.user_avatar);
        sheet("从相册选择");
        pickFromGalleryAndCrop(activity, Color.RED);
        waitFor(() -> user("2").has("avatar"));
        String galleryAvatar = user("2").get("avatar").getAsString();
        // The stored URL is cut after its last slash to get a file name, which the server must
        // actually hold.
        assertNotNull(server.file(galleryAvatar.replaceAll(".*/", "")));
        waitFor(() -> galleryAvatar.equals(UserInfo.getInstance().avatar));

        click(activity, R.id.user_avatar);
        sheet("拍照");
        takePhotoAndCrop(activity, Color.GREEN);
        waitFor(() -> !galleryAvatar.equals(user("2").get("avatar").getAsString()));
        waitFor(() -> user("2").get("avatar").getAsString().equals(UserInfo.getInstance().avatar));
        // Two reports, for the gallery and camera avatars; the failed blue attempt adds none.
        assertEquals(2L, calls("modify_user_avatar"));

        click(activity, R.id.next);
        assertEquals("请输入您的自我介绍", toast());
        type(activity, R.id.introduce, "教了九年的数学课。");
        click(activity, R.id.next);
        // Trace of the length rule: "教了九年的数学课。" is 9 characters counting the full stop and is
        // refused, while "我教了十年的数学课。" is 10 and passes, so punctuation counts toward the minimum
        // of 10.
        assertEquals("您的自我介绍不能少于10个字", toast());
        assertTrue(shown() instanceof IdentityFragment2);
        type(activity, R.id.introduce, "我教了十年的数学课。");
        click(activity, R.id.next);
        assertTrue(shown() instanceof IdentityFragment3);
        assertEquals("我教了十年的数学课。", UserInfo.getInstance().introduce);
    }

    @Test
    public void identityStepThreeStoresEachCertificateForItsSlot() throws Exception {
        cameraAvailable();
        signInAs("2");
        // This extra opens the activity directly on step 3.
        launch(new Intent(RuntimeEnvironment.getApplication(), AuthenticationActivity.class)
                .putExtra("ready_to_identity_fragment3", true));
        waitFor(() -> shown() instanceof IdentityFragment3);

        int[] slots = {R.id.take_photo1, R.id.take_photo2, R.id.take_photo3, R.id.take_photo4};
        int[] pictures = {R.id.front_identification_card, R.id.reverse_identification_card,
                R.id.front_work_certification, R.id.reverse_work_certification};
        // Each round first checks that submitting with fewer than four certificates is refused,
        // then fills slot i. Even slots use the gallery, which answers with a content URI; odd
        // slots use the camera, which writes to the requested output and answers with no data.
        for (int i = 0; i < slots.length; i++) {
            click(activity, R.id.submit_area);
            assertEquals("信息提交不完整 ！", toast());
            click(activity, slots[i]);
            ShadowActivity.IntentForResult chooser;
            if (i % 2 == 0) {
                sheet("从相册选择");
                chooser = started(activity);
                assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
                shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                        new Intent().setData(picture(newFile("card" + i + ".png"), Color.BLUE)));
            } else {
                sheet("拍照");
                chooser = started(activity);
                picture(DeviceMediaStore.output(chooser.intent), Color.YELLOW);
                shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
            }
            // Only in the first round is the second slot tapped once the first upload has asked
            // for its token, so the first picture must still land while another slot is being
            // chosen.
            if (i == 0) {
                // a tap on the next slot while this picture is on its way
                waitFor(() -> calls("get_resource_upload_token") == 1);
                click(activity, slots[1]);
            }
            // the reply's picture shows in the slot's view
            SimpleDraweeView slotPicture = (SimpleDraweeView) activity.findViewById(pictures[i]);
            waitFor(slotPicture::hasController);
            // Certificate keys run from "1" to "4", so slot index 0 is stored under "1" and index
            // 3 under "4".
            String type = String.valueOf(i + 1);
            assertTrue(user("2").getAsJsonObject("certification").has(type));
        }
        // Uploading certificates only records them one by one; the user info itself is not sent
        // until the final submit.
        assertEquals(0L, calls("update_user_info"));
        for (Map.Entry<String, JsonElement> url : user("2").getAsJsonObject("certification").entrySet()) {
            assertNotNull(server.file(url.getValue().getAsString().replaceAll(".*/", "")));
        }

        // a picture whose upload fails is not reported
        withStorageOutOfReach(() -> {
            click(activity, slots[0]);
            sheet("从相册选择");
            shadowOf(activity).receiveResult(started(activity).intent, Activity.RESULT_OK, new Intent().setData(picture(newFile("card.png"), Color.BLUE)));
            uploadFails();
        });
        // Still four: the failed retry of slot 1 adds no fifth certification report.
        assertEquals(4L, calls("modify_teacher_certification"));

        click(activity, R.id.submit_area);
        waitFor(() -> startedActivities(activity).contains(MainActivity.class.getName()));
        assertEquals(1L, calls("update_user_info"));
        // A successful submit starts MainActivity, sends update_user_info exactly once and
        // finishes the authentication screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editProfileFromSettingsStoresEveryChange() throws IOException {
        // User 1 is seeded as a female teacher with 10 years, 数学/物理 and a Beijing place; the
        // assertions below read those values back from the screen.
        JsonObject seeded = signInAs("1");
        String seededAvatar = seeded.get("avatar").getAsString();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.profile_panel);
        ProfileActivity profile = openProfile(settings);
        List<String> shown = texts(profile);
        // Subjects are shown joined by "/" here, while the step 1 field separates them with ",".
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("王老师", "10 年", "数学/物理", "北京 北京 海淀区")));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.female_on_icon).getVisibility());
        // the teacher signs in with her mobile number: only that field is locked
        assertTrue(profile.findViewById(R.id.email_input).isEnabled());
        assertFalse(profile.findViewById(R.id.mobile_input).isEnabled());

        click(profile, R.id.male_off_icon);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.male_on_icon).getVisibility());
        // Twelve taps down from 10: nine reach 1 and the other three change nothing, so the years
        // never go below 1.
        for (int i = 0; i < 12; i++) {
            click(profile, R.id.reduce_year);
        }
        assertEquals("1 年", text(profile, R.id.teacher_year));
        click(profile, R.id.add_year);
        click(profile, R.id.add_year);
        assertEquals("3 年", text(profile, R.id.teacher_year));

        click(profile, R.id.teacher_tag_item);
        SubjectListActivity subjects = openSubjects(profile);
        // The picker opens with the teacher's two stored subjects already selected; tapping 物理
        // drops it and 化学 adds it, leaving 数学 and 化学.
        waitFor(() -> texts(subjects).contains("选择学科（2/3）"));
        tapSubject(subjects, "物理");
        tapSubject(subjects, "化学");
        confirmSubjects(profile, subjects);
        assertEquals(set("化学", "数学"), set(text(profile, R.id.teacher_tag).split(",")));

        click(profile, R.id.location);
        // Only two levels are picked; the location saves as "广东 东莞" with that city's own code.
        pickPlace(profile, "广东", "东莞");
        assertEquals("广东 东莞", text(profile, R.id.location));

        click(profile, R.id.user_avatar);
        sheet("从相册选择");
        pickFromGalleryAndCrop(profile, Color.MAGENTA);
        waitFor(() -> !seededAvatar.equals(UserInfo.getInstance().avatar));
        assertEquals(user("1").get("avatar").getAsString(), UserInfo.getInstance().avatar);

        type(profile, R.id.nickname_input, "王明");
        // Clearing the introduction makes the save refuse with a toast and send nothing, so the
        // screen stays open.
        type(profile, R.id.introduction_input, "");
        click(profile, R.id.title_bar_right_button);
        assertEquals("请输入您的自我介绍", toast());
        assertEquals(0L, calls("update_user_info"));
        assertFalse(profile.isFinishing());

        type(profile, R.id.introduction_input, "教初中数学和化学。");
        click(profile, R.id.title_bar_right_button);
        // A valid save finishes the profile screen and then shows the success toast.
        waitFor(profile::isFinishing);
        assertEquals("保存成功！", toast());

        JsonObject stored = userInfoFromServer();
        assertEquals("王明", stored.get("nickname").getAsString());
        assertEquals("教初中数学和化学。", stored.get("introduce").getAsString());
        assertEquals(1, stored.get("sex").getAsInt());
        assertEquals(3, stored.get("seniority").getAsInt());
        assertEquals("广东 东莞", stored.get("location").getAsString());
        assertEquals("441900", stored.get("codes").getAsString());
        assertEquals("[\"数学\",\"化学\"]", stored.get("tags").toString());
        assertEquals(set("化学", "数学"), set(UserInfo.getInstance().tags));
        // The uploaded avatar is stored on the server as well as in UserInfo, not only in the
        // local copy.
        assertEquals(UserInfo.getInstance().avatar, stored.get("avatar").getAsString());
    }

    @Test
    public void profileFromTheMeTabKeepsThePlaceItWasNotAskedToChange() {
        signInAs("1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.tab_me);
        // The Me tab opens the same ProfileActivity, reached here through the avatar.
        main.findViewById(R.id.teacher_avatar).performClick();
        ProfileActivity profile = openProfile(main);

        // the record the app holds carries no place code: the save leaves the place as it was
        type(profile, R.id.introduction_input, "二十年教龄。");
        click(profile, R.id.title_bar_right_button);
        waitFor(profile::isFinishing);
        JsonObject stored = userInfoFromServer();
        assertEquals("二十年教龄。", stored.get("introduce").getAsString());
        assertEquals("北京 北京 海淀区", stored.get("location").getAsString());
        assertEquals("110108", stored.get("codes").getAsString());
        assertEquals(10, stored.get("seniority").getAsInt());
        assertEquals("[\"数学\",\"物理\"]", stored.get("tags").toString());
        assertEquals(Arrays.asList("数学", "物理"), Arrays.asList(UserInfo.getInstance().tags));
    }

    @Test
    public void identityStepOneChecksNameCourseAndPlaceInOrder() {
        signInAs("2");
        launch(null);
        waitFor(() -> shown() instanceof IdentityFragment1);
        // A tap on reduce_year at the start still shows "1 年", so the floor of 1 applies in step 1
        // too.
        click(activity, R.id.reduce_year);
        assertEquals("1 年", text(activity, R.id.teacher_year));

        click(activity, R.id.next);
        assertEquals("请输入您的称呼", toast());
        // A name of only spaces gets the same prompt as an empty one, so blank input is refused
        // after trimming.
        type(activity, R.id.nick_name, "  ");
        click(activity, R.id.next);
        assertEquals("请输入您的称呼", toast());
        type(activity, R.id.nick_name, "赵老师");
        click(activity, R.id.next);
        assertEquals("请输入您教什么", toast());

        // a picker left with Back changes nothing
        click(activity, R.id.course_choice);
        SubjectListActivity subjects = openSubjects(activity);
        subjects.findViewById(R.id.title_bar_left_button).performClick();
        // The Back result is handed on with whatever result code the picker set and no data; the
        // course field must keep its "请选择" placeholder.
        shadowOf(activity).receiveResult(subjectStart.intent, shadowOf(subjects).getResultCode(), null);
        assertEquals("请选择", text(activity, R.id.course_choice));
        click(activity, R.id.course_choice);
        subjects = openSubjects(activity);
        tapSubject(subjects, "数学");
        confirmSubjects(activity, subjects);
        assertEquals("数学", text(activity, R.id.course_choice));

        click(activity, R.id.next);
        assertEquals("请输入您在哪里任教", toast());
        click(activity, R.id.location_choice);
        pickPlace(activity, "北京");
        // Cancelling partway, after only a province, must leave the place unset.
        click(activity, R.id.location_cancel);
        waitFor(() -> shown() instanceof IdentityFragment1);
        assertEquals("请选择", text(activity, R.id.location_choice));
        click(activity, R.id.next);
        assertEquals("请输入您在哪里任教", toast());

        click(activity, R.id.location_choice);
        pickPlace(activity, "北京", "北京", "朝阳区");
        waitFor(() -> shown() instanceof IdentityFragment1);
        click(activity, R.id.next);
        assertTrue(shown() instanceof IdentityFragment2);
        // Leaving step 1 only fills UserInfo in memory: name, code and years are set while no
        // update_user_info request has been made.
        assertEquals("赵老师", UserInfo.getInstance().nickname);
        assertEquals("110105", UserInfo.getInstance().codes);
        assertEquals(1, UserInfo.getInstance().seniority);
        assertEquals(0L, calls("update_user_info"));
    }

    @Test
    public void profileAvatarFromTheCameraAndItsFailures() throws Exception {
        String seededAvatar = signInAs("1").get("avatar").getAsString();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();

        // no camera: nothing starts
        click(profile, R.id.user_avatar);
        sheet("拍照");
        assertEquals("摄像头打开失败，请检查设备并开放权限", toast());
        assertNull(shadowOf(profile).getNextStartedActivityForResult());

        // a cancelled camera, and a cancelled crop: nothing is uploaded
        cameraAvailable();
        click(profile, R.id.user_avatar);
        sheet("拍照");
        // A cancelled capture starts no crop.
        shadowOf(profile).receiveResult(started(profile).intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(profile).getNextStartedActivityForResult());
        click(profile, R.id.user_avatar);
        sheet("从相册选择");
        ShadowActivity.IntentForResult pick = started(profile);
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture(newFile("a.png"), Color.CYAN)));
        // The gallery pick succeeds but its crop is cancelled; the upload never asks for a token.
        shadowOf(profile).receiveResult(started(profile).intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> true);
        assertEquals(0L, calls("get_resource_upload_token"));

        // the storage can't be reached: no avatar is registered
        withStorageOutOfReach(() -> {
            click(profile, R.id.user_avatar);
            sheet("拍照");
            takePhotoAndCrop(profile, Color.BLUE);
            letCallsEnd();
        });
        assertEquals(0L, calls("modify_user_avatar"));

        click(profile, R.id.user_avatar);
        sheet("拍照");
        takePhotoAndCrop(profile, Color.BLACK);
        waitFor(() -> !seededAvatar.equals(UserInfo.getInstance().avatar));
        letCallsEnd();
        assertEquals(1L, calls("modify_user_avatar"));
        String avatar = user("1").get("avatar").getAsString();
        assertEquals(avatar, UserInfo.getInstance().avatar);
        // The stored file name carries the user id and a number, for example
        // "…/files/1_teacher_avatar_123.jpg" for user 1.
        assertTrue(avatar, avatar.matches(".*/files/1_teacher_avatar_\\d+\\.jpg"));
    }

    /** Lets the upload on its way fail. */
    private static void uploadFails() {
        // Waits on wall-clock time, more than 1500 ms, so that an upload already on its way has
        // time to fail inside the block.
        long start = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() - start > 1500);
    }

    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /**
     * Takes the next plainly started activity, checks that it is the profile screen and builds
     * that screen from the same intent, so any extras reach it.
     */
    private ProfileActivity openProfile(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    private void launch(Intent intent) {
        // A null intent builds the activity with its default launch intent.
        activity = Robolectric.buildActivity(AuthenticationActivity.class, intent).setup().get();
    }

    private Fragment shown() {
        // The fragment currently in the container, which is how the tests tell which identity step
        // or picker is showing.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Every click passes `waitFor` a condition that already holds, the same follow-up the other
     * action helpers use.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        waitFor(() -> true);
    }

    /**
     * Sets the text directly and does not wait afterward, unlike `click`.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private JsonObject user(String id) {
        // The stored record for that user id, looked up in the server's users collection.
        return server.find("users", "user_id", id);
    }

    private long calls(String action) {
        // Counts logged requests for one action. The space after the action name keeps prefixes
        // apart: calls("modify_user") would not count a "POST modify_user_avatar …" line.
        return server.log().stream().filter(line -> line.matches("(GET|POST) " + action + " .*")).count();
    }

    /** A tap on the action sheet's item with this text. */
    private static void sheet(String item) {
        // Looks in the most recent dialog's whole view tree and clicks the first view whose text
        // matches exactly; it fails with a NullPointerException if the item is absent.
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item).performClick();
        waitFor(() -> true);
    }

    private static View findText(View v, String text) {
        // Depth-first search in child order that returns the first exact text match, or null when
        // none is found.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A small picture file, as a gallery or a camera would hand it over. */
    private static Uri picture(File file, int color) throws IOException {
        // A 64×48 bitmap in one solid colour, written as PNG. The parent folders are created
        // first, and try-with-resources closes the stream even if the write fails.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static File newFile(String name) {
        // All test pictures sit under the app cache's test-pictures folder, so names reused across
        // calls, such as "gallery.png", overwrite the earlier file.
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "test-pictures/" + name);
    }

    /** The activities started since the last look, by class name or action (startActivity is only recorded). */
    private static List<String> startedActivities(Activity a) {
        List<String> names = new ArrayList<>();
        // Drains the shadow's queue of plain starts, so a second call returns only activities
        // started since the first. An intent without a component is listed by its action instead.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            names.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        return names;
    }

    private static ShadowActivity.IntentForResult started(Activity a) {
        // Takes the next start-for-result from the queue and fails the test at once if the app
        // started none.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull(started);
        return started;
    }

    /** The gallery answers with a picture; android-crop's screen answers as it does, with the square written to its output. */
    private static void pickFromGalleryAndCrop(Activity a, int color) throws IOException {
        // Expects a GET_CONTENT pick followed by a CropImageActivity request. The crop's
        // EXTRA_OUTPUT URI is filled with a picture before the OK result hands the same URI back.
        ShadowActivity.IntentForResult pick = started(a);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture(newFile("gallery.png"), color)));
        ShadowActivity.IntentForResult crop = started(a);
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(output.getPath()), color);
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }

    /** The camera writes its photo where it was asked to; the system crop hands back the square as "data". */
    private static void takePhotoAndCrop(Activity a, int color) throws IOException {
        // Expects an image-capture request, writes the photo to the output file it asked for and
        // answers OK with no data. The system crop that follows must be pointed at that same file.
        ShadowActivity.IntentForResult capture = started(a);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        File output = DeviceMediaStore.output(capture.intent);
        picture(output, color);
        shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = started(a);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(Uri.fromFile(output), crop.intent.getData());
        // A 160×160 bitmap is returned in the "data" extra, the form this crop answers in.
        Bitmap square = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        square.eraseColor(color);
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", square));
    }

    private static void cameraAvailable() {
        // Registers one camera with id 0 and grants the CAMERA permission; together they make the
        // camera path reachable.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** Picks province, city (and district) in the location picker shown over the activity. */
    private static void pickPlace(Activity a, String... names) {
        // Lists are filled in order, province then city then district, so one to three names may
        // be given.
        int[] lists = {R.id.province_list, R.id.city_list, R.id.district_list};
        for (int i = 0; i < names.length; i++) {
            ListView list = (ListView) a.findViewById(lists[i]);
            // Waits until the list has an adapter with items, because each level is filled only
            // after the previous choice.
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
            // getPosition returns -1 for a name the adapter does not hold, which the assertion
            // turns into a readable failure.
            @SuppressWarnings("unchecked")
            int position = ((ArrayAdapter<String>) list.getAdapter()).getPosition(names[i]);
            assertTrue(names[i] + " not offered", position >= 0);
            list.performItemClick(null, position, position);
            waitFor(() -> true);
        }
    }

    private static void tapSubject(SubjectListActivity s, String name) {
        // Waits until the subject's text is in the list, then clicks its parent, the row, rather
        // than the text view itself.
        RecyclerView list = (RecyclerView) s.findViewById(R.id.subject_list);
        waitFor(() -> findText(list, name) != null);
        ((View) findText(list, name).getParent()).performClick();
    }

    /** The subject picker the caller started, running. */
    private SubjectListActivity openSubjects(Activity caller) {
        // The request is kept so the result can later be sent back to exactly this start.
        subjectStart = started(caller);
        return Robolectric.buildActivity(SubjectListActivity.class, subjectStart.intent).setup().get();
    }

    /** Its confirm, and its result handed back to the caller. */
    private void confirmSubjects(Activity caller, SubjectListActivity s) {
        // The confirm must finish the picker before its result code and intent are read and handed
        // to the caller.
        s.findViewById(R.id.title_bar_right_button).performClick();
        waitFor(s::isFinishing);
        shadowOf(caller).receiveResult(subjectStart.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        waitFor(() -> true);
    }

    private static JsonObject userInfoFromServer() {
        // A one-slot array so the anonymous callback can hand its parsed reply back to the waiting
        // method.
        JsonObject[] reply = new JsonObject[1];
        NetApi.getUserInfo(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                reply[0] = new JsonParser().parse(result.info).getAsJsonObject();
            }

            @Override
            public void onFailure(CommonProtocol result) {
                // A failed request throws from inside the callback instead of leaving the slot
                // empty.
                throw new AssertionError(result.message);
            }
        });
        // Returns only once the callback has stored a value, so the JSON is a complete parsed
        // reply.
        waitFor(() -> reply[0] != null);
        return reply[0];
    }
}
