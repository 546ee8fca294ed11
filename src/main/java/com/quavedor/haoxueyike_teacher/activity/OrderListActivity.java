/*
 * Lists orders for the teacher's courses under two tabs, unpaid and paid, in a pull-to-refresh,
 * paged list. payStatus is the state the two tabs share. A tab click sets it before starting a
 * fetch, orderFetcher's fetchData sends it with each page request, and each row's bindData reads
 * it to pick that row's colours and status label. The first load happens once in onCreate on the
 * unpaid tab, and later loads come from tab clicks or list gestures.
 */
package com.quavedor.haoxueyike_teacher.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.quavedor.haoxueyike_teacher.BaseActivity;
import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.Order;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.Fetcher;
import com.quavedor.haoxueyike_teacher.util.ImageLoader;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.widget.view.CustomPullToRefreshRecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderListActivity extends BaseActivity
        implements View.OnClickListener {

    /**
     * These values are sent to NetApi.getOrderList as the payment-status filter and are also
     * compared in OrderViewHolder.bindData.
     */
    public static final String TYPE_NOT_PAYMENT = "0";
    public static final String TYPE_PAYMENT = "1";

    private CustomPullToRefreshRecyclerView recyclerView;
    private RecyclerView orderListView;
    private View unPaymentTab;
    private View paymentTab;

    private OrderAdapter orderAdapter;
    private String payStatus;

    public static void show(Activity activity) {
        Intent intent = new Intent(activity, OrderListActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order);

        unPaymentTab = findViewById(R.id.not_payment_tab);
        paymentTab = findViewById(R.id.payment_tab);
        unPaymentTab.setOnClickListener(this);
        paymentTab.setOnClickListener(this);

        recyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.order_list);

        orderListView = recyclerView.getRefreshableView();
        orderListView.setHasFixedSize(true);
        orderListView.setLayoutManager(new LinearLayoutManager(this));

        orderAdapter = new OrderAdapter();
        orderListView.setAdapter(orderAdapter);

        recyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                orderFetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                orderFetcher.fetchMore();
            }
        });

        // payStatus must be set before fetch, because fetchData reads it when the request is made.
        // This first load shows no progress dialog, unlike the tab clicks.
        payStatus = TYPE_NOT_PAYMENT;
        selectTab(true, false);
        orderFetcher.fetch();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.not_payment_tab: {
                // Switching tabs always reloads from the first page, so the adapter's rows are
                // replaced and not mixed with the other tab's orders.
                payStatus = TYPE_NOT_PAYMENT;
                selectTab(true, false);
                ProgressUtil.show(this, null);
                orderFetcher.fetch();
            }
            break;
            case R.id.payment_tab: {
                payStatus = TYPE_PAYMENT;
                selectTab(false, true);
                ProgressUtil.show(this, null);
                orderFetcher.fetch();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Callers pass opposite values so exactly one tab looks selected.
     */
    private void selectTab(boolean notPayment, boolean payment) {
        unPaymentTab.setSelected(notPayment);
        paymentTab.setSelected(payment);
    }

    class OrderAdapter extends RecyclerView.Adapter<OrderViewHolder> {

        List<Order> orderList = new ArrayList<Order>();

        /**
         * Clears the list only when fromHead is set, which happens for page 0. Later pages are
         * appended after the rows already shown.
         */
        void update(Order[] orders, boolean fromHead) {
            if (fromHead) {
                orderList.clear();
            }
            orderList.addAll(Arrays.asList(orders));
            notifyDataSetChanged();
        }

        @Override
        public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Both tabs use this one row layout. bindData restyles it to match the current tab.
            View view = LayoutInflater.from(OrderListActivity.this).inflate(R.layout.no_payment_order_item_layout, parent, false);
            return new OrderViewHolder(view);
        }

        @Override
        public void onBindViewHolder(OrderViewHolder holder, int position) {
            holder.bindData(orderList.get(position));
        }

        @Override
        public int getItemCount() {
            return orderList.size();
        }
    }


    class OrderViewHolder extends RecyclerView.ViewHolder {

        private SimpleDraweeView avatar;
        private TextView time, nickname, courseName, coursePrice;
        private TextView purchaseStatus;

        public OrderViewHolder(View itemView) {
            super(itemView);
            time = (TextView) itemView.findViewById(R.id.time);
            nickname = (TextView) itemView.findViewById(R.id.student_name);
            courseName = (TextView) itemView.findViewById(R.id.course_name);
            avatar = (SimpleDraweeView) itemView.findViewById(R.id.student_avatar);
            coursePrice = (TextView) itemView.findViewById(R.id.course_price);
            purchaseStatus = (TextView) itemView.findViewById(R.id.purchase_state);
        }

        public void bindData(Order order) {
            // The style follows the activity's current tab rather than a field of the order. Each
            // branch sets every colour, background and label so a recycled row keeps nothing from
            // the other style. Unpaid rows get a red "未支付" (unpaid) badge, and paid rows a blue
            // "已付款" (paid) badge with a red price.
            if (payStatus == TYPE_NOT_PAYMENT) {
                purchaseStatus.setTextColor(getResources().getColor(R.color.light_red));
                purchaseStatus.setBackgroundResource(R.drawable.background_border_red);
                purchaseStatus.setText("未支付");
                coursePrice.setTextColor(getResources().getColor(R.color.font_color_darkgray));
                courseName.setTextColor(getResources().getColor(R.color.font_color_darkgray));
            } else {
                purchaseStatus.setTextColor(getResources().getColor(R.color.font_color_blue));
                purchaseStatus.setBackgroundResource(R.drawable.background_border_blue);
                purchaseStatus.setText("已付款");
                coursePrice.setTextColor(getResources().getColor(R.color.light_red));
                courseName.setTextColor(getResources().getColor(R.color.font_color_black));
            }
            time.setText(order.create_time);
            nickname.setText(order.nickname);
            courseName.setText(order.course_name);
            coursePrice.setText("￥ " + order.price);
            // When an order has no avatar URL, no image is requested and the row shows none.
            if (!TextUtils.isEmpty(order.avatar)) {
                ImageLoader.loadImageAsync(avatar, order.avatar);
            } else {
                // Setting a null URI also removes an image left behind by the row's previous
                // order.
                avatar.setImageURI((Uri) null);
            }
        }
    }

    private Fetcher orderFetcher = new Fetcher(new Fetcher.OnFetchCallback() {

        @Override
        public int onSuccess(int current, CommonProtocol result) {
            int length = 0;
            recyclerView.onRefreshComplete();
            ProgressUtil.dismiss();

            Order[] orders = JsonUtil.<Order[]>json2Bean(result.info, Order[].class);
            if (orders != null) {
                orderAdapter.update(orders, current == 0);
                length = orders.length;
            }
            return length;
        }

        @Override
        public int onFailure(int current, CommonProtocol result) {
            // The request failed, so the rows stay as they were. Only the progress dialog and the
            // refresh animation are closed.
            ProgressUtil.dismiss();
            recyclerView.onRefreshComplete();
            return 0;
        }
    }) {

        @Override
        protected void fetchData(int start, int offset, HttpClient.HttpCallback httpCallback) {
            // Because payStatus is read here, load-more requests after a tab switch also use the
            // newly selected filter.
            NetApi.getOrderList(payStatus, start, offset, httpCallback);
        }
    };
}
