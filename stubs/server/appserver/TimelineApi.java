package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app server stand-in's timeline actions: the teacher's posts (with picture keys served back
 * as URLs), their likes and their comments and replies. Stored: "tweets" {tweet_id, user_id,
 * tweet_text, pictures (keys), course_id, likers (user ids), create_time} and "tweet_comments"
 * {id, tweet_id, sender_id, sender_nickname, sender_avatar, receiver_id, receiver_nickname,
 * content, create_time}.
 */
class TimelineApi {

    static void register(final AppServer server) {
        server.on("get_teacher_tweet_list", call -> {
            List<JsonObject> tweets = new ArrayList<>();
            for (JsonElement e : server.where("tweets", "user_id", call.str("user_id"))) {
                tweets.add(e.getAsJsonObject());
            }
            // newest first
            tweets.sort((a, b) -> Long.compare(id(b), id(a)));
            JsonArray all = new JsonArray();
            for (JsonObject tweet : tweets) {
                all.add(timeline(server, tweet, call));
            }
            return AppServer.page(all, call);
        });

        server.on("create_tweet", call -> {
            JsonArray keys = call.params.has("picture") && call.params.get("picture").isJsonArray()
                    ? call.params.getAsJsonArray("picture") : new JsonArray();
            if (call.str("content").trim().isEmpty() && keys.size() == 0) {
                throw new AppServer.Refusal("动态内容不能为空");
            }
            JsonObject tweet = new JsonObject();
            tweet.addProperty("tweet_id", server.nextId("tweets", "tweet_id"));
            tweet.addProperty("user_id", call.userId());
            tweet.addProperty("tweet_text", call.str("content"));
            tweet.add("pictures", keys);
            tweet.add("likers", new JsonArray());
            tweet.addProperty("create_time", now());
            server.list("tweets").add(tweet);
            return new AppServer.Message("发布成功", timeline(server, tweet, call));
        });

        server.on("get_tweet_detail", call -> timeline(server, tweet(server, call), call));

        server.on("do_support", call -> {
            JsonObject tweet = tweet(server, call);
            JsonArray likers = tweet.getAsJsonArray("likers");
            JsonPrimitive me = new JsonPrimitive(call.userId());
            // is_like is the state the app shows: 0 likes the post, 1 takes the like back
            if (call.num("is_like", 0) == 0) {
                if (!likers.contains(me)) {
                    likers.add(me);
                }
            } else {
                likers.remove(me);
            }
            return timeline(server, tweet, call);
        });

        server.on("get_tweet_comment_list", call -> {
            tweet(server, call);
            return AppServer.page(server.where("tweet_comments", "tweet_id", call.str("tweet_id")), call);
        });

        server.on("do_tweet_comment", call -> new AppServer.Message("评论成功", comment(server, call, "", "")));

        server.on("do_comment_reply", call -> {
            String receiverId = call.str("receiver_id");
            JsonObject receiver = server.find("users", "user_id", receiverId);
            if (receiver == null) {
                // someone who commented (a student): the name their comments carry
                receiver = server.find("tweet_comments", "sender_id", receiverId);
            }
            if (receiver == null) {
                throw new AppServer.Refusal("回复的用户不存在");
            }
            String receiverName = CommonApi.string(receiver.has("user_id") ? receiver.get("nickname") : receiver.get("sender_nickname"));
            return new AppServer.Message("回复成功", comment(server, call, receiverId, receiverName));
        });

        server.on("delete_tweet_comment", call -> {
            JsonObject tweet = tweet(server, call);
            JsonObject comment = server.find("tweet_comments", "id", call.str("comment_id"));
            if (comment == null || !comment.get("tweet_id").getAsString().equals(call.str("tweet_id"))) {
                throw new AppServer.Refusal("评论不存在");
            }
            if (!isOwner(tweet, call) && !comment.get("sender_id").getAsString().equals(call.userId())) {
                throw new AppServer.Refusal("无权删除该评论");
            }
            server.list("tweet_comments").remove(comment);
            return new AppServer.Message("删除成功", null);
        });

        server.on("delete_tweet", call -> {
            JsonObject tweet = tweet(server, call);
            if (!isOwner(tweet, call)) {
                throw new AppServer.Refusal("无权删除该动态");
            }
            server.list("tweets").remove(tweet);
            for (JsonElement e : server.where("tweet_comments", "tweet_id", call.str("tweet_id"))) {
                server.list("tweet_comments").remove(e);
            }
            return new AppServer.Message("删除成功", null);
        });
    }

    private static JsonObject tweet(AppServer server, AppServer.Call call) throws AppServer.Refusal {
        JsonObject tweet = server.find("tweets", "tweet_id", call.str("tweet_id"));
        if (tweet == null) {
            throw new AppServer.Refusal("动态不存在");
        }
        return tweet;
    }

    private static boolean isOwner(JsonObject tweet, AppServer.Call call) {
        return tweet.get("user_id").getAsString().equals(call.userId());
    }

    private static JsonObject comment(AppServer server, AppServer.Call call, String receiverId, String receiverName)
            throws AppServer.Refusal {
        tweet(server, call);
        if (call.str("content").trim().isEmpty()) {
            throw new AppServer.Refusal("评论内容不能为空");
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("id", server.nextId("tweet_comments", "id"));
        comment.addProperty("tweet_id", call.str("tweet_id"));
        comment.addProperty("sender_id", call.userId());
        comment.add("sender_nickname", call.user.get("nickname"));
        comment.add("sender_avatar", call.user.get("avatar"));
        comment.addProperty("receiver_id", receiverId);
        comment.addProperty("receiver_nickname", receiverName);
        comment.addProperty("content", call.str("content"));
        comment.addProperty("create_time", now());
        server.list("tweet_comments").add(comment);
        return comment;
    }

    /** A post as the app reads it (http/bean/Timeline): its teacher, pictures as URLs, counts and the caller's like. */
    private static JsonObject timeline(AppServer server, JsonObject tweet, AppServer.Call call) {
        JsonObject result = new JsonObject();
        result.add("tweet_id", tweet.get("tweet_id"));
        result.add("tweet_text", tweet.get("tweet_text"));
        result.add("create_time", tweet.get("create_time"));
        JsonArray pictures = new JsonArray();
        for (JsonElement key : tweet.getAsJsonArray("pictures")) {
            pictures.add(server.fileUrl(key.getAsString()));
        }
        result.add("tweet_pictures", pictures);
        JsonArray likers = tweet.getAsJsonArray("likers");
        result.addProperty("like_num", String.valueOf(likers.size()));
        result.addProperty("like_status", likers.contains(new JsonPrimitive(call.userId())) ? 1 : 0);
        result.addProperty("comment_num",
                String.valueOf(server.where("tweet_comments", "tweet_id", tweet.get("tweet_id").getAsString()).size()));
        JsonObject user = server.find("users", "user_id", tweet.get("user_id").getAsString());
        JsonObject teacher = new JsonObject();
        teacher.add("nickname", user.get("nickname"));
        teacher.add("avatar", user.get("avatar"));
        teacher.add("teach_item", user.get("teach_course"));
        result.add("teacher", teacher);
        if (tweet.has("course_id")) {
            result.add("course", server.find("courses", "course_id", tweet.get("course_id").getAsString()));
        }
        return result;
    }

    private static long id(JsonObject tweet) {
        return Long.parseLong(tweet.get("tweet_id").getAsString());
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
