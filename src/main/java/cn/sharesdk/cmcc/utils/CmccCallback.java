/*
 * Generic callback with three outcomes: complete with a value, error with a Throwable, or cancel.
 */
package cn.sharesdk.cmcc.utils;

/**
 * 登录流程与页面的回调：完成、出错或取消
 */
public interface CmccCallback<T> {

    void complete(T result);

    void error(Throwable t);

    void cancel();
}
