/*
 * Node of a region tree: _child holds the next level down, and pid names the parent's id.
 */
package com.quavedor.haoxueyike_teacher.http.bean;

/**
 *
 * 地址联动，用于保存(省/市/县)相关的信息.
 */
public class Location {

    /**
     * 地区Id
     */
    public String id;
    /**
     * 地区名称
     */
    public String name;
    /**
     * 简写代码
     */
    public String code;

    /**
     * 上一级Id
     */
    public String pid;

    /**
     * 地区列表
     */
    public Location _child[];

    public String getName() {
        return this.name;
    }
}
