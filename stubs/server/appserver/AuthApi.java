package appserver;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The app server stand-in's account actions: SMS code, register, log in, session check, the
 * teacher's record, push id, chat account and log out.
 */
class AuthApi {

    static void register(final AppServer server) {
        final Map<String, String> smsCodes = new HashMap<>();
        final Random random = new Random();

        server.onOpen("send_sms", call -> {
            String mobile = call.str("mobile");
            if (!mobile.matches("1\\d{10}")) {
                throw new AppServer.Refusal("手机号码格式不正确");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(mobile, code);
            server.log("SMS to " + mobile + ": 您的验证码是 " + code);
            return new AppServer.Message("验证码已发送", null);
        });

        server.onOpen("register", call -> {
            String mobile = call.str("mobile");
            if (server.find("users", "mobile", mobile) != null) {
                throw new AppServer.Refusal("该手机号已注册");
            }
            String code = smsCodes.get(mobile);
            if (code == null || !code.equals(call.str("verify"))) {
                throw new AppServer.Refusal("验证码错误");
            }
            smsCodes.remove(mobile);
            JsonObject user = new JsonObject();
            user.addProperty("user_id", server.nextId("users", "user_id"));
            user.addProperty("mobile", mobile);
            user.addProperty("username", mobile);
            user.addProperty("password", call.str("password"));
            user.addProperty("type", "2");
            user.addProperty("level", 1);
            user.addProperty("token", server.newToken());
            server.list("users").add(user);
            return new AppServer.Message("注册成功", publicRecord(server, user));
        });

        server.onOpen("login", call -> {
            String account = call.str("username");
            JsonObject user = server.find("users", "mobile", account);
            if (user == null) {
                user = server.find("users", "email", account);
            }
            if (user == null || !user.get("password").getAsString().equals(call.str("password"))) {
                throw new AppServer.Refusal("账号或密码错误");
            }
            user.addProperty("token", server.newToken());
            return publicRecord(server, user);
        });

        server.onOpen("check_login", call -> {
            JsonObject user = server.find("users", "user_id", call.str("user_id"));
            if (user == null || !user.has("token") || !user.get("token").getAsString().equals(call.str("token"))) {
                throw new AppServer.Refusal("登录已失效，请重新登录");
            }
            return publicRecord(server, user);
        });

        server.on("get_user_info", call -> publicRecord(server, call.user));

        server.on("register_jpush_user_info", call -> {
            call.user.addProperty("reg_id", call.str("reg_id"));
            return null;
        });

        // the chat account is the mobile number's; an account without one has no chat account
        server.on("verify_easymob_account", call -> {
            JsonObject account = new JsonObject();
            account.addProperty("easymob_username", call.user.has("mobile") ? call.user.get("mobile").getAsString() : "");
            account.addProperty("easymob_password", call.user.get("password").getAsString());
            account.add("nickname", call.user.get("nickname"));
            account.add("avatar", call.user.get("avatar"));
            return account;
        });

        server.on("logout", call -> {
            call.user.remove("token");
            call.user.remove("reg_id");
            return new AppServer.Message("已退出登录", null);
        });
    }

    /**
     * The teacher's record as the app sees it: everything but the password hash, with the counts
     * (asking_num: the questions she has answered).
     */
    static JsonObject publicRecord(AppServer server, JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        String userId = user.get("user_id").getAsString();
        copy.addProperty("course_num", String.valueOf(server.where("courses", "user_id", userId).size()));
        copy.addProperty("fans_num", String.valueOf(server.where("fans", "teacher_id", userId).size()));
        Set<String> answered = new HashSet<>();
        server.where("replies", "user_id", userId).forEach(reply -> answered.add(reply.getAsJsonObject().get("asking_id").getAsString()));
        copy.addProperty("asking_num", String.valueOf(answered.size()));
        return copy;
    }
}
