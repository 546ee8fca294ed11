package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The app server stand-in's actions that several screens share: the upload token, the teacher's
 * courses, the account figures and the share content.
 */
class CommonApi {

    private static final String[] PLATFORMS = {"qq", "qzone", "weixin", "weixin_circle", "weibo"};
    private static final int SCENE_COURSE_DETAIL = 1;

    static void register(final AppServer server) {
        server.on("get_resource_upload_token", call -> server.newUploadToken());

        server.on("get_course_list", call -> AppServer.page(server.where("courses", "user_id", call.userId()), call));

        server.on("get_account_info", call -> account(server, call));

        server.on("share", call -> {
            String title;
            String brief;
            String link;
            if (call.num("scene", 0) == SCENE_COURSE_DETAIL) {
                JsonObject course = server.find("courses", "course_id", call.str("event_id"));
                if (course == null) {
                    throw new AppServer.Refusal("课程不存在");
                }
                title = course.get("name").getAsString();
                brief = string(course.get("description"));
                link = server.url("/share/course/" + call.str("event_id"));
            } else {
                title = string(call.user.get("nickname")) + "的主页";
                brief = string(call.user.get("introduce"));
                link = server.url("/share/teacher/" + call.userId());
            }
            JsonArray contents = new JsonArray();
            for (String platform : PLATFORMS) {
                if (call.str("sns_platform").isEmpty() || call.str("sns_platform").equals(platform)) {
                    JsonObject content = new JsonObject();
                    content.addProperty("sns_platform", platform);
                    content.addProperty("title", title);
                    content.addProperty("brief", brief);
                    content.addProperty("link", link);
                    content.addProperty("image", server.url("/files/share_logo.png"));
                    contents.add(content);
                }
            }
            return contents;
        });
    }

    /** The teacher's record of "accounts"; a teacher without one has earned nothing yet. */
    static JsonObject account(AppServer server, AppServer.Call call) {
        JsonObject account = server.find("accounts", "user_id", call.userId());
        if (account == null) {
            account = new JsonObject();
            account.addProperty("user_id", call.userId());
            account.addProperty("income", "0.00");
            account.addProperty("balance", "0.00");
            server.list("accounts").add(account);
        }
        return account;
    }

    static String string(JsonElement e) {
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
