package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The app server stand-in's question actions: the plaza, the teacher's own questions, a question's
 * detail and replies, and the teacher's answer. Questions ("askings") come from students and carry
 * their asker; a question asked of one teacher names her in teacher_id, the others are on the
 * plaza. Replies keep the keys of their uploaded picture and voice.
 */
class AskingApi {

    private static final String STATUS_OPEN = "1";
    private static final String NOT_REPLIED = "1";
    private static final String REPLIED = "2";
    private static final int LEVEL_TO_REPLY = 2;

    static void register(final AppServer server) {
        server.on("get_asking_plaza_list", call -> {
            JsonArray plaza = new JsonArray();
            for (JsonObject asking : byTime(server.list("askings"), true)) {
                if (!asking.has("teacher_id")) {
                    plaza.add(asking(server, asking));
                }
            }
            return AppServer.page(plaza, call);
        });

        server.on("get_asking_list", call -> {
            boolean replied = REPLIED.equals(call.str("status"));
            if (!replied && !NOT_REPLIED.equals(call.str("status"))) {
                throw new AppServer.Refusal("状态不正确");
            }
            JsonArray mine = new JsonArray();
            for (JsonObject asking : byTime(server.list("askings"), true)) {
                boolean repliedByMe = false;
                for (JsonObject reply : replies(server, asking)) {
                    repliedByMe |= call.userId().equals(CommonApi.string(reply.get("user_id")));
                }
                boolean askedOfMe = call.userId().equals(CommonApi.string(asking.get("teacher_id")));
                if (replied ? repliedByMe : askedOfMe && !repliedByMe) {
                    mine.add(asking(server, asking));
                }
            }
            return AppServer.page(mine, call);
        });

        server.on("get_asking_detail", call -> asking(server, find(server, call.str("asking_id"))));

        server.on("get_reply_list", call -> {
            JsonArray result = new JsonArray();
            for (JsonObject reply : replies(server, find(server, call.str("asking_id")))) {
                result.add(reply(server, reply));
            }
            return AppServer.page(result, call);
        });

        server.on("answer_asking", call -> {
            JsonObject asking = find(server, call.str("id"));
            if (!STATUS_OPEN.equals(asking.get("status").getAsString())) {
                throw new AppServer.Refusal("该问题已关闭");
            }
            if (call.user.get("level").getAsInt() < LEVEL_TO_REPLY) {
                throw new AppServer.Refusal("认证通过后才能回答问题");
            }
            if (call.str("picture").isEmpty() && call.str("audio").isEmpty() && call.str("text").trim().isEmpty()) {
                throw new AppServer.Refusal("回答内容不能为空");
            }
            String courseId = call.str("course_id");
            if (!courseId.isEmpty() && !call.userId().equals(CommonApi.string(course(server, courseId).get("user_id")))) {
                throw new AppServer.Refusal("只能推荐自己的课程");
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("reply_id", server.nextId("replies", "reply_id"));
            reply.addProperty("asking_id", asking.get("asking_id").getAsString());
            reply.addProperty("user_id", call.userId());
            reply.addProperty("text", call.str("text"));
            reply.addProperty("picture", call.str("picture"));
            reply.addProperty("audio", call.str("audio"));
            reply.addProperty("duration", call.str("audio").isEmpty() ? "" : call.str("duration"));
            reply.addProperty("course_id", courseId);
            reply.addProperty("adopt_status", "0");
            reply.addProperty("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
            server.list("replies").add(reply);
            return new AppServer.Message("回答成功", null);
        });
    }

    private static JsonObject find(AppServer server, String askingId) throws AppServer.Refusal {
        JsonObject asking = server.find("askings", "asking_id", askingId);
        if (asking == null) {
            throw new AppServer.Refusal("问题不存在");
        }
        return asking;
    }

    private static JsonObject course(AppServer server, String courseId) throws AppServer.Refusal {
        JsonObject course = server.find("courses", "course_id", courseId);
        if (course == null) {
            throw new AppServer.Refusal("课程不存在");
        }
        return course;
    }

    /** The records by create_time, newest or oldest first. */
    private static List<JsonObject> byTime(JsonArray all, boolean newestFirst) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : all) {
            result.add(e.getAsJsonObject());
        }
        Comparator<JsonObject> byTime = Comparator.comparing(o -> o.get("create_time").getAsString());
        result.sort(newestFirst ? byTime.reversed() : byTime);
        return result;
    }

    private static List<JsonObject> replies(AppServer server, JsonObject asking) {
        return byTime(server.where("replies", "asking_id", asking.get("asking_id").getAsString()), false);
    }

    /** A question as the app reads it (http/bean/Ask), with its reply count. */
    private static JsonObject asking(AppServer server, JsonObject record) {
        JsonObject asking = record.deepCopy();
        asking.remove("teacher_id");
        asking.addProperty("reply_count", Integer.toString(replies(server, record).size()));
        return asking;
    }

    /** A reply as the app reads it: the files' URLs, the replier and the course. */
    private static JsonObject reply(AppServer server, JsonObject record) throws AppServer.Refusal {
        JsonObject reply = new JsonObject();
        reply.add("asking_id", record.get("asking_id"));
        reply.add("reply_id", record.get("reply_id"));
        reply.addProperty("type", 0);
        reply.add("text", record.get("text"));
        String picture = CommonApi.string(record.get("picture"));
        reply.addProperty("picture", picture.isEmpty() ? "" : server.fileUrl(picture));
        String audio = CommonApi.string(record.get("audio"));
        if (!audio.isEmpty()) {
            JsonObject voice = new JsonObject();
            voice.addProperty("url", server.fileUrl(audio));
            voice.add("duration", record.get("duration"));
            reply.add("audio", voice);
        }
        // a replier who has no account here (the student, another school's teacher) is kept in the record
        JsonObject user = server.find("users", "user_id", CommonApi.string(record.get("user_id")));
        if (user == null) {
            reply.add("user", record.get("user"));
        } else {
            JsonObject replier = new JsonObject();
            for (String field : new String[]{"user_id", "nickname", "avatar", "type"}) {
                replier.add(field, user.get(field));
            }
            reply.add("user", replier);
        }
        String courseId = CommonApi.string(record.get("course_id"));
        if (!courseId.isEmpty()) {
            reply.add("course", course(server, courseId));
        }
        reply.add("adopt_status", record.get("adopt_status"));
        reply.add("create_time", record.get("create_time"));
        return reply;
    }
}
