package com.quavedor.haoxueyike_teacher.http.bean;

import com.quavedor.haoxueyike_teacher.message.base.TypedViewModel;

/**
 *
 * Content包含3个字段
 *    alert 用于显示的文本内容
 *    title 标题文本
 *    extras 自定义扩展字段，为一个json Object。
 * extras 扩展字段包括如下：
 * extras={
 *       "jump_type":1,                   //跳转类型
 *       "jump_to":"http://www.baidu.com", // 跳转的目标
 *       "refresh_flag":0                 //是否为需要强制更新当前页面的数据刷新
 * }
 */
public class MessageItem implements TypedViewModel {
    public static class Extras {
        public int jump_type;// 跳转类型
        public String jump_to; // 跳转目标
        public int refresh_flag; // 是否需要强制刷新页面
    }

    public static class Content {
        public String alert; //消息的详细内容
        public String title;//标题
        public Extras extras;//拓展字段。
    }

    public Content content;
    public String create_time; // 消息生成时间
    public String from_user_id; // 来自用户id
    public String id; // 消息id
    public int status; // 消息读取状态 1已读
    public String to_user_id; // 所属用户id

    public boolean hasBeenRead() {
        return 1 == status;
    }

    @Override
    public int viewType() {
        return 0;
    }
}
