package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;


/**
 * The app server stand-in's course actions: a course and its comments, its video's play URL, the
 * edit screen's lists (prices, knowledge points, suggested tags), saving a course, and the
 * subject picker's subject tree with the teacher's subscriptions.
 */
class CourseApi {

    static void register(final AppServer server) {
        server.on("get_course_info", call -> course(server, call.str("course_id")));

        server.on("get_comment_list", call -> {
            course(server, call.str("course_id"));
            return AppServer.page(server.where("comments", "course_id", call.str("course_id")), call);
        });

        server.on("get_video_play_url", call -> {
            course(server, call.str("course_id"));
            JsonObject video = server.find("course_videos", "course_id", call.str("course_id"));
            if (video == null) {
                throw new AppServer.Refusal("该课程还没有视频");
            }
            JsonObject reply = new JsonObject();
            reply.add("play_url", video.get("play_url"));
            return reply;
        });

        server.on("get_course_price_list", call -> server.list("course_prices"));

        server.on("get_suggest_tag", call -> server.list("suggest_tags"));

        server.on("get_knowledge_point_list", call ->
                AppServer.page(server.where("knowledge_points", "subject_id", call.str("subject_id")), call));

        server.on("save_course", call -> {
            JsonObject course = course(server, call.str("course_id"));
            if (!course.get("user_id").getAsString().equals(call.userId())) {
                throw new AppServer.Refusal("只能编辑自己的课程");
            }
            JsonObject subject = subject(server, call.str("subject_id"));
            if (subject == null) {
                throw new AppServer.Refusal("请选择学科");
            }
            JsonObject knowledge = server.find("knowledge_points", "id", call.str("knowledge_id"));
            if (knowledge == null || !knowledge.get("subject_id").getAsString().equals(call.str("subject_id"))) {
                throw new AppServer.Refusal("请选择" + subject.get("name").getAsString() + "的知识点");
            }
            if (call.str("name").trim().isEmpty()) {
                throw new AppServer.Refusal("请输入微课名称");
            }
            if (call.str("description").trim().isEmpty()) {
                throw new AppServer.Refusal("请输入微课简介");
            }
            double price;
            try {
                price = Double.parseDouble(call.str("price"));
            } catch (NumberFormatException e) {
                throw new AppServer.Refusal("价格有误");
            }
            course.addProperty("subject_id", call.str("subject_id"));
            course.add("subject_name", subject.get("name"));
            course.addProperty("knowledge_id", call.str("knowledge_id"));
            course.add("knowledge_name", knowledge.get("name"));
            course.addProperty("name", call.str("name").trim());
            course.addProperty("price", price);
            course.add("tags", call.params.has("tags") ? call.params.get("tags") : new JsonArray());
            course.addProperty("description", call.str("description").trim());
            return new AppServer.Message("保存成功", course);
        });
    }

    private static JsonObject course(AppServer server, String courseId) throws AppServer.Refusal {
        JsonObject course = server.find("courses", "course_id", courseId);
        if (course == null) {
            throw new AppServer.Refusal("课程不存在");
        }
        return course;
    }

    /** A subject (not a category) of the tree, or null. */
    private static JsonObject subject(AppServer server, String id) {
        for (JsonElement category : server.list("subjects")) {
            for (JsonElement subject : category.getAsJsonObject().getAsJsonArray("_child")) {
                if (subject.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return subject.getAsJsonObject();
                }
            }
        }
        return null;
    }

}
