/*
 * Plain field bean for a subject or knowledge point, nesting its children in _child.
 */
package com.quavedor.haoxueyike_teacher.http.bean;

/**
 * 学科（分类下含子学科），也用于知识点.
 */
public class Subject {
    public String id;
    public String name;
    public int status; // 1 已订阅
    public Subject[] _child;
}
