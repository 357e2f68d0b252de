package com.lorlavel.sunshine;

public final class R {

    public static final class array {
        public static final int action = 2131689472;
    }

    public static final class drawable {
        public static final int icon = 2130838908;
    }

    public static final class id {
        public static final int LinearLayout01 = 2131756588;
        public static final int LinearLayout02 = 2131756597;
        public static final int MyLinearLayout0 = 2131756590;
        public static final int MyLinearLayout1 = 2131756591;
        public static final int SurfaceView01 = 2131756598;
        public static final int btnExit = 2131756596;
        public static final int btnStart = 2131756589;
        public static final int otherfunctionll = 2131756593;
        public static final int spinnerFre = 2131756595;
        public static final int tvSpinner = 2131756594;
        public static final int zctlY = 2131756592;
    }

    public static final class layout {
        public static final int main = 2130969104;
    }

    public static final class string {
        public static final int app_name = 2131296332;
        public static final int btn_exit = 2131296372;
        public static final int btn_start = 2131296379;
        public static final int hello = 2131296459;
    }
}
