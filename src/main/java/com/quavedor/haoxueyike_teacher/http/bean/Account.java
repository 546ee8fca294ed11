package com.quavedor.haoxueyike_teacher.http.bean;

/**
 * 资金账户.
 */
public class Account {
    public String create_time; // 时间
    public String title; // 交易标题
    public int object_type; // 交易类型
    public String money; // 交易金额
}
