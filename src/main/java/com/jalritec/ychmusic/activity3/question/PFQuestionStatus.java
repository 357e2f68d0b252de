package com.jalritec.ychmusic.activity3.question;

/**
 * 功能描述：  问答状态
 * The status a question carries from the server, shown in the question lists by toString.
 */
public enum PFQuestionStatus {
    PAID,//已付款，等待回答
    ACCEPTED,//已回答
    FINISHED,//已完成
    REJECTED,//已拒绝
    CANCELED;//已取消

    @Override
    public String toString() {
        String result = "";
        switch (this) {
            case PAID:
                result = "待回答";
                break;
            case ACCEPTED:
                result = "已回答";
                break;
            case FINISHED:
                result = "已完成";
                break;
            case REJECTED:
                result = "已拒绝";
                break;
            case CANCELED:
                result = "已取消";
                break;
        }
        return result;
    }
}
