package com.dalrivia.goldkeygui;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034148;
        public static int blue_background = 2131034149;
        public static int dalrivia_dark = 2131034181;
        public static int dalrivia_light = 2131034182;
        public static int green_background = 2131034186;
        public static int hyperlink_blue = 2131034190;
        public static int mono_icon = 2131034210;
        public static int red_background = 2131034225;
        public static int white = 2131034240;

        private color() {}
    }

    public static final class drawable {
        public static int access_card = 2131165270;
        public static int dalrivia_group = 2131165290;
        public static int dalrivia_shared = 2131165291;
        public static int dalrivia_vault = 2131165292;
        public static int dalrivia_vault_shared = 2131165293;
        public static int gradient_background = 2131165294;
        public static int ic_account_box_white_24dp = 2131165295;
        public static int ic_file = 2131165302;
        public static int ic_file_film = 2131165303;
        public static int ic_file_image = 2131165304;
        public static int ic_file_music = 2131165305;
        public static int ic_file_pdf = 2131165306;
        public static int ic_file_text = 2131165307;
        public static int ic_fingerprint = 2131165308;
        public static int ic_folder = 2131165309;
        public static int ic_grid_view_white_24dp = 2131165310;
        public static int ic_list_view_white_24dp = 2131165311;
        public static int ic_person_add_white_24dp = 2131165312;
        public static int sign_in_box = 2131165338;
        public static int sign_in_logo = 2131165341;

        private drawable() {}
    }

    public static final class id {
        public static int action_add_user = 2131230794;
        public static int action_change_pin = 2131230802;
        public static int action_del_user = 2131230805;
        public static int action_reset_pin = 2131230815;
        public static int add_user_banner = 2131230821;
        public static int add_user_image = 2131230822;
        public static int buttonAccountRecovery = 2131230855;
        public static int buttonAddUser = 2131230856;
        public static int buttonCreateAccount = 2131230857;
        public static int buttonPhoneSendCode = 2131230859;
        public static int buttonRequestEmailCode = 2131230860;
        public static int buttonResetPin = 2131230861;
        public static int buttonSendAnswer = 2131230862;
        public static int buttonSendEmailCode = 2131230863;
        public static int change_user_spinner = 2131230874;
        public static int editAnswer = 2131230926;
        public static int editCountryCode = 2131230928;
        public static int editEmail = 2131230933;
        public static int editEmailCode = 2131230934;
        public static int editFullName = 2131230938;
        public static int editOldPIN = 2131230939;
        public static int editPIN1 = 2131230940;
        public static int editPIN2 = 2131230941;
        public static int editPhoneCode = 2131230943;
        public static int editPhoneNumber = 2131230944;
        public static int eula_text = 2131230951;
        public static int fileIcon = 2131230954;
        public static int frame_container = 2131230958;
        public static int gridView = 2131230964;
        public static int image_view = 2131230983;
        public static int linkCancelFingerprint = 2131230997;
        public static int linkForgotPin = 2131230998;
        public static int linkPhoneTryAgain = 2131230999;
        public static int linkTryEmailAgain = 2131231000;
        public static int linkUseEmail = 2131231001;
        public static int linkUsePhone = 2131231002;
        public static int linkUseQuestion = 2131231003;
        public static int listView = 2131231005;
        public static int pager = 2131231029;
        public static int phoneVerify_button = 2131231036;
        public static int radioGroupMethod = 2131231048;
        public static int radioMethodText = 2131231049;
        public static int radioMethodVoice = 2131231050;
        public static int sign_in_toolbar = 2131231085;
        public static int signin_PIN = 2131231086;
        public static int signin_ok = 2131231089;
        public static int spinnerCountryList = 2131231095;
        public static int spinnerQuestionList = 2131231096;
        public static int spinnerUsers = 2131231097;
        public static int tapcard_cancel = 2131231128;
        public static int tvFileName = 2131231148;
        public static int tvFileSize = 2131231149;
        public static int tvModified = 2131231150;
        public static int verifyEmailDesc = 2131231158;
        public static int viewQuestion = 2131231160;

        private id() {}
    }

    public static final class layout {
        public static int activity_sign_in = 2131427357;
        public static int fragment_account_recovery = 2131427366;
        public static int fragment_add_user = 2131427368;
        public static int fragment_change_pin = 2131427369;
        public static int fragment_create_account = 2131427370;
        public static int fragment_email_verify = 2131427371;
        public static int fragment_email_verify2 = 2131427372;
        public static int fragment_fingerprint = 2131427373;
        public static int fragment_phone_verify = 2131427375;
        public static int fragment_phone_verify2 = 2131427376;
        public static int fragment_pin_prompt = 2131427377;
        public static int fragment_pin_reset = 2131427378;
        public static int fragment_question_verify = 2131427379;
        public static int fragment_tap_card = 2131427381;
        public static int fragment_vault_list = 2131427382;
        public static int fragment_vault_preview = 2131427383;
        public static int object_file_preview = 2131427392;
        public static int object_grid_view = 2131427393;
        public static int object_list_view = 2131427394;
        public static int spinner_item_multiline = 2131427406;
        public static int spinner_item_user = 2131427407;

        private layout() {}
    }

    public static final class menu {
        public static int sign_in_menu = 2131492867;

        private menu() {}
    }

    public static final class string {
        public static int action_add_vault = 2131558431;
        public static int action_cancel = 2131558432;
        public static int action_download = 2131558434;
        public static int action_gridView = 2131558435;
        public static int action_import = 2131558436;
        public static int action_listView = 2131558437;
        public static int action_move_here = 2131558440;
        public static int action_refresh = 2131558442;
        public static int action_settings = 2131558444;
        public static int action_share_file = 2131558445;
        public static int action_share_secure_link = 2131558446;
        public static int action_sign_out = 2131558447;
        public static int action_upload_here = 2131558448;
        public static int app_name = 2131558449;
        public static int app_version = 2131558451;
        public static int blank = 2131558453;
        public static int cancel = 2131558456;
        public static int change_pin = 2131558458;
        public static int country_list = 2131558460;
        public static int create_soft_token = 2131558461;
        public static int create_soft_token_drivel = 2131558462;
        public static int device_name = 2131558463;
        public static int done = 2131558464;
        public static int edit = 2131558465;
        public static int email_verification = 2131558466;
        public static int enter_pin = 2131558467;
        public static int eula = 2131558468;
        public static int eula_text = 2131558469;
        public static int forgot_pin = 2131558472;
        public static int hello_blank_fragment = 2131558474;
        public static int install_email = 2131558477;
        public static int install_email_hint = 2131558478;
        public static int install_name = 2131558479;
        public static int install_name_hint = 2131558480;
        public static int install_new_pin = 2131558481;
        public static int install_new_pin_hint = 2131558482;
        public static int install_new_token = 2131558483;
        public static int install_verify_pin = 2131558484;
        public static int new_folder = 2131558489;
        public static int new_pin_text1 = 2131558490;
        public static int new_pin_text2 = 2131558491;
        public static int next = 2131558492;
        public static int old_pin_text = 2131558493;
        public static int options = 2131558495;
        public static int personalize_device_name = 2131558496;
        public static int previous = 2131558498;
        public static int remove = 2131558501;
        public static int signin = 2131558503;
        public static int vault_settings = 2131558507;
        public static int verify_email_instead = 2131558508;
        public static int verify_phone_instead = 2131558509;
        public static int verify_question_instead = 2131558510;
        public static int verify_title_filler = 2131558511;

        private string() {}
    }

    public static final class style {
        public static int DalriViaID_ButtonTheme = 2131624102;
        public static int DalriViaID_Theme = 2131624103;
        public static int SignInBox = 2131624132;
        public static int SignInButton = 2131624133;
        public static int SignInEdit = 2131624134;
        public static int SignInFrag = 2131624135;
        public static int SignInHyperlink = 2131624136;
        public static int SignInText = 2131624137;
        public static int SignInTitle = 2131624138;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;
        public static int nfc_card_filter = 2131755009;
        public static int usb_token_filter = 2131755010;

        private xml() {}
    }
}
