package com.jalritec.model;

/**
 * Plain holder with no behavior; callers set and read fields directly.
 */
@Deprecated
public class PageBean {
    public String url;//页面链接
    public int page;//当前页
    public boolean next;//是否还有下一页
}
