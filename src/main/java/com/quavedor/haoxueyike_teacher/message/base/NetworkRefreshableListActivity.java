/*
 * Generic activity that shows network pages in a pull-to-refresh RecyclerView. A Fetcher, created
 * before onCreate, runs each load: fetchData calls the delegate's doFetch, and onSuccess converts
 * the response through transformData and fills the adapter. The adapter's contents are replaced
 * for offset 0 and appended to otherwise. onCreate builds the views, applies optional Settings
 * from the Intent, and obtains the delegate only at its end, so loading relies on onCreate having
 * finished. onStart and the pull gestures trigger loads.
 */
package com.quavedor.haoxueyike_teacher.message.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.Fetcher;
import com.quavedor.haoxueyike_teacher.widget.view.CustomPullToRefreshRecyclerView;
import com.quavedor.haoxueyike_teacher.widget.view.TitleBar;
import com.quavedor.pulltorefreshlibrary.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Generic pull-to-refresh list. A subclass supplies the delegate through createDelegate; this class
 * handles layout, paging and empty state.
 */
public abstract class NetworkRefreshableListActivity<BD extends BusinessLogicDelegate<VH, M>, VH extends DataBindingViewHolder<M>, M extends TypedViewModel> extends Activity {
    /**
     * Protected so that subclasses can read the Parcelable that show stores under this key.
     */
    protected static final String PARAM_KEY_DATA = "data";
    private static final String PARAM_KEY_SETTINGS = "settings";


    private Fetcher fetcher;
    private TitleBar titleBar;
    private TextView emptyView;
    private CustomPullToRefreshRecyclerView refreshRecyclerView;
    private RecyclerView recyclerView;
    private Settings settings;
    BD businessLogicDelegate;
    DataListAdapter adapter;


    {
        // Created in an instance initializer, before any view or delegate exists. Its callbacks
        // use those fields, so loads must start only after onCreate, as onStart and the refresh
        // gestures do.
        fetcher = new Fetcher(new Fetcher.OnFetchCallback() {
            @Override
            public int onSuccess(int from, CommonProtocol response) {
                int count = 0;
                // Stopped first so that the refresh indicator ends even when no data comes back.
                refreshRecyclerView.onRefreshComplete();
                M[] data = businessLogicDelegate.transformData(from, response);
                // A null result leaves the list and the empty view as they were and returns 0.
                if(data!=null){
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    // Only an empty first page shows the empty view. An empty later page takes the
                    // else branch, appends nothing and returns 0, so existing rows stay visible.
                    // Example: with 20 rows shown, a pull-up that returns 0 items still leaves 20
                    // rows.
                    if(data.length==0 && from==0){
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }else {
                        // Offset 0 replaces the list and any other offset appends. The returned
                        // count is the number of items just received, not the list size.
                        adapter.bindData(data, from == 0);
                        count = data.length;
                    }
                }
                return count;
            }

            @Override
            public int onFailure(int from, CommonProtocol response) {
                // On failure the indicator stops, but the rows and their visibility stay as they
                // were.
                refreshRecyclerView.onRefreshComplete();
                return 0;
            }
        }) {
            @Override
            protected void fetchData(int from, int offset, HttpClient.HttpCallback httpCallback) {
                businessLogicDelegate.doFetch(from, offset, httpCallback);
            }
        };
    }


    /**
     * Puts settings and data under the keys that onCreate and subclasses read. A context that is
     * not an activity needs NEW_TASK to start one.
     */
    public static void show(Context context, Class aClass, Settings settings, Parcelable dataExtra) {
        Intent intent = new Intent();
        intent.setClass(context, aClass);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.putExtra(PARAM_KEY_SETTINGS, settings);
        intent.putExtra(PARAM_KEY_DATA, dataExtra);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout_with_header);

        emptyView = (TextView) findViewById(R.id.empty_view);
        titleBar = (TitleBar) findViewById(R.id.title_bar);
        refreshRecyclerView = (CustomPullToRefreshRecyclerView) findViewById(R.id.content_list);

        recyclerView = refreshRecyclerView.getRefreshableView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DataListAdapter();

        recyclerView.setAdapter(adapter);
        refreshRecyclerView.setRefreshCallback(new CustomPullToRefreshRecyclerView.RefreshCallback() {
            @Override
            public void onPullDownToRefresh() {
                fetcher.fetch();
            }

            @Override
            public void onPullUpToLoadMore() {
                fetcher.fetchMore();
            }
        });

        Intent intent = getIntent();
        // Settings may be null; the title bar, empty text and refresh mode then keep their layout
        // defaults.
        settings = intent.getParcelableExtra(PARAM_KEY_SETTINGS);
        if (settings != null) {
            // When settings exist, the title bar is shown only if setTitle was called, since
            // setTitle is what sets showTitle.
            titleBar.setVisibility(settings.showTitle ? View.VISIBLE : View.GONE);
            if (!TextUtils.isEmpty(settings.title)) {
                titleBar.setTitle(settings.title);
            }
            if (!TextUtils.isEmpty(settings.emptyText)) {
                emptyView.setText(settings.emptyText);
            }

            refreshRecyclerView.setMode(settings.mode);
        }

        // Assigned last, so the delegate receives the settings, which may be null here.
        businessLogicDelegate = createDelegate(intent, settings);
    }

    /**
     * 由子类根据intent和settings提供具体业务代理
     */
    protected abstract BD createDelegate(Intent intent, Settings settings);

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, so returning to this screen reloads the
        // list through the same fetch that pull-down uses.
        fetcher.fetch();
    }

    /**
     * Holds items in fetch order; holder creation is delegated, and view types come from each
     * model.
     */
    protected class DataListAdapter extends RecyclerView.Adapter<VH> {
        List<M> dataList = new ArrayList<>();

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return businessLogicDelegate.createViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            holder.bindData(dataList.get(position), position, getItemViewType(position));
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return dataList.get(position).viewType();
        }


        /**
         * Example: with 10 items, appending 5 gives 15, while an overwrite with 5 leaves 5.
         * notifyDataSetChanged redraws every row.
         */
        void bindData(M[] data, boolean overwrite) {
            if (overwrite) {
                dataList.clear();
            }

            dataList.addAll(Arrays.asList(data));
            notifyDataSetChanged();
        }
    }


    /**
     * Parcelable options passed through the Intent. The constructor is private, so build is the
     * way in: it starts with mode BOTH, and each setter returns the same object for chaining.
     */
    public static class Settings implements Parcelable {
        public Settings setTitle(String title) {
            this.showTitle = true;
            this.title = title;
            return this;
        }

        public Settings setEmptyText(String emptyText) {
            this.emptyText = emptyText;
            return this;
        }

        public Settings setRefreshMode(PullToRefreshBase.Mode mode) {
            this.mode = mode;
            return this;
        }

        boolean showTitle;
        String title;
        String emptyText;
        PullToRefreshBase.Mode mode;

        private Settings() {
        }

        protected Settings(Parcel in) {
            // Fields are read in the order writeToParcel writes them: flag byte, title, empty
            // text, mode ordinal. Changing one side alone misreads the parcel.
            showTitle = in.readByte() != 0;
            title = in.readString();
            emptyText = in.readString();
            // Mode travels as its ordinal and is looked up again by position in values().
            mode = PullToRefreshBase.Mode.values()[in.readInt()];
        }

        public static Settings build() {
            Settings settings = new Settings();
            return settings.setRefreshMode(PullToRefreshBase.Mode.BOTH);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (showTitle ? 1 : 0));
            dest.writeString(title);
            dest.writeString(emptyText);
            dest.writeInt(mode.ordinal());
        }

        public static final Parcelable.Creator<Settings> CREATOR = new Parcelable.Creator<Settings>() {
            @Override
            public Settings createFromParcel(Parcel in) {
                return new Settings(in);
            }

            @Override
            public Settings[] newArray(int size) {
                return new Settings[size];
            }
        };
    }
}
