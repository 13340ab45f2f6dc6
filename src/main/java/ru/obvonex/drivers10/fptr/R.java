package ru.obvonex.drivers10.fptr;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorAccent = 0x7f050045;
        public static int colorPrimary = 0x7f050046;
        public static int colorPrimaryDark = 0x7f050047;
    }

    public static final class dimen {
        private dimen() {}

        public static int fields_margin = 0x7f0600b2;
    }

    public static final class drawable {
        private drawable() {}

        public static int fptr_arrow = 0x7f0700ae;
        public static int ic_arrow_back_white = 0x7f0700c9;
    }

    public static final class id {
        private id() {}

        public static int checkBox = 0x7f0800cf;
        public static int clear_btn = 0x7f0800d4;
        public static int edit = 0x7f080122;
        public static int header = 0x7f0801bb;
        public static int imgArrow = 0x7f0801d2;
        public static int list = 0x7f0801f5;
        public static int listDevices = 0x7f0801f6;
        public static int list_devices = 0x7f0801fa;
        public static int list_header_title = 0x7f0801fb;
        public static int list_item_title = 0x7f0801fd;
        public static int param_list = 0x7f0802a1;
        public static int spinner = 0x7f080329;
        public static int text = 0x7f080355;
        public static int textDeviceAddr = 0x7f080357;
        public static int textHint = 0x7f080359;
        public static int toolbar_bluetooth = 0x7f080379;
        public static int toolbar_settings = 0x7f08037a;
        public static int toolbar_tcp_settings = 0x7f08037b;
        public static int toolbar_tty_settings = 0x7f08037c;
    }

    public static final class layout {
        private layout() {}

        public static int fptr_bluetooth_settings_activity = 0x7f0b004e;
        public static int fptr_device_list = 0x7f0b004f;
        public static int fptr_device_name = 0x7f0b0050;
        public static int fptr_list_header = 0x7f0b0051;
        public static int fptr_list_item = 0x7f0b0052;
        public static int fptr_option_item_checkbox = 0x7f0b0053;
        public static int fptr_option_item_choose_folder = 0x7f0b0054;
        public static int fptr_option_item_device = 0x7f0b0055;
        public static int fptr_option_item_header = 0x7f0b0056;
        public static int fptr_option_item_line_edit = 0x7f0b0057;
        public static int fptr_option_item_numeric_edit = 0x7f0b0058;
        public static int fptr_option_item_spinner = 0x7f0b0059;
        public static int fptr_option_item_text = 0x7f0b005a;
        public static int fptr_settings_activity = 0x7f0b005b;
        public static int fptr_tcp_settings_activity = 0x7f0b005c;
        public static int fptr_tty_settings_activity = 0x7f0b005d;
    }

    public static final class string {
        private string() {}

        public static int btn_cancel = 0x7f110087;
        public static int btn_choose = 0x7f110088;
        public static int btn_clear = 0x7f110089;
        public static int hint_bt_disable = 0x7f1102f1;
        public static int hint_bt_enable = 0x7f1102f2;
        public static int setting_bt_disable = 0x7f11058d;
        public static int setting_bt_enable = 0x7f11058e;
        public static int title_activity_settings = 0x7f1105a0;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f12000c;
        public static int AppTheme_NoActionBar = 0x7f12000d;
    }
}
