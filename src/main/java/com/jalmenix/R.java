package com.jalmenix;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_auth_avatar = 0x7f07007a;
        public static int bg_auth_chip_accent = 0x7f07007b;
        public static int bg_auth_circle_button = 0x7f07007c;
        public static int bg_auth_error = 0x7f07007d;
        public static int bg_auth_gate_form_card = 0x7f07007e;
        public static int bg_auth_gate_glass_card = 0x7f07007f;
        public static int bg_auth_gate_gradient = 0x7f070080;
        public static int bg_auth_gate_page = 0x7f070081;
        public static int bg_auth_icon_bubble_blue = 0x7f070082;
        public static int bg_auth_icon_bubble_green = 0x7f070083;
        public static int bg_auth_info_card = 0x7f070084;
        public static int bg_auth_soft_panel = 0x7f070085;
        public static int home_banner_logo_mark = 0x7f0700c3;
        public static int ic_auth_check = 0x7f0700cb;
        public static int ic_auth_close = 0x7f0700cc;
        public static int ic_auth_email = 0x7f0700cd;
        public static int ic_auth_lock = 0x7f0700ce;
        public static int ic_auth_login = 0x7f0700cf;
        public static int ic_auth_phone = 0x7f0700d0;
        public static int ic_auth_visibility = 0x7f0700d1;
        public static int ic_auth_visibility_off = 0x7f0700d2;

        private drawable() {}
    }

    public static final class id {
        public static int authFormScroll = 0x7f080056;
        public static int authGateButtonForgotPassword = 0x7f080057;
        public static int authGateButtonSubmit = 0x7f080058;
        public static int authGateCheckRememberDevice = 0x7f080059;
        public static int authGateEditLogin = 0x7f08005a;
        public static int authGateEditPassword = 0x7f08005b;
        public static int authGateLayoutLogin = 0x7f08005c;
        public static int authGateLayoutPassword = 0x7f08005d;
        public static int authGateProgressBootstrap = 0x7f08005e;
        public static int authGateProgressSubmit = 0x7f08005f;
        public static int authGateScroll = 0x7f080060;
        public static int authGateSocialProviders = 0x7f080061;
        public static int authGateTextError = 0x7f080062;
        public static int authGateTextRememberDeviceHint = 0x7f080063;
        public static int authGateTextSubtitle = 0x7f080064;
        public static int authGateTextTitle = 0x7f080065;
        public static int buttonAuthedContinue = 0x7f08007d;
        public static int buttonAuthedLogout = 0x7f08007e;
        public static int buttonAuthedReauth = 0x7f08007f;
        public static int buttonClose = 0x7f080080;
        public static int buttonForgotPassword = 0x7f080081;
        public static int buttonQuickSwitch = 0x7f080083;
        public static int buttonQuickUse = 0x7f080084;
        public static int buttonRecoveryBack = 0x7f080085;
        public static int buttonRecoveryChangeEmail = 0x7f080086;
        public static int buttonRecoveryConfirmCode = 0x7f080087;
        public static int buttonRecoveryResendCode = 0x7f080088;
        public static int buttonRecoverySavePassword = 0x7f080089;
        public static int buttonRecoverySendCode = 0x7f08008a;
        public static int buttonSignUpChangeEmail = 0x7f08008b;
        public static int buttonSignUpSendEmailCode = 0x7f08008c;
        public static int buttonSignUpSendPhoneCode = 0x7f08008d;
        public static int buttonSignUpSubmit = 0x7f08008e;
        public static int buttonSignUpVerifyEmailCode = 0x7f08008f;
        public static int buttonSignUpVerifyPhoneCode = 0x7f080090;
        public static int buttonSubmit = 0x7f080091;
        public static int buttonTabSignIn = 0x7f080092;
        public static int buttonTabSignUp = 0x7f080093;
        public static int checkRememberDevice = 0x7f08009e;
        public static int containerAgreements = 0x7f0800ae;
        public static int containerSignUpEmailCode = 0x7f0800af;
        public static int containerSignUpFields = 0x7f0800b0;
        public static int containerSocialProviders = 0x7f0800b1;
        public static int editDynamicField = 0x7f0800e1;
        public static int editLogin = 0x7f0800e2;
        public static int editPassword = 0x7f0800e3;
        public static int editRecoveryCode = 0x7f0800e4;
        public static int editRecoveryEmail = 0x7f0800e5;
        public static int editRecoveryPassword = 0x7f0800e6;
        public static int editRecoveryPasswordConfirm = 0x7f0800e7;
        public static int editSignUpEmail = 0x7f0800e8;
        public static int editSignUpEmailCode = 0x7f0800e9;
        public static int editSignUpPassword = 0x7f0800ea;
        public static int editSignUpPhone = 0x7f0800eb;
        public static int editSignUpPhoneCode = 0x7f0800ec;
        public static int headerTextContainer = 0x7f0801a8;
        public static int layoutLogin = 0x7f0801c5;
        public static int layoutPassword = 0x7f0801c6;
        public static int layoutRecoveryCode = 0x7f0801c7;
        public static int layoutRecoveryEmail = 0x7f0801c8;
        public static int layoutRecoveryPassword = 0x7f0801c9;
        public static int layoutRecoveryPasswordConfirm = 0x7f0801ca;
        public static int layoutSignUpEmail = 0x7f0801cb;
        public static int layoutSignUpEmailCode = 0x7f0801cc;
        public static int layoutSignUpPassword = 0x7f0801cd;
        public static int layoutSignUpPhone = 0x7f0801ce;
        public static int layoutSignUpPhoneCode = 0x7f0801cf;
        public static int layoutSocialLoading = 0x7f0801d0;
        public static int progressBootstrap = 0x7f080251;
        public static int progressSubmit = 0x7f080252;
        public static int rowSignUpEmailActions = 0x7f080260;
        public static int rowSignUpPhoneActions = 0x7f080261;
        public static int sectionAuthed = 0x7f080277;
        public static int sectionModeTabs = 0x7f080278;
        public static int sectionQuickAccount = 0x7f080279;
        public static int sectionRecovery = 0x7f08027a;
        public static int sectionRecoveryStep1 = 0x7f08027b;
        public static int sectionRecoveryStep2 = 0x7f08027c;
        public static int sectionRecoveryStep3 = 0x7f08027d;
        public static int sectionSignIn = 0x7f08027e;
        public static int sectionSignUp = 0x7f08027f;
        public static int sectionSocial = 0x7f080280;
        public static int textAuthedAvatar = 0x7f0802bd;
        public static int textAuthedName = 0x7f0802be;
        public static int textAuthedSubtitle = 0x7f0802bf;
        public static int textError = 0x7f0802c1;
        public static int textPasswordPolicy = 0x7f0802c2;
        public static int textQuickAvatar = 0x7f0802c3;
        public static int textQuickName = 0x7f0802c4;
        public static int textQuickSubtitle = 0x7f0802c5;
        public static int textRecoveryCodeHint = 0x7f0802c6;
        public static int textRecoveryStep = 0x7f0802c7;
        public static int textRememberDeviceHint = 0x7f0802c8;
        public static int textSignUpEmailHint = 0x7f0802c9;
        public static int textSignUpPhoneHint = 0x7f0802ca;
        public static int textSocialLoading = 0x7f0802cb;
        public static int textSocialTitle = 0x7f0802cc;
        public static int textSubtitle = 0x7f0802d0;
        public static int textTitle = 0x7f0802d1;
        public static int toolbarSocialAuth = 0x7f0802e1;

        private id() {}
    }

    public static final class integer {
        public static int auth_dialog_max_height_percent = 0x7f090003;
        public static int auth_dialog_width_percent = 0x7f090004;

        private integer() {}
    }

    public static final class layout {
        public static int auth_activity_social_auth = 0x7f0b001c;
        public static int auth_dialog = 0x7f0b001d;
        public static int auth_form_content = 0x7f0b001e;
        public static int auth_gate_fragment = 0x7f0b001f;
        public static int auth_item_dynamic_field = 0x7f0b0020;
        public static int auth_page = 0x7f0b0021;

        private layout() {}
    }

    public static final class string {
        public static int auth_authed_continue = 0x7f0f001e;
        public static int auth_authed_logout = 0x7f0f001f;
        public static int auth_authed_reauth = 0x7f0f0020;
        public static int auth_authed_subtitle = 0x7f0f0021;
        public static int auth_authed_title = 0x7f0f0022;
        public static int auth_back = 0x7f0f0023;
        public static int auth_button_login = 0x7f0f0024;
        public static int auth_button_register = 0x7f0f0025;
        public static int auth_change_email = 0x7f0f0026;
        public static int auth_close = 0x7f0f0027;
        public static int auth_code_from_email = 0x7f0f0028;
        public static int auth_code_label = 0x7f0f0029;
        public static int auth_email_code_button = 0x7f0f002a;
        public static int auth_email_code_sent_to = 0x7f0f002b;
        public static int auth_email_invalid = 0x7f0f002c;
        public static int auth_email_verification_sent = 0x7f0f002d;
        public static int auth_email_verification_sent_with_target = 0x7f0f002e;
        public static int auth_email_verified_title = 0x7f0f002f;
        public static int auth_error_load_config = 0x7f0f0030;
        public static int auth_error_login_failed = 0x7f0f0031;
        public static int auth_error_login_required = 0x7f0f0032;
        public static int auth_error_logout_failed = 0x7f0f0033;
        public static int auth_error_password_required = 0x7f0f0034;
        public static int auth_error_recovery_failed = 0x7f0f0035;
        public static int auth_error_register_failed = 0x7f0f0036;
        public static int auth_forgot_password = 0x7f0f0037;
        public static int auth_gate_auto_open_hint = 0x7f0f0038;
        public static int auth_gate_feature_analytics = 0x7f0f0039;
        public static int auth_gate_feature_portfolios = 0x7f0f003a;
        public static int auth_gate_feature_profile = 0x7f0f003b;
        public static int auth_gate_subtitle = 0x7f0f003c;
        public static int auth_gate_title = 0x7f0f003d;
        public static int auth_hint_code_sent = 0x7f0f003e;
        public static int auth_hint_email_verified = 0x7f0f003f;
        public static int auth_hint_phone_verified = 0x7f0f0040;
        public static int auth_hint_recovery_done = 0x7f0f0041;
        public static int auth_hint_repeat_after = 0x7f0f0042;
        public static int auth_login_label_default = 0x7f0f0043;
        public static int auth_logout_toast = 0x7f0f0044;
        public static int auth_new_password = 0x7f0f0045;
        public static int auth_password_hide = 0x7f0f0046;
        public static int auth_password_label = 0x7f0f0047;
        public static int auth_password_show = 0x7f0f0048;
        public static int auth_quick_switch = 0x7f0f0049;
        public static int auth_quick_use_account = 0x7f0f004a;
        public static int auth_recovery_step_1 = 0x7f0f004b;
        public static int auth_recovery_step_2 = 0x7f0f004c;
        public static int auth_recovery_step_3 = 0x7f0f004d;
        public static int auth_recovery_subtitle = 0x7f0f004e;
        public static int auth_redirect_open_failed = 0x7f0f004f;
        public static int auth_remember_device = 0x7f0f0050;
        public static int auth_remember_device_hint = 0x7f0f0051;
        public static int auth_repeat_password = 0x7f0f0052;
        public static int auth_required_agreement_mark = 0x7f0f0053;
        public static int auth_resend_code = 0x7f0f0054;
        public static int auth_save_password = 0x7f0f0055;
        public static int auth_send_again = 0x7f0f0056;
        public static int auth_send_code = 0x7f0f0057;
        public static int auth_send_recovery_code = 0x7f0f0058;
        public static int auth_signup_email = 0x7f0f0059;
        public static int auth_signup_password_policy = 0x7f0f005a;
        public static int auth_signup_phone = 0x7f0f005b;
        public static int auth_social_button = 0x7f0f005c;
        public static int auth_social_default_provider = 0x7f0f005d;
        public static int auth_social_error_start = 0x7f0f005e;
        public static int auth_social_finishing = 0x7f0f005f;
        public static int auth_social_landscape_hint = 0x7f0f0060;
        public static int auth_social_loading = 0x7f0f0061;
        public static int auth_social_title = 0x7f0f0062;
        public static int auth_social_toolbar_title = 0x7f0f0063;
        public static int auth_subtitle_default = 0x7f0f0064;
        public static int auth_subtitle_signup_default = 0x7f0f0065;
        public static int auth_success_redirect = 0x7f0f0066;
        public static int auth_success_toast = 0x7f0f0067;
        public static int auth_tab_signin = 0x7f0f0068;
        public static int auth_tab_signup = 0x7f0f0069;
        public static int auth_title_default = 0x7f0f006a;
        public static int auth_title_signup_default = 0x7f0f006b;
        public static int auth_verify_code = 0x7f0f006c;
        public static int auth_verify_compact = 0x7f0f006d;
        public static int auth_verify_email = 0x7f0f006e;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_JalmeNix = 0x7f100058;
        public static int Theme_JalmeNix = 0x7f10026d;
        public static int Theme_JalmeNix_PopupMenu = 0x7f10026e;
        public static int Theme_JalmeNix_PopupMenu_List = 0x7f10026f;
        public static int Widget_JalmeNix_Auth_TabButton = 0x7f10038c;
        public static int Widget_JalmeNix_Button_Outlined = 0x7f10038d;
        public static int Widget_JalmeNix_PopupMenu = 0x7f10038e;
        public static int Widget_JalmeNix_PopupMenu_ListView = 0x7f10038f;

        private style() {}
    }

    public static final class color {
        public static int auth_gate_button_stroke = 0x7f050027;
        public static int auth_gate_social_button = 0x7f050028;
        public static int auth_loading_scrim = 0x7f050029;
        public static int auth_primary = 0x7f05002a;
        public static int auth_primary_dark = 0x7f05002b;
        public static int auth_primary_soft = 0x7f05002c;
        public static int auth_success_accent = 0x7f05002d;
        public static int auth_surface = 0x7f05002e;
        public static int auth_surface_soft = 0x7f05002f;
        public static int auth_tab_idle_bg = 0x7f050030;
        public static int auth_tab_idle_stroke = 0x7f050031;
        public static int auth_tab_idle_text = 0x7f050032;
        public static int black = 0x7f050037;
        public static int card_stroke = 0x7f050046;
        public static int error_background = 0x7f050080;
        public static int error_stroke = 0x7f050083;
        public static int error_text = 0x7f050084;
        public static int screen_background = 0x7f050470;
        public static int success_background = 0x7f050475;
        public static int success_text = 0x7f050476;
        public static int text_primary = 0x7f05047d;
        public static int text_secondary = 0x7f05047e;
        public static int white = 0x7f050481;

        private color() {}
    }
}
