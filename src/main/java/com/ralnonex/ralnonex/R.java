package com.ralnonex.ralnonex;

public final class R {
    private R() {
    }

    public static final class array {
        private array() {
        }

        public static int nav_drawer_items = 2130837504;
    }

    public static final class bool {
        private bool() {
        }

        public static int isTablet = 2130968579;
        public static int portrait_only = 2130968580;
    }

    public static final class color {
        private color() {
        }

        public static int actionbar_dark_stripe = 2131034139;
        public static int actionbar_light_stripe = 2131034140;
        public static int actionbar_medium_blue = 2131034141;
        public static int black = 2131034148;
        public static int channel_text = 2131034158;
        public static int counter_text_bg = 2131034159;
        public static int counter_text_color = 2131034160;
        public static int dark_blue = 2131034161;
        public static int deep_red = 2131034162;
        public static int gk_frag_background = 2131034171;
        public static int gk_frag_background_spinner = 2131034172;
        public static int gk_frag_button = 2131034173;
        public static int gk_frag_header = 2131034174;
        public static int gk_frag_header_stripe = 2131034175;
        public static int gk_nav_background = 2131034176;
        public static int gk_nav_button_background = 2131034177;
        public static int gk_nav_button_pressed = 2131034178;
        public static int gk_nav_button_selected = 2131034179;
        public static int gk_nav_separator = 2131034180;
        public static int gray = 2131034183;
        public static int gray_buttons = 2131034184;
        public static int gray_channel = 2131034185;
        public static int grey_border = 2131034187;
        public static int light_blue = 2131034191;
        public static int light_grey = 2131034192;
        public static int lighter_grey = 2131034193;
        public static int list_background = 2131034194;
        public static int list_background_pressed = 2131034195;
        public static int list_divider = 2131034196;
        public static int list_item_title = 2131034197;
        public static int nav_item = 2131034211;
        public static int nav_item_selected = 2131034212;
        public static int orange = 2131034215;
        public static int red = 2131034224;
        public static int white = 2131034240;
        public static int yellow = 2131034241;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int activity_horizontal_margin = 2131099726;
        public static int activity_vertical_margin = 2131099727;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ralnonex_demo = 2131165271;
        public static int ralnonex_icon = 2131165272;
        public static int ralnonex_icon_48 = 2131165273;
        public static int ralnonex_text = 2131165274;
        public static int cc_symbol = 2131165283;
        public static int cc_symbol_bak = 2131165284;
        public static int cc_symbol_engaged = 2131165285;
        public static int curved_corners = 2131165286;
        public static int custom_ralnonex_button = 2131165287;
        public static int easy_button = 2131165288;
        public static int easy_signin = 2131165289;
        public static int gradient_background = 2131165294;
        public static int ic_action_add_person = 2131165296;
        public static int ic_action_discard = 2131165297;
        public static int ic_action_overflow = 2131165298;
        public static int ic_action_person = 2131165299;
        public static int ic_action_remove = 2131165300;
        public static int ic_close = 2131165301;
        public static int ic_refresh = 2131165313;
        public static int id_icon = 2131165314;
        public static int list_item_bg_activated_false = 2131165315;
        public static int list_item_bg_activated_true = 2131165316;
        public static int list_item_bg_enabled = 2131165317;
        public static int list_item_bg_focused = 2131165318;
        public static int list_item_bg_normal = 2131165319;
        public static int list_item_bg_pressed = 2131165320;
        public static int list_item_bg_selected = 2131165321;
        public static int list_selector = 2131165322;
        public static int parent_down = 2131165335;
        public static int parent_teacher_signin = 2131165336;
        public static int parent_up = 2131165337;
        public static int sign_in_button = 2131165339;
        public static int sign_in_button_down = 2131165340;
        public static int signin_button = 2131165342;
        public static int student_down = 2131165343;
        public static int student_up = 2131165344;
        public static int teacher_button = 2131165345;
    }

    public static final class id {
        private id() {
        }

        public static int AccountNew_layout = 2131230721;
        public static int AccountRecovery_layout = 2131230722;
        public static int RalnonexID = 2131230723;
        public static int AspectFrameLayout = 2131230724;
        public static int Blocked_layout = 2131230725;
        public static int EasySignIn = 2131230727;
        public static int EmailNotification_layout = 2131230728;
        public static int EmailVerification_layout = 2131230729;
        public static int EmailVerify_OnPhone = 2131230730;
        public static int EmailVerify_OnQuestion = 2131230731;
        public static int EnterEmail1 = 2131230732;
        public static int EnterQuestion = 2131230733;
        public static int Password = 2131230737;
        public static int PhoneVerify1_layout = 2131230738;
        public static int PhoneVerify2_layout = 2131230739;
        public static int PhoneVerify_OnEmail = 2131230740;
        public static int PhoneVerify_OnQuestion = 2131230741;
        public static int ProgressBar = 2131230742;
        public static int QuestionVerification_layout = 2131230743;
        public static int QuestionVerify_OnEmail = 2131230744;
        public static int QuestionVerify_OnPhone = 2131230745;
        public static int StudentSignin = 2131230751;
        public static int TeacherSignin = 2131230752;
        public static int WebsiteList_layout = 2131230753;
        public static int WebsiteSignin_layout = 2131230754;
        public static int accountRecovery = 2131230789;
        public static int ralnonex_text = 2131230790;
        public static int action_delete = 2131230806;
        public static int action_menu_info = 2131230810;
        public static int activate_account = 2131230818;
        public static int add_user_image = 2131230822;
        public static int add_user_text = 2131230823;
        public static int assignedTo = 2131230833;
        public static int bc_progressbar = 2131230841;
        public static int btnCancel = 2131230851;
        public static int btnCapture = 2131230852;
        public static int btnRotate = 2131230853;
        public static int button1 = 2131230854;
        public static int camerapreview = 2131230866;
        public static int change_user_bar = 2131230873;
        public static int change_user_spinner = 2131230874;
        public static int change_user_text = 2131230875;
        public static int company = 2131230882;
        public static int controllerMark = 2131230887;
        public static int counter = 2131230889;
        public static int delete_user_image = 2131230897;
        public static int editRalnonexID = 2131230919;
        public static int editRalnonexPassword = 2131230920;
        public static int editAddAnswer = 2131230921;
        public static int editAddCountryCode = 2131230922;
        public static int editAddEmail = 2131230923;
        public static int editAddFullName = 2131230924;
        public static int editAddPhone = 2131230925;
        public static int editAppInfo = 2131230927;
        public static int editDeviceName = 2131230929;
        public static int editEasyPIN1 = 2131230930;
        public static int editEasyPIN2 = 2131230931;
        public static int editEasyUser = 2131230932;
        public static int editEmail = 2131230933;
        public static int editEmailCode = 2131230934;
        public static int editEnterAnswer = 2131230935;
        public static int editEnterPhone = 2131230936;
        public static int editEnterPhone1_cntry_code = 2131230937;
        public static int editPIN1 = 2131230940;
        public static int editPIN2 = 2131230941;
        public static int editPIN3 = 2131230942;
        public static int editVerifyCode = 2131230945;
        public static int email_submitcode = 2131230947;
        public static int email_verify_try_again = 2131230948;
        public static int errorText = 2131230950;
        public static int eula_text = 2131230951;
        public static int frameView = 2131230957;
        public static int frame_container = 2131230958;
        public static int fullscreen_custom_content = 2131230960;
        public static int headerLabel = 2131230968;
        public static int headerLayout1 = 2131230969;
        public static int headerStripe1 = 2131230970;
        public static int home_title_bar = 2131230973;
        public static int home_title_bar_text = 2131230974;
        public static int icon = 2131230977;
        public static int image = 2131230982;
        public static int layout = 2131230991;
        public static int main_content = 2131231007;
        public static int phone_verify_button1 = 2131231037;
        public static int phone_verify_button2 = 2131231038;
        public static int phone_verify_try_again = 2131231039;
        public static int qnaverify1_submitanswer = 2131231044;
        public static int qnaverify1_submitemail = 2131231045;
        public static int question_list = 2131231046;
        public static int radioGroupMethod = 2131231048;
        public static int radioMethodText = 2131231049;
        public static int radioMethodVoice = 2131231050;
        public static int scrollView1 = 2131231062;
        public static int settings_change_device_name = 2131231074;
        public static int settings_change_pin = 2131231075;
        public static int settings_delete_token = 2131231076;
        public static int settings_device_name = 2131231077;
        public static int settings_online_support = 2131231078;
        public static int signin_PIN = 2131231086;
        public static int signin_ralnonex = 2131231087;
        public static int signin_forgotPIN = 2131231088;
        public static int signin_ok = 2131231089;
        public static int spinner = 2131231094;
        public static int subs_box = 2131231116;
        public static int surface = 2131231118;
        public static int teacher_parent_signin = 2131231129;
        public static int textView1 = 2131231134;
        public static int textView2 = 2131231135;
        public static int textView6 = 2131231136;
        public static int title = 2131231138;
        public static int total = 2131231144;
        public static int unlockCode = 2131231153;
        public static int unlockCodeEdit = 2131231154;
        public static int user_bar_layout = 2131231157;
        public static int webView1 = 2131231163;
        public static int website_list_title = 2131231164;
        public static int xwalkWebView = 2131231172;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
        public static int bc_acelluswebview = 2131427358;
        public static int bc_menu = 2131427359;
        public static int bc_videolayout = 2131427360;
        public static int bc_webview = 2131427361;
        public static int camera_capture = 2131427362;
        public static int capture_button = 2131427363;
        public static int drawer_list_item = 2131427365;
        public static int fragment_add_token = 2131427367;
        public static int fragment_home = 2131427374;
        public static int fragment_settings = 2131427380;
        public static int fragment_webview = 2131427384;
        public static int goldkeymain = 2131427385;
        public static int prompt_device_name = 2131427395;
        public static int prompt_double_pin = 2131427396;
        public static int prompt_easy_signin = 2131427397;
        public static int prompt_info = 2131427398;
        public static int prompt_info_modify = 2131427399;
        public static int prompt_info_unlock = 2131427400;
        public static int prompt_single_pin = 2131427401;
        public static int prompt_triple_pin = 2131427402;
        public static int spinner_row_signin_separator = 2131427408;
        public static int spinner_row_signin_site = 2131427409;
        public static int spinner_row_token = 2131427410;
        public static int test_layout = 2131427412;
        public static int title_bar = 2131427413;
    }

    public static final class menu {
        private menu() {
        }

        public static int main_actionbar = 2131492864;
        public static int menu_main = 2131492865;
        public static int menu_webview = 2131492866;
    }

    public static final class string {
        private string() {
        }

        public static int RalnonexID = 2131558400;
        public static int PREFERENCEKEY = 2131558401;
        public static int Password = 2131558402;
        public static int account_new_text2 = 2131558430;
        public static int action_delete = 2131558433;
        public static int action_menu_clear_cache = 2131558438;
        public static int action_menu_info = 2131558439;
        public static int action_overflow = 2131558441;
        public static int action_search = 2131558443;
        public static int action_settings = 2131558444;
        public static int app_name = 2131558449;
        public static int app_name_long = 2131558450;
        public static int app_version = 2131558451;
        public static int apptitle = 2131558452;
        public static int blank = 2131558453;
        public static int btn_capture = 2131558454;
        public static int camera_not_found = 2131558455;
        public static int cancel = 2131558456;
        public static int change_device_button = 2131558457;
        public static int change_pin = 2131558458;
        public static int close = 2131558459;
        public static int create_soft_token = 2131558461;
        public static int create_soft_token_drivel = 2131558462;
        public static int device_name = 2131558463;
        public static int done = 2131558464;
        public static int edit = 2131558465;
        public static int email_verification = 2131558466;
        public static int enter_pin = 2131558467;
        public static int eula = 2131558468;
        public static int eula_text = 2131558469;
        public static int everyone1 = 2131558470;
        public static int everyone2 = 2131558471;
        public static int hello_ralnonex = 2131558473;
        public static int hello_world = 2131558475;
        public static int i_agree = 2131558476;
        public static int install_email = 2131558477;
        public static int install_email_hint = 2131558478;
        public static int install_name = 2131558479;
        public static int install_name_hint = 2131558480;
        public static int install_new_pin = 2131558481;
        public static int install_new_pin_hint = 2131558482;
        public static int install_new_token = 2131558483;
        public static int install_verify_pin = 2131558484;
        public static int install_verify_pin_hint = 2131558485;
        public static int installer = 2131558486;
        public static int nav_close = 2131558487;
        public static int nav_open = 2131558488;
        public static int new_pin_text1 = 2131558490;
        public static int new_pin_text2 = 2131558491;
        public static int old_pin_text = 2131558493;
        public static int online_support = 2131558494;
        public static int options = 2131558495;
        public static int personalize_device_name = 2131558496;
        public static int phone_for_verify = 2131558497;
        public static int question_for_verify = 2131558499;
        public static int refresh = 2131558500;
        public static int remove = 2131558501;
        public static int signin = 2131558503;
        public static int take_photo_help = 2131558505;
        public static int teacher_parent_signin = 2131558506;
        public static int verify_email_instead = 2131558508;
        public static int verify_phone_instead = 2131558509;
        public static int verify_question_instead = 2131558510;
        public static int verify_title_filler = 2131558511;
        public static int website_signin = 2131558512;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2131623941;
        public static int AppThemeVideo = 2131623943;
        public static int AppThemeWeb = 2131623944;
        public static int AppThemeWithBar = 2131623945;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int MyActionBar = 2131624104;
    }
}
