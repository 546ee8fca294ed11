/*
 * A form that binds a bank card: the user picks a bank from a list fetched from the server and
 * enters a card number, real name and ID number. Picking a bank in the list dialog sets bankName
 * and bankId. The submit check requires bankId, and the adapter reads it to mark the current
 * choice. A successful bind request replaces this fragment with InputAmountFragment in the same
 * container.
 */
package com.quavedor.haoxueyike_teacher.account;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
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
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.util.ToastUtil;
import com.quavedor.haoxueyike_teacher.widget.view.ListDialog;

public class BindBankCardInfoFragment extends android.support.v4.app.Fragment {


    /**
     * Replaces whatever fragment is in fragment_container. commitAllowingStateLoss lets the call
     * succeed even after the activity has saved its state, at the cost of the change possibly
     * being lost on restore.
     */
    public static void show(FragmentActivity activity) {
        android.support.v4.app.Fragment fragment = new BindBankCardInfoFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                fragment).commitAllowingStateLoss();
    }

    @Bind(R.id.bank_card_number)
    EditText bankCardNumber;
    @Bind(R.id.truth_name)
    EditText truthName;
    @Bind(R.id.ID_number)
    EditText IDNumber;
    @Bind(R.id.choose_bank)
    TextView chooseBank;
    /**
     * The last fetched bank list. The item click listener indexes it by list position, which works
     * because the same array is handed to the adapter.
     */
    private Bank[] bankCards;
    private ListDialog dialog;
    private BanksAdapter adapter;
    private String bankName;
    /**
     * Stays null until a bank is tapped in the dialog; bindBankCard refuses to submit while it is
     * empty.
     */
    private String bankId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bank_card, null);
        // Fills the @Bind fields; they are null again after onDestroyView unbinds them.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @OnClick({R.id.next, R.id.choose_bank})
    public void onClick(View view) {
        switch ((view.getId())) {
            case R.id.next://保存信息，创建银行卡，进入下一个界面
                bindBankCard();
                break;
            case R.id.choose_bank:
                // The progress indicator is dismissed in both callbacks of loadBankCards.
                ProgressUtil.show(getActivity(), null);
                loadBankCards();
                break;

        }

    }

    private void bindBankCard() {
        String bankNumberString = bankCardNumber.getText().toString().trim();
        String truthNameString = truthName.getText().toString().trim();
        String IDNumberString = IDNumber.getText().toString().trim();
        // Checks run in order and only the first failure is toasted. The card number must be at
        // least 16 characters after trimming; for example, "1234 5678" has length 9 and is
        // rejected.
        if (TextUtils.isEmpty(bankId)) {
            ToastUtil.show("请选择银行");
        } else if (TextUtils.isEmpty(bankNumberString) || bankNumberString.length() < 16) {
            ToastUtil.show("请输入正确的银行卡号");
        } else if (TextUtils.isEmpty(truthNameString)) {
            ToastUtil.show("请输入您的真实姓名");
        } else if (TextUtils.isEmpty(IDNumberString)) {
            ToastUtil.show("请输入您的身份证号");
        } else {
            // Nothing is done on failure, so a rejected bind leaves the form as it is.
            NetApi.bindBankCard(bankId, bankNumberString, truthNameString, IDNumberString, new HttpClient.HttpCallback() {
                @Override
                public void onSuccess(CommonProtocol result) {
                    ToastUtil.show(result.message);
                    // On success the amount screen replaces this fragment in the same container,
                    // unless the user has left the screen meanwhile.
                    if (getActivity() != null) {
                        InputAmountFragment.show(getActivity());
                    }
                }

                @Override
                public void onFailure(CommonProtocol result) {

                }
            });

        }
    }

    /**
     * 获取银行卡列表
     */
    private void loadBankCards() {
        // Each tap on the chooser fetches the list again, and builds a new adapter and dialog that
        // replace the fields.
        NetApi.getBankList(new HttpClient.HttpCallback() {

            @Override
            public void onSuccess(CommonProtocol result) {
                ProgressUtil.dismiss();
                // The dialog needs a live activity, so a result arriving after the fragment is
                // detached is dropped once the progress indicator is closed.
                if (getActivity() == null) {
                    return;
                }
                // result.info is parsed as a JSON array of Bank objects.
                bankCards = JsonUtil.json2Bean(result.info, Bank[].class);
                adapter = new BanksAdapter(bankCards);
                dialog = new ListDialog(getActivity(), "银行选择", adapter,onItemClickListener);
                dialog.show();
            }

            @Override
            public void onFailure(CommonProtocol result) {
                ProgressUtil.dismiss();
            }
        });
    }

    /**
     * Records the tapped bank and toggles that row's checkbox. The dialog closes only when the
     * toggle turned the box on, while a tap on an already checked row just unchecks it. Either way
     * the chosen bank and the chooser text are updated.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            boolean allowSelected;
            bankName = bankCards[position].bank_name;
            bankId = bankCards[position].id;
            // The tag is the ViewHolder that BanksAdapter.getView attached to the row.
            ViewHolder holder = (ViewHolder) view.getTag();
            CheckBox checkBox = holder.bankCheckBox;
            allowSelected = !checkBox.isChecked();
            chooseBank.setText(bankName);
            checkBox.setChecked(allowSelected);
            if (allowSelected) {
                //dismiss dialog after 200ms
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 200);
            }

        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields so that the destroyed view hierarchy is not kept.
        ButterKnife.unbind(this);
    }

    /**
     * List adapter for the bank dialog. Rows are inflated from price_item_layout and reuse a
     * ViewHolder stored as the row's tag.
     */
    class BanksAdapter extends BaseAdapter {

        public Bank[] bankList;

        public BanksAdapter(Bank[] bankList) {
            this.bankList = bankList;
        }

        @Override
        public int getCount() {
            return bankList.length;
        }

        @Override
        public Bank getItem(int position) {
            return bankList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private ViewHolder holder;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // holder is a field shared by all calls, so it is reset and then set from either a new
            // or a recycled row.
            holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.price_item_layout, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Bank bank = bankList[position];
            holder.bankName.setText(bank.bank_name);
            // The row whose id equals the chosen bankId gets the selected state. This uses
            // setSelected rather than the checked state that the click listener toggles.
            if (bank.id.equals(bankId)) {
                holder.bankCheckBox.setSelected(true);
            }
            return convertView;
        }

    }

    /**
     * Caches the label and checkbox of one price_item_layout row.
     */
    class ViewHolder {
        private TextView bankName;
        private CheckBox bankCheckBox;

        public ViewHolder(View convertView) {
            bankName = (TextView) convertView.findViewById(R.id.price_label);
            bankCheckBox = (CheckBox) convertView.findViewById(R.id.price_check);
        }
    }
}
