/*
 * Maps status strings to constants that each carry a fixed display label; unknown text becomes
 * NULL, whose label is empty. isRemarkable marks the one status that allows a remark.
 */
package com.jalritec.common;

public enum PFEncashStatus {
    APPLY("APPLY"),
    ACCEPTED("ACCEPTED"),
    REJECTED("REJECTED"),
    NULL("NULL");

    private String name;

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        String result = "";
        switch (this) {
            case APPLY:
                result = "申请中";
                break;
            case ACCEPTED:
                result = "已打款";
                break;
            case REJECTED:
                result = "具体拒绝原因";
                break;
        }
        return result;
    }

    private PFEncashStatus(String name) {
        this.name = name;
    }

    /**
     * Only REJECTED returns true.
     */
    public boolean isRemarkable() {
        boolean result = false;
        if (name.equals("REJECTED")) {
            result = true;
        }
        return result;
    }

    /**
     * Case-sensitive match; status must be non-null, since equals is called on it.
     */
    public static PFEncashStatus ValueOf(String status) {
        if (status.equals("APPLY")) {
            return APPLY;
        } else if (status.equals("ACCEPTED")) {
            return ACCEPTED;
        } else if (status.equals("REJECTED")) {
            return REJECTED;
        } else {
            return NULL;
        }
    }
}
