package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

/**
 * The app server stand-in's profile and certification actions: the place list, the subjects the
 * teacher teaches (subscriptions), the teacher's details, avatar and certificate pictures. Every
 * change goes into the teacher's record, which get_user_info shows.
 */
class ProfileApi {

    /** Certificate slots, as IdentityFragment3.Type's ordinals: identity card front, back, work card front, back. */
    private static final int FIRST_CERTIFICATE_TYPE = 1;
    private static final int LAST_CERTIFICATE_TYPE = 4;

    static void register(final AppServer server) {
        server.on("get_location_list", call -> server.list("locations"));

        // The subject categories, each subject with status 1 where this teacher subscribed it.
        server.on("do_subscribe", call -> {
            Set<String> subscribed = subscribedIds(call.user);
            JsonArray categories = server.list("subjects").deepCopy();
            for (JsonElement category : categories) {
                for (JsonElement subject : category.getAsJsonObject().getAsJsonArray("_child")) {
                    JsonObject s = subject.getAsJsonObject();
                    s.addProperty("status", subscribed.contains(s.get("id").getAsString()) ? 1 : 0);
                }
            }
            return categories;
        });

        // subject_ids: the whole new set, comma-joined; the subjects' names, in the catalogue's
        // order, become the teacher's tags.
        server.on("modify_subscribe", call -> {
            Set<String> chosen = new HashSet<>();
            for (String id : call.str("subject_ids").split(",")) {
                if (!id.trim().isEmpty()) {
                    chosen.add(id.trim());
                }
            }
            JsonArray ids = new JsonArray();
            JsonArray names = new JsonArray();
            for (JsonElement category : server.list("subjects")) {
                for (JsonElement subject : category.getAsJsonObject().getAsJsonArray("_child")) {
                    if (chosen.remove(subject.getAsJsonObject().get("id").getAsString())) {
                        ids.add(subject.getAsJsonObject().get("id"));
                        names.add(subject.getAsJsonObject().get("name"));
                    }
                }
            }
            if (!chosen.isEmpty()) {
                throw new AppServer.Refusal("学科不存在");
            }
            call.user.add("subject_ids", ids);
            call.user.add("tags", names);
            // the course shown as what the teacher teaches: the first subject
            call.user.addProperty("teach_course", names.size() > 0 ? names.get(0).getAsString() : "");
            return null;
        });

        // A field the call leaves out keeps its value; location is the code of a district (or of
        // a city without districts).
        server.on("update_user_info", call -> {
            JsonObject user = call.user;
            if (call.params.has("nickname")) {
                if (call.str("nickname").trim().isEmpty()) {
                    throw new AppServer.Refusal("请输入您的称呼");
                }
                user.addProperty("nickname", call.str("nickname").trim());
            }
            if (call.params.has("introduce")) {
                user.addProperty("introduce", call.str("introduce"));
            }
            if (call.params.has("sex")) {
                int sex = call.num("sex", 0);
                if (sex != 1 && sex != 2) {
                    throw new AppServer.Refusal("性别不正确");
                }
                user.addProperty("sex", sex);
            }
            if (call.params.has("seniority")) {
                user.addProperty("seniority", call.num("seniority", 0));
            }
            if (call.params.has("location")) {
                String names = placeNames(server.list("locations"), call.str("location"), "");
                if (names == null) {
                    throw new AppServer.Refusal("所在地不存在");
                }
                user.addProperty("location", names);
                user.addProperty("codes", call.str("location"));
            }
            return new AppServer.Message("保存成功", AuthApi.publicRecord(server, user));
        });

        // avatar: the key of a picture uploaded through the cloud store.
        server.on("modify_user_avatar", call -> {
            String url = uploadedFileUrl(server, call.str("avatar"));
            call.user.addProperty("avatar", url);
            JsonObject reply = new JsonObject();
            reply.addProperty("avatar", url);
            return reply;
        });

        // image_url: the key of an uploaded picture; type: its slot (1..4), one picture a slot.
        server.on("modify_teacher_certification", call -> {
            int type = call.num("type", 0);
            if (type < FIRST_CERTIFICATE_TYPE || type > LAST_CERTIFICATE_TYPE) {
                throw new AppServer.Refusal("证件类型不正确");
            }
            String url = uploadedFileUrl(server, call.str("image_url"));
            if (!call.user.has("certification")) {
                call.user.add("certification", new JsonObject());
            }
            call.user.getAsJsonObject("certification").addProperty(String.valueOf(type), url);
            JsonObject reply = new JsonObject();
            reply.addProperty("image_url", url);
            return reply;
        });
    }

    private static Set<String> subscribedIds(JsonObject user) {
        Set<String> ids = new HashSet<>();
        if (user.has("subject_ids")) {
            for (JsonElement id : user.getAsJsonArray("subject_ids")) {
                ids.add(id.getAsString());
            }
        }
        return ids;
    }

    /** "省 市 区" of the place with this code that has no places under it, or null. */
    private static String placeNames(JsonArray places, String code, String prefix) {
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject();
            String names = prefix.isEmpty() ? place.get("name").getAsString() : prefix + " " + place.get("name").getAsString();
            JsonArray children = place.has("_child") ? place.getAsJsonArray("_child") : new JsonArray();
            if (children.size() == 0) {
                if (place.get("code").getAsString().equals(code)) {
                    return names;
                }
            } else {
                String found = placeNames(children, code, names);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String uploadedFileUrl(AppServer server, String key) throws AppServer.Refusal {
        if (key.isEmpty() || server.file(key) == null) {
            throw new AppServer.Refusal("图片未上传");
        }
        return server.fileUrl(key);
    }
}
