/*
 * Robolectric tests for the money screens: the order list with its pay-status tabs and paging, the
 * income list with the balance, and the withdrawal flow. In that flow, WithdrawalActivity shows
 * the teacher's bound card or a prompt to add one, and its next button starts
 * BankCardDelegateActivity for a result. The delegate then shows a bind-card step, an amount step
 * and an order step in its fragment container, in that order, skipping the bind step when a card
 * is already bound. The tests seed or change the server's bank_cards, accounts, income and
 * withdrawals lists and check both the screens and the server effects. The helpers click, type,
 * text, column and shown read and act on views by id.
 */
package com.quavedor.haoxueyike_teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonObject;
import com.quavedor.haoxueyike_teacher.account.BankCardDelegateActivity;
import com.quavedor.haoxueyike_teacher.account.BindBankCardInfoFragment;
import com.quavedor.haoxueyike_teacher.account.InputAmountFragment;
import com.quavedor.haoxueyike_teacher.account.WithdrawalActivity;
import com.quavedor.haoxueyike_teacher.account.WithdrawalOrderFragment;
import com.quavedor.haoxueyike_teacher.activity.AccountListActivity;
import com.quavedor.haoxueyike_teacher.activity.OrderListActivity;
import com.quavedor.haoxueyike_teacher.widget.view.CustomPullToRefreshRecyclerView;
import com.quavedor.haoxueyike_teacher.widget.view.ListDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The money jobs: orders, income and balance, withdrawal to a bank card. */
public class MoneyTest extends AppTest {

    /**
     * The pull-to-refresh widget wraps the RecyclerView; tests read rows from the inner view.
     */
    private static RecyclerView list(Activity activity, int id) {
        return ((CustomPullToRefreshRecyclerView) activity.findViewById(id)).getRefreshableView();
    }

    /** The texts of one view of every row on screen. */
    private static List<String> column(RecyclerView list, int id) {
        // Only rows attached as children are read, so index 0 is the first row laid out, not
        // adapter position 0, and the result changes after scrolling.
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            result.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return result;
    }

    private static int color(Activity activity, int id) {
        return activity.getResources().getColor(id);
    }

    private static int priceColor(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.trade_price)).getCurrentTextColor();
    }

    /**
     * Idling the main looper lets the scroll and layout finish before rows are read.
     */
    private static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user scrolls to the end of the list and pulls up. */
    private static void scrollToEndAndPullUp(RecyclerView list) {
        scrollToEnd(list);
        // The pull gesture goes to the wrapping widget, not to the inner list.
        pullUp((View) list.getParent());
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // ButterKnife's click listeners take the next click only after the looper ran
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The step the delegate shows is the fragment currently in its container.
     */
    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void ordersByPayStatusWithPaging() throws Exception {
        signInAs("1");
        server.find("orders", "order_id", "1101").remove("avatar");
        OrderListActivity activity = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        RecyclerView orders = list(activity, R.id.order_list);
        // The first page holds 20 unpaid orders; pulling up at the end loads the remaining 2,
        // giving 22.
        waitFor(() -> orders.getAdapter().getItemCount() == 20);
        assertEquals("张明", column(orders, R.id.student_name).get(0));
        assertEquals("全等三角形的判定", column(orders, R.id.course_name).get(0));
        assertEquals("￥ 9.90", column(orders, R.id.course_price).get(0));
        assertEquals("2016-05-28 10:00", column(orders, R.id.time).get(0));
        assertTrue(column(orders, R.id.purchase_state).stream().allMatch("未支付"::equals));

        scrollToEndAndPullUp(orders);
        waitFor(() -> orders.getAdapter().getItemCount() == 22);
        scrollToEnd(orders);
        assertTrue(column(orders, R.id.student_name).contains("宋佳"));

        // The paid tab reloads the list with the 3 paid orders.
        activity.findViewById(R.id.payment_tab).performClick();
        waitFor(() -> orders.getAdapter().getItemCount() == 3);
        assertTrue(activity.findViewById(R.id.payment_tab).isSelected());
        assertEquals("宋佳", column(orders, R.id.student_name).get(0));
        // she has no avatar: her row shows none, not the one its view showed before
        assertNull(shownPicture((SimpleDraweeView) orders.getChildAt(0).findViewById(R.id.student_avatar)));
        assertTrue(column(orders, R.id.purchase_state).stream().allMatch("已付款"::equals));
    }

    @Test
    public void incomeShowsBalanceAndSignedRecords() {
        signInAs("1");
        AccountListActivity activity = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        RecyclerView records = list(activity, R.id.account_list);
        // The balance and the records come from separate replies, so the test waits for both.
        waitFor(() -> records.getAdapter().getItemCount() == 3
                && "￥860.00".equals(text(activity, R.id.account_sum)));
        // Income rows carry "+" and the red color; the withdrawal carries "-" and the green color.
        assertEquals(List.of("+ 9.90", "+ 5.00", "- 200.00"), column(records, R.id.trade_price));
        assertEquals(List.of("售出课程《全等三角形的判定》", "回答问题", "提现"), column(records, R.id.trade_action));
        assertEquals(color(activity, R.color.light_red), priceColor(records, 0));
        assertEquals(color(activity, R.color.light_red), priceColor(records, 1));
        assertEquals(color(activity, R.color.font_color_green), priceColor(records, 2));

        activity.findViewById(R.id.get_cash).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WithdrawalActivity.class.getName(), next.getComponent().getClassName());
    }

    /** A card the teacher bound earlier. */
    private void cardOnServer() {
        // bank_id "4" is shown as the fourth bank in the list; picking list item 1 in the binding
        // test stores "2".
        JsonObject card = new JsonObject();
        card.addProperty("user_id", "1");
        card.addProperty("bank_id", "4");
        card.addProperty("bank_no", "6225880012344321");
        card.addProperty("truename", "王芳");
        card.addProperty("identification", "110108198001011234");
        server.list("bank_cards").add(card);
    }

    /** WithdrawalActivity, once it has read the teacher's card. */
    private WithdrawalActivity withdrawal() {
        WithdrawalActivity activity = Robolectric.buildActivity(WithdrawalActivity.class).setup().get();
        // the reply has come once the row shows either the card or the prompt to add one
        waitFor(() -> activity.findViewById(R.id.bind_bank_card).getVisibility() == View.VISIBLE
                || activity.findViewById(R.id.bank_card_number).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** A tap on WithdrawalActivity's card row: the step it starts for result. */
    private BankCardDelegateActivity next(WithdrawalActivity withdrawal, Class<? extends Fragment> step) {
        click(withdrawal, R.id.next);
        ShadowActivity.IntentForResult started = shadowOf(withdrawal).getNextStartedActivityForResult();
        BankCardDelegateActivity delegate = Robolectric.buildActivity(BankCardDelegateActivity.class, started.intent).setup().get();
        waitFor(() -> step.isInstance(shown(delegate)));
        return delegate;
    }

    @Test
    public void bindACardAndWithdraw() {
        signInAs("1");
        WithdrawalActivity withdrawal = withdrawal();
        assertEquals(View.VISIBLE, withdrawal.findViewById(R.id.bind_bank_card).getVisibility());
        BankCardDelegateActivity delegate = next(withdrawal, BindBankCardInfoFragment.class);

        // The bank picker is a ListDialog; picking item 1 closes it after the looper runs 200 ms
        // and puts that bank's name on the button.
        click(delegate, R.id.choose_bank);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ListDialog);
        Dialog banks = ShadowDialog.getLatestDialog();
        assertEquals("银行选择", ((TextView) banks.findViewById(R.id.list_dialog_title)).getText().toString());
        ListView bankList = (ListView) banks.findViewById(R.id.list_dialog_list);
        assertEquals(List.of("中国工商银行", "中国建设银行", "中国农业银行", "招商银行"), texts(bankList));
        shadowOf(bankList).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(banks.isShowing());
        assertEquals("中国建设银行", text(delegate, R.id.choose_bank));
        type(delegate, R.id.bank_card_number, "6217000012345678");
        type(delegate, R.id.truth_name, "王芳");
        type(delegate, R.id.ID_number, "110108198001011234");
        // A valid card moves the delegate straight on to the amount step, and the card is stored
        // on the server with the chosen bank's id.
        click(delegate, R.id.next);
        waitFor(() -> shown(delegate) instanceof InputAmountFragment);
        assertEquals("银行卡绑定成功", toast());
        JsonObject card = server.find("bank_cards", "user_id", "1");
        assertEquals("2", card.get("bank_id").getAsString());
        assertEquals("王芳", card.get("truename").getAsString());
        assertTrue(server.log().toString().contains("POST do_binding_bank_card "));
        // The ID number must not appear in any log message.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("110108198001011234")));

        waitFor(() -> text(delegate, R.id.bank_info).length() > 0);
        // The card shows as the bank name plus its last four digits. The hint offers the whole
        // balance of 860 as the most that can be withdrawn.
        assertEquals("中国建设银行(**** **** **** 5678)", text(delegate, R.id.bank_info));
        assertEquals("本次最多可提现860.0元", ((EditText) delegate.findViewById(R.id.amount_number)).getHint().toString());
        // a course sold in the minute before the withdrawal: the withdrawal is still listed first
        JsonObject sale = server.list("income").get(0).getAsJsonObject().deepCopy();
        sale.addProperty("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        server.list("income").add(sale);
        // Withdrawing 100 from 860 leaves a balance of 760.00 on the server.
        type(delegate, R.id.amount_number, "100");
        click(delegate, R.id.next);
        waitFor(() -> shown(delegate) instanceof WithdrawalOrderFragment);
        assertEquals("760.00", server.find("accounts", "user_id", "1").get("balance").getAsString());
        // The arrival time is in seconds and lies in the future; the due-date text formats it
        // after converting to milliseconds (× 1000).
        long arrival = server.list("withdrawals").get(0).getAsJsonObject().get("enter_amount_time").getAsLong();
        assertTrue(arrival > System.currentTimeMillis() / 1000);
        assertEquals("中国建设银行  尾号5678", text(delegate, R.id.bank_card_number));
        assertEquals("￥ 100.00", text(delegate, R.id.amount));
        assertEquals("提现申请成功后, " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(arrival * 1000)) + "之前到账",
                text(delegate, R.id.duedate));

        // Finishing returns RESULT_OK, and that result passed back to WithdrawalActivity makes it
        // finish as well.
        click(delegate, R.id.finish);
        assertTrue(delegate.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(delegate).getResultCode());
        shadowOf(withdrawal).receiveResult(shadowOf(withdrawal).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(withdrawal.isFinishing());

        AccountListActivity account = Robolectric.buildActivity(AccountListActivity.class).setup().get();
        // The 3 seeded records plus the added sale and the withdrawal give 5 rows, with the
        // withdrawal first.
        waitFor(() -> "￥760.00".equals(text(account, R.id.account_sum)) && list(account, R.id.account_list).getAdapter().getItemCount() == 5);
        assertEquals("- 100.00", column(list(account, R.id.account_list), R.id.trade_price).get(0));
    }

    @Test
    public void boundCardShowsAndUnbinds() {
        signInAs("1");
        cardOnServer();
        WithdrawalActivity withdrawal = withdrawal();
        // With a bound card, the prompt hides, the logo shows and the number is masked down to its
        // last four digits.
        assertEquals(View.GONE, withdrawal.findViewById(R.id.bind_bank_card).getVisibility());
        assertEquals(View.VISIBLE, withdrawal.findViewById(R.id.bank_logo).getVisibility());
        assertEquals("**** **** **** 4321", text(withdrawal, R.id.bank_card_number));
        BankCardDelegateActivity delegate = next(withdrawal, InputAmountFragment.class);
        waitFor(() -> "招商银行(**** **** **** 4321)".equals(text(delegate, R.id.bank_info)));

        // A fresh withdrawal screen is used for the unbind, since the first one has started the
        // delegate.
        withdrawal = withdrawal();
        // Unbinding deletes the card on the server and swaps the row back to the add prompt, so
        // next then leads to the bind step.
        click(withdrawal, R.id.unbind_bank_card);
        waitFor(() -> "银行卡已解绑".equals(toast()));
        assertNull(server.find("bank_cards", "user_id", "1"));
        assertEquals(View.VISIBLE, withdrawal.findViewById(R.id.bind_bank_card).getVisibility());
        assertEquals(View.GONE, withdrawal.findViewById(R.id.bank_card_number).getVisibility());
        next(withdrawal, BindBankCardInfoFragment.class);
    }

    @Test
    public void bindingRefusals() {
        signInAs("1");
        BankCardDelegateActivity delegate = next(withdrawal(), BindBankCardInfoFragment.class);
        type(delegate, R.id.bank_card_number, "6217000012345678");
        type(delegate, R.id.truth_name, "王芳");
        type(delegate, R.id.ID_number, "110108198001011234");
        // Each missing field is refused on the device, one toast at a time, in this order: bank,
        // card number (15 digits is too short), real name (a space counts as empty) and ID number.
        // No bind request is sent for any of them.
        click(delegate, R.id.next);
        assertEquals("请选择银行", toast());

        click(delegate, R.id.choose_bank);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ListDialog);
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_list)).performItemClick(0);
        type(delegate, R.id.bank_card_number, "621700001234567");
        click(delegate, R.id.next);
        assertEquals("请输入正确的银行卡号", toast());
        type(delegate, R.id.bank_card_number, "6217000012345678");
        type(delegate, R.id.truth_name, " ");
        click(delegate, R.id.next);
        assertEquals("请输入您的真实姓名", toast());
        type(delegate, R.id.truth_name, "王芳");
        type(delegate, R.id.ID_number, "");
        click(delegate, R.id.next);
        assertEquals("请输入您的身份证号", toast());
        assertFalse(server.log().toString().contains("do_binding_bank_card"));

        // A 10-digit ID number passes the device checks but is refused by the server; no card is
        // stored and the bind step stays.
        type(delegate, R.id.ID_number, "1101081980");
        click(delegate, R.id.next);
        waitFor(() -> "身份证号不正确".equals(toast()));
        assertNull(server.find("bank_cards", "user_id", "1"));
        assertTrue(shown(delegate) instanceof BindBankCardInfoFragment);
    }

    @Test
    public void amountRefusals() {
        signInAs("1");
        cardOnServer();
        BankCardDelegateActivity delegate = next(withdrawal(), InputAmountFragment.class);
        waitFor(() -> text(delegate, R.id.bank_info).length() > 0);
        click(delegate, R.id.next);
        assertEquals("请输入提现金额！", toast());
        // "0" and "." both count as no amount. 860.01 is refused on the device because it exceeds
        // the balance of 860 that the screen read.
        type(delegate, R.id.amount_number, "0");
        click(delegate, R.id.next);
        assertEquals("请输入提现金额！", toast());
        type(delegate, R.id.amount_number, ".");
        click(delegate, R.id.next);
        assertEquals("请输入提现金额！", toast());
        type(delegate, R.id.amount_number, "860.01");
        click(delegate, R.id.next);
        assertEquals("您的余额不足", toast());
        assertFalse(server.log().toString().contains("do_withdraw"));

        // the balance dropped since the screen read it: the server refuses
        server.find("accounts", "user_id", "1").addProperty("balance", "50.00");
        // 860 passes the device check against the old balance of 860, so the refusal has to come
        // from the server. The balance stays at 50.00, no withdrawal is recorded, and the amount
        // step stays.
        type(delegate, R.id.amount_number, "860");
        click(delegate, R.id.next);
        waitFor(() -> server.log().toString().contains("refused do_withdraw: 您的余额不足"));
        waitFor(() -> true);
        assertEquals("您的余额不足", toast());
        assertTrue(shown(delegate) instanceof InputAmountFragment);
        assertEquals("50.00", server.find("accounts", "user_id", "1").get("balance").getAsString());
        assertEquals(0, server.list("withdrawals").size());
    }

    /** A step started from WithdrawalActivity, running. */
    private ActivityController<BankCardDelegateActivity> step(WithdrawalActivity withdrawal) {
        click(withdrawal, R.id.next);
        return Robolectric.buildActivity(BankCardDelegateActivity.class, shadowOf(withdrawal).getNextStartedActivityForResult().intent).setup();
    }

    @Test
    public void leavingAStepBeforeItsReply() {
        signInAs("1");
        ActivityController<BankCardDelegateActivity> bind = step(withdrawal());
        click(bind.get(), R.id.choose_bank);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ListDialog);
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_dialog_list)).performItemClick(0);
        type(bind.get(), R.id.bank_card_number, "6217000012345678");
        type(bind.get(), R.id.truth_name, "王芳");
        type(bind.get(), R.id.ID_number, "110108198001011234");
        click(bind.get(), R.id.next);
        // The bind step is destroyed while its request is still pending; the success toast still
        // appears once the reply arrives.
        bind.pause().stop().destroy();
        waitFor(() -> toast() != null);
        assertEquals("银行卡绑定成功", toast());

        // The amount step is destroyed as soon as it starts. The count shows that no second toast
        // followed the one from the bind step.
        step(withdrawal()).pause().stop().destroy();
        // the next reply has come after the amount step's
        withdrawal();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
