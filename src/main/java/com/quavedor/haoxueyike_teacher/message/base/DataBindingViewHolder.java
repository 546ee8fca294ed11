/*
 * Base row holder for the generic list; the adapter calls bindData with the item, its position and
 * its view type.
 */
package com.quavedor.haoxueyike_teacher.message.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 在RecyclerView中，由ViewHolder绑定数据模型。
 */
public abstract class DataBindingViewHolder<M extends TypedViewModel> extends RecyclerView.ViewHolder {
    public DataBindingViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bindData(M model, int position, int itemViewType);
}
