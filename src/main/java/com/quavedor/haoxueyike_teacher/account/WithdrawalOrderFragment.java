/*
 * Shows the confirmation screen after a withdrawal request. show() packs a Bank into the fragment
 * arguments and swaps this fragment into the host's fragment_container. onCreate reads the Bank
 * back, and onCreateView fills in the bank name with the card's last four digits, the amount and
 * the expected arrival time. Tapping finish returns RESULT_OK to whoever started the host
 * activity, then closes it.
 */
package com.quavedor.haoxueyike_teacher.account;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.bean.Bank;

public class WithdrawalOrderFragment extends Fragment {

    private static final String PARAMS_BANK="bank";

    @Bind(R.id.bank_card_number)
    TextView bankCardNumber;

    @Bind(R.id.amount)
    TextView amount;

    @Bind(R.id.finish)
    TextView finish;

    @Bind(R.id.duedate)
    TextView duedate;

    private Bank bank;

    public static void show(FragmentActivity fragmentActivity, Bank bank){
        Fragment fragment=new WithdrawalOrderFragment();
        Bundle args=new Bundle();
        args.putParcelable(PARAMS_BANK,bank);
        fragment.setArguments(args);
        // commitAllowingStateLoss lets the swap go through even after the host has saved its
        // state, and replace drops whatever fragment was in the container.
        fragmentActivity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container,fragment).commitAllowingStateLoss();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args=getArguments();
        if(null!=args){
            bank=args.getParcelable(PARAMS_BANK);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView=inflater.inflate(R.layout.fragment_withdrawal_order,null);
        ButterKnife.bind(this,rootView);
        // bank comes from the arguments read in onCreate, which runs before this. Only the last
        // four characters of bank_no are shown, so "12345678" reads 尾号5678. A bank_no shorter than
        // four characters makes substring throw.
        bankCardNumber.setText(""+bank.bank_name+"  尾号"+bank.bank_no.substring(bank.bank_no.length()-4,bank.bank_no.length()));
        amount.setText("￥ "+bank.withdrawal_amount);
        duedate.setText("提现申请成功后, "+bank.getEnterAmountTime()+"之前到账");
        return rootView;
    }

    @OnClick(R.id.finish)
    public void onClick(View v){
        // The result is set before finish() so the caller receives RESULT_OK when the host closes.
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }
}
