/*
 * Items report a view type, which the adapter passes on to holder creation.
 */
package com.quavedor.haoxueyike_teacher.message.base;

/**
 * Model 的记录单位这里设计成View的记录单位，而不是一条Model一条
 */
public interface TypedViewModel {
    int viewType();
}
