package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * The app server stand-in's actions of the main screen: the home record, the messages and their
 * unread counts, feedback and the app's upgrade record (whose package the stand-in serves).
 */
class MainApi {

    private static final int UNREAD = 0;
    private static final int READ = 1;
    private static final String COUNT_READ = "2";

    static void register(final AppServer server) {
        server.on("index", call -> {
            JsonObject stats = server.find("home_stats", "user_id", call.userId());
            JsonObject home = new JsonObject();
            home.addProperty("today_visit_number", stats == null ? "0" : stats.get("today_visit_number").getAsString());
            home.addProperty("today_order_number", stats == null ? "0" : stats.get("today_order_number").getAsString());
            home.addProperty("total_order_number", stats == null ? "0" : stats.get("total_order_number").getAsString());
            home.addProperty("fans_num", String.valueOf(server.where("fans", "teacher_id", call.userId()).size()));
            JsonArray menu = new JsonArray();
            for (JsonElement e : server.list("menus")) {
                JsonObject entry = e.getAsJsonObject().deepCopy();
                entry.addProperty("teacher_id", call.userId());
                menu.add(entry);
            }
            home.add("menu", menu);
            return home;
        });

        // Counts by jump type, as strings; with none, an empty reply (the app shows its mark while any count is above zero).
        server.on("get_messages_count", call -> {
            int wanted = COUNT_READ.equals(call.str("status")) ? READ : UNREAD;
            Map<String, Integer> counts = new TreeMap<>();
            for (JsonElement e : server.where("messages", "to_user_id", call.userId())) {
                JsonObject message = e.getAsJsonObject();
                if (message.get("status").getAsInt() == wanted) {
                    String type = message.getAsJsonObject("content").getAsJsonObject("extras").get("jump_type").getAsString();
                    counts.put(type, counts.containsKey(type) ? counts.get(type) + 1 : 1);
                }
            }
            if (counts.isEmpty()) {
                return "";
            }
            JsonObject result = new JsonObject();
            for (Map.Entry<String, Integer> count : counts.entrySet()) {
                result.addProperty(count.getKey(), String.valueOf(count.getValue()));
            }
            return result;
        });

        server.on("get_new_message_list", call -> AppServer.page(server.where("messages", "to_user_id", call.userId()), call));

        server.on("do_message_status", call -> {
            JsonObject message = server.find("messages", "id", call.str("message_id"));
            if (message == null || !message.get("to_user_id").getAsString().equals(call.userId())) {
                throw new AppServer.Refusal("消息不存在");
            }
            message.addProperty("status", READ);
            return null;
        });

        server.on("do_advise", call -> {
            String content = call.str("content").trim();
            if (content.isEmpty()) {
                throw new AppServer.Refusal("反馈内容不能为空");
            }
            JsonObject advice = new JsonObject();
            advice.addProperty("id", server.nextId("advices", "id"));
            advice.addProperty("user_id", call.userId());
            advice.addProperty("content", content);
            advice.addProperty("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            server.list("advices").add(advice);
            return new AppServer.Message("感谢您的反馈", null);
        });

        // The newest release for the platform; the app compares its version code itself.
        server.on("get_upgrade_info", call -> {
            JsonObject newest = null;
            for (JsonElement e : server.where("upgrades", "platform", call.str("platform"))) {
                JsonObject release = e.getAsJsonObject();
                if (newest == null || release.get("version_code").getAsInt() > newest.get("version_code").getAsInt()) {
                    newest = release;
                }
            }
            if (newest == null) {
                throw new AppServer.Refusal("暂无版本信息");
            }
            return newest;
        });
    }

}
