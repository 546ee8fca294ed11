/*
 * Hosts one step of the withdrawal flow chosen by the caller. show() starts this activity for a
 * result and puts the step type in the jump_to extra. onCreate reads that extra back and lets the
 * matching fragment's own show() place it in R.id.fragment_container.
 */
package com.quavedor.haoxueyike_teacher.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quavedor.haoxueyike_teacher.BaseFragmentActivity;
import com.quavedor.haoxueyike_teacher.R;

public class BankCardDelegateActivity extends BaseFragmentActivity {
    public static final int TYPE_BIND_BANK_CARD_INFO = 1;
    public static final int TYPE_INPUT_WITHDRAWAL_AMOUNT = 2;
    private static  String JUMP_TO = "jump_to";

    /**
     * @param jumpTo      要显示的界面类型
     * @param requestCode
     */
    public static void show(Activity activity, int jumpTo, int requestCode) {
        Intent intent = new Intent(activity, BankCardDelegateActivity.class);
        intent.putExtra(JUMP_TO, jumpTo);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before a fragment is shown, so that the container view exists
        // when the replace transaction runs.
        setContentView(R.layout.activity_bank_card_delegate);
        // A missing extra reads as 0, and any value other than 1 or 2 matches no case, so the
        // container stays empty.
        switch (getIntent().getIntExtra(JUMP_TO, 0)) {
            case TYPE_BIND_BANK_CARD_INFO:
                BindBankCardInfoFragment.show(this);
                break;
            case TYPE_INPUT_WITHDRAWAL_AMOUNT:
                InputAmountFragment.show(this);
                break;


        }

    }
}
