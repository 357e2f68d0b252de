/*
 * Holds the payment choices plus related text and links, such as reject reasons, refund tips and
 * pay tips, behind getters and setters, and stores them through Java serialization.
 */
package com.jalritec.model;

import java.io.Serializable;
import java.util.List;

public class PrepayOptions implements Serializable {

    /**
     * Kept fixed for Java serialization, which also requires every PrepayInfo in payOptions to be
     * Serializable.
     */
    private static final long serialVersionUID = -3658166725170482661L;

    private List<PrepayInfo> payOptions;
    private List<String> rejectReasons;
    private String serviceLink; // 客服链接
    private String expressTrackingLink; // 物流追踪链接
    private String refundTips;
    private String payTips;

    public String getPayTips() {
        return payTips;
    }

    public void setPayTips(String payTips) {
        this.payTips = payTips;
    }

    public String getRefundTips() {
        return refundTips;
    }

    public void setRefundTips(String refundTips) {
        this.refundTips = refundTips;
    }

    public String getExpressTrackingLink() {
        return expressTrackingLink;
    }

    public void setExpressTrackingLink(String expressTrackingLink) {
        this.expressTrackingLink = expressTrackingLink;
    }

    public String getServiceLink() {
        return serviceLink;
    }

    public void setServiceLink(String serviceLink) {
        this.serviceLink = serviceLink;
    }

    /**
     * Returns the stored list itself, not a copy, and null when nothing was set.
     */
    public List<String> getRejectReasons() {
        return rejectReasons;
    }

    public void setRejectReasons(List<String> rejectReasons) {
        this.rejectReasons = rejectReasons;
    }

    /**
     * Like getRejectReasons, this hands out the live list, so a caller that modifies it changes
     * this object.
     */
    public List<PrepayInfo> getPayOptions() {
        return payOptions;
    }

    public void setPayOptions(List<PrepayInfo> payOptions) {
        this.payOptions = payOptions;
    }
}
