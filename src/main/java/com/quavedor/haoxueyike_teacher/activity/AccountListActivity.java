/*
 * Lists account records in a pull-to-refresh list, shows the current balance, and offers a button
 * that opens WithdrawalActivity. A Fetcher drives paging: pulling down or resuming calls fetch,
 * and pulling up calls fetchMore. Each of these ends in fetchData, which asks NetApi.getIncomeList
 * for a range given by start and offset. Each response is parsed into Account[] and handed to
 * TradeRecordAdapter, which replaces its rows when start is 0 and appends them otherwise. onResume
 * reloads both the records and the balance, so returning from a withdrawal shows fresh figures.
 */
package com.quavedor.haoxueyike_teacher.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.account.WithdrawalActivity;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.Account;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.Fetcher;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.widget.view.CustomPullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountListActivity extends BaseActivity implements View.OnClickListener{
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView tradeRecordList;
    private TradeRecordAdapter adapter;
    private TextView accountSum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_list);

        accountSum=(TextView) findViewById(R.id.account_sum);
        adapter=new TradeRecordAdapter();
        refreshRecyclerView= (CustomPullToRefreshRecyclerView) findViewById(R.id.account_list);
        tradeRecordList=refreshRecyclerView.getRefreshableView();
        tradeRecordList.setLayoutManager(new LinearLayoutManager(this));
        tradeRecordList.setAdapter(adapter);
        // Pull-down and pull-up both go through tradeRecordFetcher, so paging state lives in one
        // place.
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                tradeRecordFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                tradeRecordFetcher.fetchMore();
            }
        });
        findViewById(R.id.get_cash).setOnClickListener(this);
    }

    /**
     * This is a field initializer, so the Fetcher exists before onCreate runs. Its callbacks use
     * refreshRecyclerView and adapter, which onCreate sets before any fetch is started in
     * onResume.
     */
    private Fetcher tradeRecordFetcher=new Fetcher(new Fetcher.OnFetchCallback() {

        @Override
        public int onSuccess(int start, CommonProtocol rsp) {
            // The refresh indicator is stopped on both success and failure, so the list is not
            // left in its loading state.
            refreshRecyclerView.onRefreshComplete();
            Account[] list= JsonUtil.json2Bean(rsp.info,Account[].class);
            int size=0;
            if(null!=list) {
                adapter.update(list,0==start);
                size=list.length;
            }
            // The returned count goes back to the Fetcher. Ten parsed records return 10, and info
            // that does not parse into an array returns 0 without touching the list.
            return size;
        }

        @Override
        public int onFailure(int start, CommonProtocol rsp) {
            refreshRecyclerView.onRefreshComplete();
            // A failed request reports zero records and keeps the rows already shown.
            return 0;
        }
    }) {

        @Override
        protected void fetchData(int start, int offset, HttpClient.HttpCallback callback) {
            NetApi.getIncomeList(start, offset, callback);
        }
    };
    @Override
    protected void onResume() {
        super.onResume();
        tradeRecordFetcher.fetch();
        loadBalance();
    }

    public void loadBalance(){
        NetApi.getWithdrawInfo(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol rsp) {
                try {
                    // rsp.info must be a JSON object with a balance field; {"balance":"120.50"}
                    // shows ￥120.50. A parse error only prints the stack trace and keeps the
                    // previous text.
                    JSONObject object=new JSONObject(rsp.info);
                    String balance=object.getString("balance");
                    accountSum.setText("￥"+balance);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(CommonProtocol rsp) {

            }
        });
    }
    @Override
    public void onClick(View v) {
        // Only get_cash is registered with this listener in onCreate.
        switch (v.getId()){
            case R.id.get_cash:
                startActivity(new Intent(this, WithdrawalActivity.class));
                break;
        }
    }



    /**
     * Not static, because it inflates rows through AccountListActivity.this.
     */
    class TradeRecordAdapter extends RecyclerView.Adapter<TradeRecordViewHolder> {

        private List<Account> accountList =new ArrayList<Account>();
        @Override
        public TradeRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing parent with attachToRoot false gives the row the RecyclerView's layout
            // params without adding it to the parent here.
            View view= LayoutInflater.from(AccountListActivity.this).inflate(R.layout.account_item_layout,parent,false);
            return new TradeRecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TradeRecordViewHolder holder, int position) {
            holder.bindData(accountList.get(position));
        }

        @Override
        public int getItemCount() {
            return accountList.size();
        }

        /**
         *更新数据源
         * @param list 新的数据列表
         * @param fromHead 是否是从头部开始请求数据 true为是
         */
        void update(Account[] list,boolean fromHead){
            // fromHead is true when start is 0, so a refresh discards earlier pages instead of
            // duplicating rows; later pages are appended to the end.
            if(fromHead){
                accountList.clear();
            }
            accountList.addAll(Arrays.asList(list));
            // notifyDataSetChanged rebinds every row, which covers both the cleared-and-refilled
            // case and the append case.
            notifyDataSetChanged();
        }

    }

    /**
     * Static, so a holder keeps no reference to the activity; each holder caches the three text
     * views of one record row.
     */
    static class TradeRecordViewHolder extends RecyclerView.ViewHolder{
        private Resources resources;
        private TextView tradeTime;
        private TextView tradeAction;
        private TextView tradePrice;

        public TradeRecordViewHolder(View itemView) {
            super(itemView);
            // Resources are kept so setAction can look up colours on every bind.
            resources=itemView.getResources();
            tradeTime= (TextView) itemView.findViewById(R.id.trade_time);
            tradeAction= (TextView) itemView.findViewById(R.id.trade_action);
            tradePrice= (TextView) itemView.findViewById(R.id.trade_price);
        }

        void bindData(Account account){
            tradeTime.setText(account.create_time);
            setAction(account);
        }
        void setAction(Account account){
            String price=account.money;
            int action=account.object_type;
            // The price text is cleared first, then set again after the sign is chosen.
            tradePrice.setText("");
            tradeAction.setText(account.title);
            // object_type 0 and 1 show a red "+ " amount, and 2 shows a green "- " amount; money
            // "50" with type 2 reads "- 50". Any other type shows the bare amount and keeps
            // whatever colour the recycled holder had from its previous bind.
            if(0==action) {
                price="+ "+price;
                tradePrice.setTextColor(resources.getColor(R.color.light_red));
            }else if(1==action){
                price="+ "+price;
                tradePrice.setTextColor(resources.getColor(R.color.light_red));
            }else if(2==action){
                price="- "+price;
                tradePrice.setTextColor(resources.getColor(R.color.font_color_green));
            }
            tradePrice.setText(price);
        }

    }
}
