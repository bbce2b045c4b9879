package pl.garlator.net2usb;

public final class R {
    public static final class xml {
        public static final int device_filter=0x7f0a0000;
        public static final int settings=0x7f0a0001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        /**  Application theme. 
         */
        public static final int AppTheme=0x7f090001;
    }
    public static final class string {
        public static final int USB_CLASS_APP_SPEC=0x7f080000;
        public static final int USB_CLASS_AUDIO=0x7f080001;
        public static final int USB_CLASS_CDC_DATA=0x7f080002;
        public static final int USB_CLASS_COMM=0x7f080003;
        public static final int USB_CLASS_CONTENT_SEC=0x7f080004;
        public static final int USB_CLASS_CSCID=0x7f080005;
        public static final int USB_CLASS_DIAGNOSTICS_DEVICE=0x7f080006;
        public static final int USB_CLASS_HID=0x7f080007;
        public static final int USB_CLASS_HUB=0x7f080008;
        public static final int USB_CLASS_MASS_STORAGE=0x7f080009;
        public static final int USB_CLASS_MISC=0x7f08000a;
        public static final int USB_CLASS_PERSONAL_HEALTHCARE_DEVICE=0x7f08000b;
        public static final int USB_CLASS_PER_INTERFACE=0x7f08000c;
        public static final int USB_CLASS_PHYSICA=0x7f08000d;
        public static final int USB_CLASS_PRINTER=0x7f08000e;
        public static final int USB_CLASS_STILL_IMAGE=0x7f08000f;
        public static final int USB_CLASS_VENDOR_SPEC=0x7f080010;
        public static final int USB_CLASS_VIDEO=0x7f080011;
        public static final int USB_CLASS_WIRELESS_CONTROLLER=0x7f080012;
        public static final int USB_CLASS_unknown=0x7f080013;
        public static final int about=0x7f080014;
        public static final int about_act_lbl=0x7f080015;
        public static final int about_filename=0x7f080016;
        public static final int aboutfullversion_act_lbl=0x7f080017;
        public static final int action_settings=0x7f080018;
        public static final int advanced=0x7f080019;
        public static final int advanced_settings=0x7f08001a;
        public static final int app_name=0x7f08001b;
        public static final int buy_premium=0x7f08001c;
        public static final int buy_premium_subscription=0x7f08001d;
        public static final int buy_thank_you=0x7f08001e;
        public static final int buy_thank_you_subscription=0x7f08001f;
        public static final int buy_with_GP=0x7f080020;
        public static final int change_device=0x7f080021;
        public static final int current_version_full=0x7f080022;
        public static final int current_version_lite=0x7f080023;
        public static final int debug_mode=0x7f080024;
        public static final int device=0x7f080025;
        public static final int device_selected_message=0x7f080026;
        public static final int dont_send_debug_info=0x7f080027;
        public static final int enter_port_number=0x7f080028;
        public static final int eula=0x7f080029;
        public static final int eula_act_lbl=0x7f08002a;
        public static final int eula_filename=0x7f08002b;
        public static final int full_version=0x7f08002c;
        public static final int ifc=0x7f08002d;
        public static final int limit_reached_message=0x7f08002e;
        public static final int limit_reached_title=0x7f08002f;
        public static final int listening_message=0x7f080030;
        public static final int logging=0x7f080031;
        public static final int mail_act_lbl=0x7f080032;
        public static final int messages=0x7f080033;
        public static final int no_devices_instruction=0x7f080034;
        public static final int ok=0x7f080035;
        public static final int port_no=0x7f080036;
        public static final int premium_intro=0x7f080037;
        public static final int premiummain_act_lbl=0x7f080038;
        public static final int product=0x7f080039;
        public static final int refresh=0x7f08003a;
        public static final int refreshing_message=0x7f08003b;
        public static final int select_buffer_size=0x7f08003c;
        public static final int select_device=0x7f08003d;
        public static final int select_device_instruction=0x7f08003e;
        public static final int selected_device_not_attached_instruction=0x7f08003f;
        public static final int servicing_settings=0x7f080040;
        public static final int settings=0x7f080041;
        public static final int settings_act_lbl=0x7f080042;
        public static final int start=0x7f080043;
        public static final int stop=0x7f080044;
        public static final int stoping_message=0x7f080045;
        public static final int stopped_message=0x7f080046;
        public static final int test=0x7f080047;
        public static final int title_activity_main=0x7f080048;
        public static final int type=0x7f080049;
        public static final int usb_detached=0x7f08004a;
        public static final int vendor=0x7f08004b;
        public static final int version=0x7f08004c;
        public static final int version_banner=0x7f08004d;
        public static final int working_message=0x7f08004e;
        public static final int working_toast=0x7f08004f;
        public static final int works_message=0x7f080050;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class layout {
        public static final int about=0x7f060000;
        public static final int aboutfw=0x7f060001;
        public static final int activity_main=0x7f060002;
        public static final int content_layout=0x7f060003;
        public static final int eula=0x7f060004;
        public static final int premium=0x7f060005;
        public static final int settings=0x7f060006;
    }
    public static final class id {
        public static final int Lay1=0x7f050000;
        public static final int about=0x7f050001;
        public static final int about_c=0x7f050002;
        public static final int button1=0x7f050003;
        public static final int buy_full_version_view=0x7f050004;
        public static final int buy_premium=0x7f050005;
        public static final int buy_premium_subscription=0x7f050006;
        public static final int change_device_b=0x7f050007;
        public static final int device_instructions_tv=0x7f050008;
        public static final int devices_list_ll=0x7f050009;
        public static final int imageView2=0x7f05000a;
        public static final int inappb=0x7f05000b;
        public static final int infinite_gas_button=0x7f05000c;
        public static final int info_tv=0x7f05000d;
        public static final int intro=0x7f05000e;
        public static final int menu_settings=0x7f05000f;
        public static final int messages=0x7f050010;
        public static final int progressBar_scaning=0x7f050011;
        public static final int progressbar_Horizontal=0x7f050012;
        public static final int refreshdevices=0x7f050013;
        public static final int screen_main=0x7f050014;
        public static final int screen_wait=0x7f050015;
        public static final int scrollView1=0x7f050016;
        public static final int start_service_b=0x7f050017;
        public static final int status=0x7f050018;
        public static final int stop_service_b=0x7f050019;
        public static final int test_net=0x7f05001a;
        public static final int textUserSettings=0x7f05001b;
        public static final int textView3=0x7f05001c;
        public static final int tv1=0x7f05001d;
        public static final int upgrade_button=0x7f05001e;
        public static final int version_info=0x7f05001f;
        public static final int webView1=0x7f050020;
    }
    public static final class drawable {
        public static final int av_make_available_offline=0x7f040000;
        public static final int bottomb=0x7f040001;
        public static final int device_access_bightness_low=0x7f040002;
        public static final int device_access_bluetooth=0x7f040003;
        public static final int ic_action_import_export=0x7f040004;
        public static final int ic_action_search=0x7f040005;
        public static final int ic_action_usb=0x7f040006;
        public static final int ic_launcher=0x7f040007;
        public static final int ifc=0x7f040008;
        public static final int inner=0x7f040009;
        public static final int leftb=0x7f04000a;
        public static final int leftblogo=0x7f04000b;
        public static final int logo=0x7f04000c;
        public static final int navigation_accept=0x7f04000d;
        public static final int navigation_refresh=0x7f04000e;
        public static final int outer=0x7f04000f;
        public static final int wait=0x7f040010;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f030000;
        public static final int activity_vertical_margin=0x7f030001;
    }
    public static final class color {
        public static final int light_grey=0x7f020000;
    }
    public static final class array {
        public static final int buffersize=0x7f010000;
        public static final int dummy=0x7f010001;
    }
}
