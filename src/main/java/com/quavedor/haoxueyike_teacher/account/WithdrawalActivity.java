/*
 * Withdrawal entry screen. Each time it starts it asks the server for the user's bank card. It
 * either shows a bind prompt or the card's logo, number, unbind icon and next row, and it keeps
 * the parsed card in bank. Next opens BankCardDelegateActivity at the bind step when bank is null
 * and at the amount step otherwise. When that activity returns RESULT_OK, this screen finishes.
 * Unbinding clears bank, so the next tap goes to the bind step.
 */
package com.quavedor.haoxueyike_teacher.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.activity.BaseActivity;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.Bank;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.ImageLoader;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.util.ToastUtil;

public class WithdrawalActivity extends BaseActivity {

    @Bind(R.id.bind_bank_card)
    TextView bindBankCard;
    @Bind(R.id.unbind_bank_card)
    ImageView unbindBankCard;
    @Bind(R.id.bank_logo)
    SimpleDraweeView bankLogo;
    @Bind(R.id.next)
    LinearLayout next;
    @Bind(R.id.bank_card_number)
    TextView bankCardNumber;
    /**
     * Null until a card is loaded and again after a successful unbind; onClick uses this to choose
     * the delegate step.
     */
    private Bank bank;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawal);
        ButterKnife.bind(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including the return from the delegate activity, so a card bound
        // there shows up here.
        loadOwnBankCard();

    }

    /**
     * 加载本用户的银行卡信息
     */
    private void loadOwnBankCard() {
        NetApi.getOwnBankCard(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                // Empty info means no card is bound. Only the prompt is made visible here and bank
                // keeps any earlier value.
                if (TextUtils.isEmpty(result.info)) {//尚未绑定
                    bindBankCard.setVisibility(View.VISIBLE);
                } else {
                    bank = JsonUtil.json2Bean(result.info, Bank.class);
                    bindBankCard.setVisibility(View.GONE);
                    unbindBankCard.setVisibility(View.VISIBLE);
                    bankLogo.setVisibility(View.VISIBLE);
                    bankCardNumber.setVisibility(View.VISIBLE);
                    next.setVisibility(View.VISIBLE);
                    // The logo is fetched from bank.logo asynchronously into the drawee view.
                    ImageLoader.loadImageAsync(bankLogo, bank.logo);
                    bankCardNumber.setText(bank.getBank_no());
                }
            }

            @Override
            public void onFailure(CommonProtocol result) {

            }
        });
    }

    @OnClick({R.id.next, R.id.unbind_bank_card})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.next:
                // bank is also null while the card request is still pending or has failed, so such
                // taps go to the bind step.
                if (bank == null) {
                    BankCardDelegateActivity.show(this, BankCardDelegateActivity.TYPE_BIND_BANK_CARD_INFO, REQUEST_WITHDRAWAL_FINISH);
                } else {
                    BankCardDelegateActivity.show(this, BankCardDelegateActivity.TYPE_INPUT_WITHDRAWAL_AMOUNT,REQUEST_WITHDRAWAL_FINISH);
                }
                break;
            case R.id.unbind_bank_card:
                // The progress indicator is dismissed in both callbacks.
                ProgressUtil.show(this, null);
                NetApi.unbindBankCard(new HttpClient.HttpCallback() {
                    @Override
                    public void onSuccess(CommonProtocol result) {
                        ToastUtil.show(result.message);
                        ProgressUtil.dismiss();
                        // next is not hidden, so it stays tappable and now leads to the bind step.
                        bank = null;
                        bindBankCard.setVisibility(View.VISIBLE);
                        bankLogo.setVisibility(View.GONE);
                        bankCardNumber.setVisibility(View.GONE);
                        unbindBankCard.setVisibility(View.GONE);

                    }

                    @Override
                    public void onFailure(CommonProtocol result) {
                        ProgressUtil.dismiss();
                    }
                });
                break;

        }

    }

    /**
     * One request code covers both delegate steps, so onActivityResult treats their results alike.
     */
    private final int REQUEST_WITHDRAWAL_FINISH=1;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A finished withdrawal (RESULT_OK) from the delegate closes the screen; Back from a step
        // returns to it.
        switch (requestCode){
            case REQUEST_WITHDRAWAL_FINISH:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the bound view fields when the activity is destroyed.
        ButterKnife.unbind(this);
    }
}
