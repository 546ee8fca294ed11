/*
 * Contract the generic list screen calls into: create row holders by view type, request a page
 * from an offset, and convert a server response into model items.
 */
package com.quavedor.haoxueyike_teacher.message.base;

import android.view.ViewGroup;

import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;

/**
 * 具体业务代理
 */
public interface BusinessLogicDelegate<VH extends DataBindingViewHolder<M>, M extends TypedViewModel> {
    VH createViewHolder(ViewGroup parent, int viewType);

    void doFetch(int from, int offset, HttpClient.HttpCallback httpCallback);

    M[] transformData(int from, CommonProtocol response);
}
