package com.drarano.Mydlink_View_NVR;

/**
 * Wrapper class for all resource IDs
 */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int black=0x7f050001;
        public static final int grey=0x7f050002;
        public static final int white=0x7f050000;
    }
    public static final class drawable {
        public static final int actionbar_background=0x7f020000;
        public static final int av_minus=0x7f020001;
        public static final int av_pause=0x7f020002;
        public static final int av_play=0x7f020003;
        public static final int av_plus=0x7f020004;
        public static final int av_tracknext=0x7f020005;
        public static final int av_trackprev=0x7f020006;
        public static final int backbutton=0x7f020007;
        public static final int background_shadow=0x7f020008;
        public static final int background_video=0x7f020009;
        public static final int bg1=0x7f02000a;
        public static final int bg2=0x7f02000b;
        public static final int bgtoggle=0x7f02000c;
        public static final int btn_large_off=0x7f02000d;
        public static final int btn_large_on=0x7f02000e;
        public static final int btn_large_signin_down=0x7f02000f;
        public static final int btn_large_signin_normal=0x7f020010;
        public static final int btn_off=0x7f020011;
        public static final int btn_on=0x7f020012;
        public static final int btn_signin_down=0x7f020013;
        public static final int btn_signin_normal=0x7f020014;
        public static final int button_snapshot=0x7f020015;
        public static final int cell_background=0x7f020016;
        public static final int custom_black_button=0x7f020017;
        public static final int custom_seek_bar=0x7f020018;
        public static final int custom_thumb_state_default=0x7f020019;
        public static final int custom_thumb_state_pressed=0x7f02001a;
        public static final int custom_thumb_state_selected=0x7f02001b;
        public static final int dnr_202l=0x7f02001c;
        public static final int dnr_312l=0x7f02001d;
        public static final int dnr_322l=0x7f02001e;
        public static final int gear=0x7f02001f;
        public static final int green_led=0x7f020020;
        public static final int header_background=0x7f020021;
        public static final int help=0x7f020022;
        public static final int ic_launcher=0x7f020023;
        public static final int item_background=0x7f020024;
        public static final int item_background_focused=0x7f020025;
        public static final int layout_video_frame=0x7f020026;
        public static final int list_bullets=0x7f020027;
        public static final int list_item_background=0x7f020028;
        public static final int login=0x7f020029;
        public static final int login_large_signin=0x7f02002a;
        public static final int login_mail=0x7f02002b;
        public static final int login_pwd=0x7f02002c;
        public static final int login_signin=0x7f02002d;
        public static final int logout=0x7f02002e;
        public static final int mail=0x7f02002f;
        public static final int photo=0x7f020030;
        public static final int progressbar=0x7f020031;
        public static final int ptz=0x7f020032;
        public static final int record_off=0x7f020033;
        public static final int record_on=0x7f020034;
        public static final int red_led=0x7f020035;
        public static final int round=0x7f020036;
        public static final int round_button_focus=0x7f020037;
        public static final int round_button_normal=0x7f020038;
        public static final int seek_bar_thumb=0x7f020039;
        public static final int sound_off=0x7f02003a;
        public static final int sound_on=0x7f02003b;
        public static final int switch_size=0x7f02003c;
        public static final int texture=0x7f02003d;
        public static final int textured_background=0x7f02003e;
        public static final int tips=0x7f02003f;
        public static final int tips_right=0x7f020040;
        public static final int view_background=0x7f020041;
        public static final int welcome=0x7f020042;
        public static final int welcome_land=0x7f020043;
        public static final int welcome_large=0x7f020044;
        public static final int welcome_large_land=0x7f020045;
        public static final int wheel_bg=0x7f020046;
        public static final int wheel_val=0x7f020047;
        public static final int yellow_led=0x7f020048;
    }
    public static final class id {
        public static final int btnPlay=0x7f090008;
        public static final int btn_actionbar_call_list=0x7f090013;
        public static final int btn_actionbar_help=0x7f090018;
        public static final int btn_actionbar_mail=0x7f090016;
        public static final int btn_actionbar_photo=0x7f090017;
        public static final int btn_actionbar_switching=0x7f090015;
        public static final int btn_logout=0x7f09000b;
        public static final int button_login=0x7f09003a;
        public static final int calendarView1=0x7f090041;
        public static final int channel_down=0x7f090022;
        public static final int channel_left=0x7f09001e;
        public static final int channel_leftdown=0x7f090021;
        public static final int channel_leftup=0x7f09001b;
        public static final int channel_middle=0x7f09001f;
        public static final int channel_right=0x7f090020;
        public static final int channel_rightdown=0x7f090023;
        public static final int channel_rightup=0x7f09001d;
        public static final int channel_up=0x7f09001c;
        public static final int channel_view_frag=0x7f090040;
        public static final int channel_zoom_down=0x7f090026;
        public static final int channel_zoom_up=0x7f090025;
        public static final int date=0x7f090009;
        public static final int dv_snap=0x7f090019;
        public static final int etMail=0x7f090036;
        public static final int etPassword=0x7f090037;
        public static final int etSave=0x7f090038;
        public static final int gridview=0x7f090004;
        public static final int header=0x7f090000;
        public static final int imgTips=0x7f09003b;
        public static final int img_device=0x7f09000e;
        public static final int img_is_online=0x7f090011;
        public static final int layout_device_detail=0x7f09000d;
        public static final int layout_tips=0x7f09003c;
        public static final int listActionbar=0x7f09000a;
        public static final int list_view_frag=0x7f09003f;
        public static final int media_collection=0x7f09002f;
        public static final int media_control=0x7f09002d;
        public static final int media_control_bar=0x7f09002c;
        public static final int media_fast_forward=0x7f090035;
        public static final int media_next=0x7f090033;
        public static final int media_play=0x7f090032;
        public static final int media_previous=0x7f090031;
        public static final int media_rewind=0x7f090030;
        public static final int media_seekbar=0x7f09002e;
        public static final int menu_help=0x7f090049;
        public static final int menu_mail=0x7f090048;
        public static final int menu_photo=0x7f090047;
        public static final int menu_settings=0x7f090045;
        public static final int menu_switch_size=0x7f090046;
        public static final int neoishere2=0x7f09000c;
        public static final int next=0x7f090003;
        public static final int numberPicker1=0x7f090043;
        public static final int playback_collection=0x7f090028;
        public static final int playback_control_bar=0x7f090027;
        public static final int playback_ptz=0x7f090029;
        public static final int playback_recording=0x7f09002b;
        public static final int playback_sound=0x7f09002a;
        public static final int previous=0x7f090001;
        public static final int pt_panel=0x7f09001a;
        public static final int text=0x7f090044;
        public static final int timePicker1=0x7f090042;
        public static final int title=0x7f090002;
        public static final int toggleButton=0x7f090039;
        public static final int tvSpeed=0x7f090034;
        public static final int tvVersion=0x7f09003d;
        public static final int tv_actionbar_text=0x7f090014;
        public static final int tv_dlink_no=0x7f090010;
        public static final int tv_model_name=0x7f09000f;
        public static final int tv_stay_signed_in=0x7f09003e;
        public static final int viewActionbar=0x7f090012;
        public static final int wheelViewHour=0x7f090005;
        public static final int wheelViewInterval=0x7f090007;
        public static final int wheelViewMinute=0x7f090006;
        public static final int z_panel=0x7f090024;
    }
    public static final class layout {
        public static final int calendar=0x7f030000;
        public static final int calendar_item=0x7f030001;
        public static final int device_list=0x7f030002;
        public static final int device_list_detail=0x7f030003;
        public static final int device_view=0x7f030004;
        public static final int login=0x7f030005;
        public static final int main=0x7f030006;
        public static final int single_device_view=0x7f030007;
        public static final int time_picker_view=0x7f030008;
        public static final int wheel_text_item=0x7f030009;
    }
    public static final class menu {
        public static final int login=0x7f080000;
        public static final int menu_device_list=0x7f080001;
        public static final int menu_device_view=0x7f080002;
    }
    public static final class raw {
        public static final int helpme=0x7f040000;
    }
    public static final class string {
        public static final int BadIdOrPassword=0x7f06001c;
        public static final int CancelButtonTitleCancel=0x7f06001a;
        public static final int CancelButtonTitleNo=0x7f060019;
        public static final int CancelButtonTitleOK=0x7f060017;
        public static final int CancelButtonTitleYes=0x7f060018;
        public static final int CannotConnectToInternet=0x7f06001b;
        public static final int ErrorMessageTitle=0x7f060016;
        public static final int Login=0x7f06001f;
        public static final int LogoutAndExit=0x7f060020;
        public static final int LogoutAndExitInfo=0x7f060021;
        public static final int PasswordEmpty=0x7f060023;
        public static final int PleaseSelectYourDevice=0x7f060009;
        public static final int RememberMe=0x7f06001e;
        public static final int Stay_signed_in=0x7f060014;
        public static final int UnknownError=0x7f06001d;
        public static final int UsernameEmpty=0x7f060022;
        public static final int agree=0x7f06000b;
        public static final int app_name=0x7f060000;
        public static final int can_not_connect_to_internet=0x7f060015;
        public static final int cancel=0x7f06000f;
        public static final int confirm=0x7f06000e;
        public static final int disagree=0x7f06000c;
        public static final int error=0x7f06000a;
        public static final int help=0x7f060012;
        public static final int login_page_tips=0x7f060024;
        public static final int mail=0x7f060002;
        public static final int menu_settings=0x7f060001;
        public static final int notice=0x7f060007;
        public static final int password=0x7f060003;
        public static final int photo=0x7f060011;
        public static final int play=0x7f060008;
        public static final int save=0x7f060004;
        public static final int sign_in=0x7f060005;
        public static final int sign_in_to_mydlink=0x7f060013;
        public static final int sizing=0x7f060010;
        public static final int understand=0x7f06000d;
        public static final int warning=0x7f060006;
    }
    public static final class style {
        public static final int ActionBar=0x7f070002;
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int CustomSeekBar=0x7f070006;
        public static final int DefaultTheme=0x7f070003;
        public static final int DeviceViewTheme=0x7f070005;
        public static final int StartupTheme=0x7f070004;
    }
}
