package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app server stand-in's money and fans actions: orders, income records, the bank list, the
 * teacher's bound bank card, withdrawals (they lower the balance of "accounts", which
 * get_account_info reads) and fans.
 */
class MoneyApi {

    /** A withdrawal arrives two days after it is asked for. */
    private static final long ARRIVAL_SECONDS = 2 * 24 * 3600;
    private static final String TIME_PROMPT = "提现申请后2天内到账";

    static void register(final AppServer server) {
        server.on("get_order_list", call -> {
            JsonArray orders = new JsonArray();
            for (JsonElement e : server.where("orders", "teacher_id", call.userId())) {
                if (call.str("pay_status").equals(e.getAsJsonObject().get("pay_status").getAsString())) {
                    orders.add(e);
                }
            }
            return AppServer.page(orders, call);
        });

        server.on("get_teacher_income_list", call -> {
            List<JsonElement> records = new ArrayList<>();
            // added last first, so that the stable sort keeps the later of one minute's records first
            server.where("income", "user_id", call.userId()).forEach(record -> records.add(0, record));
            records.sort((a, b) -> time(b).compareTo(time(a)));
            JsonArray newestFirst = new JsonArray();
            records.forEach(newestFirst::add);
            return AppServer.page(newestFirst, call);
        });

        server.on("get_bank_list", call -> server.list("banks"));

        server.on("do_binding_bank_card", call -> {
            JsonObject bank = server.find("banks", "id", call.str("bank_id"));
            if (bank == null) {
                throw new AppServer.Refusal("请选择银行");
            }
            if (!call.str("bank_no").matches("\\d{16,19}")) {
                throw new AppServer.Refusal("银行卡号不正确");
            }
            if (call.str("truename").trim().isEmpty()) {
                throw new AppServer.Refusal("请输入真实姓名");
            }
            if (!call.str("identification").matches("\\d{15}|\\d{17}[\\dXx]")) {
                throw new AppServer.Refusal("身份证号不正确");
            }
            server.list("bank_cards").remove(server.find("bank_cards", "user_id", call.userId()));
            JsonObject card = new JsonObject();
            card.addProperty("user_id", call.userId());
            card.addProperty("bank_id", call.str("bank_id"));
            card.addProperty("bank_no", call.str("bank_no"));
            card.addProperty("truename", call.str("truename"));
            card.addProperty("identification", call.str("identification"));
            server.list("bank_cards").add(card);
            return new AppServer.Message("银行卡绑定成功", cardInfo(server, call, card));
        });

        // No card: an empty data string (the app reads an empty info as "not bound").
        server.on("get_binding_bank_info", call -> {
            JsonObject card = server.find("bank_cards", "user_id", call.userId());
            return card == null ? "" : cardInfo(server, call, card);
        });

        server.on("get_bank_card_info", call -> cardInfo(server, call, boundCard(server, call)));

        server.on("delete_bank_card", call -> {
            server.list("bank_cards").remove(boundCard(server, call));
            return new AppServer.Message("银行卡已解绑", null);
        });

        server.on("do_withdraw", call -> {
            JsonObject card = boundCard(server, call);
            BigDecimal amount;
            try {
                amount = new BigDecimal(call.str("money")).setScale(2, RoundingMode.HALF_UP);
            } catch (NumberFormatException e) {
                throw new AppServer.Refusal("请输入提现金额");
            }
            if (amount.signum() <= 0) {
                throw new AppServer.Refusal("请输入提现金额");
            }
            JsonObject account = CommonApi.account(server, call);
            BigDecimal balance = new BigDecimal(account.get("balance").getAsString());
            if (amount.compareTo(balance) > 0) {
                throw new AppServer.Refusal("您的余额不足");
            }
            account.addProperty("balance", balance.subtract(amount).toPlainString());
            long now = System.currentTimeMillis() / 1000;
            JsonObject record = new JsonObject();
            record.addProperty("user_id", call.userId());
            record.addProperty("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(now * 1000)));
            record.addProperty("title", "提现");
            record.addProperty("object_type", 2);
            record.addProperty("money", amount.toPlainString());
            server.list("income").add(record);
            JsonObject order = new JsonObject();
            order.addProperty("bank_name", server.find("banks", "id", card.get("bank_id").getAsString()).get("bank_name").getAsString());
            order.addProperty("bank_no", card.get("bank_no").getAsString());
            order.addProperty("withdrawal_amount", amount.toPlainString());
            order.addProperty("enter_amount_time", now + ARRIVAL_SECONDS);
            server.list("withdrawals").add(order);
            return new AppServer.Message("提现申请已提交", order);
        });

        server.on("get_fans_list", call -> AppServer.page(server.where("fans", "teacher_id", call.userId()), call));

        server.on("do_delete_fans", call -> {
            for (JsonElement e : server.where("fans", "teacher_id", call.userId())) {
                if (e.getAsJsonObject().get("user_id").getAsString().equals(call.str("fans_id"))) {
                    server.list("fans").remove(e);
                    return new AppServer.Message("已删除", null);
                }
            }
            throw new AppServer.Refusal("该粉丝不存在");
        });
    }

    private static String time(JsonElement record) {
        return record.getAsJsonObject().get("create_time").getAsString();
    }

    private static JsonObject boundCard(AppServer server, AppServer.Call call) throws AppServer.Refusal {
        JsonObject card = server.find("bank_cards", "user_id", call.userId());
        if (card == null) {
            throw new AppServer.Refusal("请先绑定银行卡");
        }
        return card;
    }

    /** The bound card as the app reads it: bank, card number, balance (a number), arrival prompt. */
    private static JsonObject cardInfo(AppServer server, AppServer.Call call, JsonObject card) {
        JsonObject bank = server.find("banks", "id", card.get("bank_id").getAsString());
        JsonObject info = new JsonObject();
        info.addProperty("id", bank.get("id").getAsString());
        info.addProperty("bank_name", bank.get("bank_name").getAsString());
        info.add("logo", bank.get("logo"));
        info.addProperty("bank_no", card.get("bank_no").getAsString());
        info.addProperty("balance", new BigDecimal(CommonApi.account(server, call).get("balance").getAsString()));
        info.addProperty("time_prompt", TIME_PROMPT);
        return info;
    }
}
