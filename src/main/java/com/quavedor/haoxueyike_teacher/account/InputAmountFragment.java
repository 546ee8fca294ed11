/*
 * Withdrawal amount step. The fragment fetches the selected bank card, shows its name, number,
 * available balance and time notice, and keeps the balance. On next, the typed amount is parsed
 * and checked against that balance, then an order is requested. The returned Bank is handed to
 * WithdrawalOrderFragment, which replaces this screen. balance stays 0 until the card info has
 * loaded, so every positive amount entered before then is reported as over the balance.
 */
package com.quavedor.haoxueyike_teacher.account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.Bank;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.util.ToastUtil;

public class InputAmountFragment extends Fragment {

    /**
     * Same replace pattern as the bind step: it swaps this fragment into fragment_container,
     * allowing state loss.
     */
    public static void show(FragmentActivity activity) {
        Fragment fragment = new InputAmountFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    @Bind(R.id.bank_info)
    TextView bankInfo;
    @Bind(R.id.amount_number)
    EditText amountNumber;
    /**
     * balance comes from the server card info; amount is the last parsed input.
     */
    private double balance,amount;
    @Bind(R.id.next)
    TextView next;
    @Bind(R.id.withdrawal_life)
    TextView withdrawalLife;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_input_amount, null);
        // The request is started before the views are bound, so its results only show if the
        // callback runs after bind.
        loadBankCardInfo();
         ButterKnife.bind(this, rootView);
        return rootView;
    }

    /**
     * 加载已选择的银行卡信息
     */
    private void loadBankCardInfo() {
        // The callback writes bankInfo, amountNumber and withdrawalLife, so it does nothing once
        // those views are unbound.
        NetApi.getSelectedBankCardInfo(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                if (bankInfo == null) {
                    return;
                }
                Bank bank = JsonUtil.json2Bean(result.info, Bank.class);
                balance = bank.balance;
                // Shown as the bank name followed by the number from getBank_no() in parentheses.
                bankInfo.setText(bank.bank_name + "(" + bank.getBank_no() + ")");
                amountNumber.setHint("本次最多可提现" + bank.balance + "元");
                withdrawalLife.setText(bank.time_prompt);
            }

            @Override
            public void onFailure(CommonProtocol result) {

            }
        });

    }

    @OnClick(R.id.next)
    public void onClick(View view) {
        /**
         * 获取提现金额验证,创建订单，界面跳转
         */
        String inputAmount = amountNumber.getText().toString().trim();
        // Blank input, and zero, negative or unreadable amounts, all show the same toast.
        if (TextUtils.isEmpty(inputAmount)) {
            ToastUtil.show("请输入提现金额！");
        } else {
            try {
                // Text that does not parse becomes 0. For example, "abc" gives 0, which gets the
                // enter-amount toast, and "50" with a balance of 30 gets the insufficient-balance
                // toast.
                amount = Double.valueOf(inputAmount);
            } catch (NumberFormatException e) {
                amount = 0;
            }
            if (amount<=0) {
                ToastUtil.show("请输入提现金额！");
            } else if (balance < amount) {
                ToastUtil.show("您的余额不足");
            } else {
                // The trimmed text as typed is sent, not the parsed double. A failure is ignored.
                NetApi.getWithdrawalOrder(inputAmount, new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(CommonProtocol result) {
                        Bank bank = JsonUtil.json2Bean(result.info, Bank.class);
                        // The order result is parsed, but the screen only moves on if the fragment
                        // is still attached.
                        if (getActivity() != null) {
                            WithdrawalOrderFragment.show(getActivity(),bank);
                        }
                    }

                    @Override
                    public void onFailure(CommonProtocol result) {

                    }
                });

            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding nulls bankInfo, which the pending card-info callback checks.
        ButterKnife.unbind(this);
    }
}
