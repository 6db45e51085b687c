package com.telnelor;

public final class R {
  private R() {
  }

  public static final class anim {
    private anim() {
    }

    public static final int avatar_pulse_animation = 0x7f01000c;
  }

  public static final class animator {
    private animator() {
    }

    public static final int fab_state_animator = 0x7f020003;
  }

  public static final class color {
    private color() {
    }

    public static final int accent_color = 0x7f060019;

    public static final int action_card_calendar = 0x7f06001c;

    public static final int action_card_gallery = 0x7f06001d;

    public static final int action_card_info = 0x7f06001e;

    public static final int action_card_links = 0x7f06001f;

    public static final int admin_color = 0x7f060020;

    public static final int background = 0x7f060023;

    public static final int background_color = 0x7f060024;

    public static final int background_light = 0x7f060027;

    public static final int background_primary = 0x7f06002a;

    public static final int background_secondary = 0x7f06002b;

    public static final int black = 0x7f06002c;

    public static final int bottom_nav_color_selector = 0x7f06002d;

    public static final int bottom_nav_tron_color_selector = 0x7f06002e;

    public static final int button_background = 0x7f060035;

    public static final int button_background_disabled = 0x7f060036;

    public static final int button_background_focused_overlay = 0x7f060037;

    public static final int button_background_pressed_overlay = 0x7f060038;

    public static final int button_disabled = 0x7f060039;

    public static final int button_focused = 0x7f06003a;

    public static final int button_pressed = 0x7f06003d;

    public static final int button_text = 0x7f06003e;

    public static final int button_text_disabled = 0x7f06003f;

    public static final int button_text_pressed = 0x7f060040;

    public static final int card_background = 0x7f060041;

    public static final int card_elevated = 0x7f060042;

    public static final int card_stroke = 0x7f060043;

    public static final int colorPrimary = 0x7f060048;

    public static final int control_panel_bg_dark = 0x7f060054;

    public static final int danger = 0x7f060055;

    public static final int divider_color = 0x7f060080;

    public static final int dropdown_background = 0x7f060081;

    public static final int dropdown_item_background = 0x7f060082;

    public static final int dropdown_item_background_selected = 0x7f060083;

    public static final int dropdown_text = 0x7f060084;

    public static final int dropdown_text_selected = 0x7f060085;

    public static final int error = 0x7f060086;

    public static final int error_color = 0x7f060087;

    public static final int fab_disabled = 0x7f060092;

    public static final int fab_pressed = 0x7f060093;

    public static final int folder_audio = 0x7f060094;

    public static final int folder_documents = 0x7f060095;

    public static final int folder_other = 0x7f060096;

    public static final int folder_pictures = 0x7f060097;

    public static final int folder_videos = 0x7f060098;

    public static final int google_blue = 0x7f06009b;

    public static final int google_calendar_bg = 0x7f06009c;

    public static final int google_green = 0x7f06009d;

    public static final int google_red = 0x7f06009e;

    public static final int google_sync_success = 0x7f06009f;

    public static final int google_yellow = 0x7f0600a0;

    public static final int group_name_gold = 0x7f0600a1;

    public static final int group_name_white = 0x7f0600a2;

    public static final int health_excellent = 0x7f0600a3;

    public static final int health_fair = 0x7f0600a4;

    public static final int health_good = 0x7f0600a5;

    public static final int health_poor = 0x7f0600a6;

    public static final int ic_launcher_background = 0x7f0600a9;

    public static final int icon_disabled = 0x7f0600aa;

    public static final int icon_inactive = 0x7f0600ab;

    public static final int input_background = 0x7f0600ac;

    public static final int input_background_focused = 0x7f0600ad;

    public static final int input_border = 0x7f0600ae;

    public static final int input_border_focused = 0x7f0600af;

    public static final int input_hint = 0x7f0600b0;

    public static final int input_text = 0x7f0600b1;

    public static final int mander_accent_pink = 0x7f060262;

    public static final int mander_border = 0x7f060263;

    public static final int mander_card_bg = 0x7f060264;

    public static final int mander_darker_text = 0x7f060265;

    public static final int mander_glow = 0x7f060266;

    public static final int mander_gradient_dark = 0x7f060267;

    public static final int mander_gradient_end = 0x7f060268;

    public static final int mander_gradient_light = 0x7f060269;

    public static final int mander_gradient_start = 0x7f06026a;

    public static final int mander_light_squares = 0x7f06026b;

    public static final int mander_shimmer = 0x7f06026c;

    public static final int mander_soft_purple = 0x7f06026d;

    public static final int marcus_card_subtitle_text = 0x7f06026e;

    public static final int marcus_card_title_text = 0x7f06026f;

    public static final int message_received_border = 0x7f060314;

    public static final int message_received_highlight = 0x7f060315;

    public static final int offline_color = 0x7f060350;

    public static final int online_color = 0x7f060351;

    public static final int poll_active = 0x7f060352;

    public static final int poll_closed = 0x7f060353;

    public static final int poll_expired = 0x7f060354;

    public static final int poll_high_percentage = 0x7f060355;

    public static final int poll_low_percentage = 0x7f060356;

    public static final int poll_medium_percentage = 0x7f060357;

    public static final int poll_user_vote = 0x7f060358;

    public static final int primary = 0x7f060359;

    public static final int primary_color = 0x7f06035a;

    public static final int primary_color_alpha_30 = 0x7f06035b;

    public static final int primary_color_light = 0x7f06035c;

    public static final int primary_dark = 0x7f06035d;

    public static final int ptt_background = 0x7f060366;

    public static final int ptt_button_disabled = 0x7f060367;

    public static final int ptt_button_icon_color = 0x7f060368;

    public static final int ptt_button_normal = 0x7f060369;

    public static final int ptt_button_pressed = 0x7f06036a;

    public static final int ptt_gradient_end_purple = 0x7f06036b;

    public static final int ptt_gradient_start_blue = 0x7f06036c;

    public static final int purple_200 = 0x7f06036d;

    public static final int purple_500 = 0x7f06036e;

    public static final int purple_700 = 0x7f06036f;

    public static final int rangers_accent_pink = 0x7f060370;

    public static final int rangers_accent_red = 0x7f060371;

    public static final int rangers_border = 0x7f060372;

    public static final int rangers_card_bg = 0x7f060373;

    public static final int rangers_darker_text = 0x7f060374;

    public static final int rangers_glow = 0x7f060375;

    public static final int rangers_gradient_dark = 0x7f060376;

    public static final int rangers_gradient_end = 0x7f060377;

    public static final int rangers_gradient_light = 0x7f060378;

    public static final int rangers_gradient_start = 0x7f060379;

    public static final int rangers_light_blue = 0x7f06037a;

    public static final int rangers_shimmer = 0x7f06037b;

    public static final int rangers_soft_blue = 0x7f06037c;

    public static final int rangers_soft_purple = 0x7f06037d;

    public static final int recording_color = 0x7f06037e;

    public static final int secondary_color = 0x7f060381;

    public static final int semi_transparent_black = 0x7f060386;

    public static final int settings_icon_black = 0x7f060387;

    public static final int status_available = 0x7f060388;

    public static final int status_away = 0x7f060389;

    public static final int status_busy = 0x7f06038a;

    public static final int status_custom = 0x7f06038b;

    public static final int status_disabled_text = 0x7f06038c;

    public static final int status_enabled_text = 0x7f06038d;

    public static final int status_invisible = 0x7f06038e;

    public static final int stroke_disabled = 0x7f06038f;

    public static final int stroke_pressed = 0x7f060390;

    public static final int success = 0x7f060391;

    public static final int success_color = 0x7f060392;

    public static final int surface_color = 0x7f060393;

    public static final int surface_color_variant = 0x7f060394;

    public static final int surface_elevated = 0x7f060395;

    public static final int talky_antenna = 0x7f06039c;

    public static final int talky_border = 0x7f06039d;

    public static final int talky_display_bg = 0x7f06039e;

    public static final int talky_glow_green = 0x7f06039f;

    public static final int talky_glow_orange = 0x7f0603a0;

    public static final int talky_metallic_dark = 0x7f0603a1;

    public static final int talky_metallic_light = 0x7f0603a2;

    public static final int talky_metallic_medium = 0x7f0603a3;

    public static final int talky_overlay = 0x7f0603a4;

    public static final int talky_speaker_grille = 0x7f0603a5;

    public static final int teal_200 = 0x7f0603a6;

    public static final int teal_700 = 0x7f0603a7;

    public static final int text_disabled = 0x7f0603a8;

    public static final int text_on_white_primary = 0x7f0603a9;

    public static final int text_on_white_secondary = 0x7f0603aa;

    public static final int text_primary = 0x7f0603ab;

    public static final int text_secondary = 0x7f0603ac;

    public static final int theme_accent = 0x7f0603ad;

    public static final int theme_action_icon_normal = 0x7f0603ae;

    public static final int theme_action_icon_selected = 0x7f0603af;

    public static final int theme_background = 0x7f0603b0;

    public static final int theme_border = 0x7f0603b1;

    public static final int theme_contact_background = 0x7f0603b2;

    public static final int theme_default_accent = 0x7f0603b3;

    public static final int theme_default_action_icon_normal = 0x7f0603b4;

    public static final int theme_default_action_icon_selected = 0x7f0603b5;

    public static final int theme_default_background = 0x7f0603b6;

    public static final int theme_default_contact_background = 0x7f0603b7;

    public static final int theme_default_primary = 0x7f0603b8;

    public static final int theme_default_primary_dark = 0x7f0603b9;

    public static final int theme_default_ptt_background = 0x7f0603ba;

    public static final int theme_default_ptt_button = 0x7f0603bb;

    public static final int theme_default_ptt_pressed = 0x7f0603bc;

    public static final int theme_default_surface = 0x7f0603bd;

    public static final int theme_default_text_primary = 0x7f0603be;

    public static final int theme_default_text_secondary = 0x7f0603bf;

    public static final int theme_error = 0x7f0603c0;

    public static final int theme_mander_accent = 0x7f0603c1;

    public static final int theme_mander_background = 0x7f0603c2;

    public static final int theme_mander_primary = 0x7f0603c3;

    public static final int theme_mander_primary_dark = 0x7f0603c4;

    public static final int theme_mander_ptt_background = 0x7f0603c5;

    public static final int theme_mander_ptt_button = 0x7f0603c6;

    public static final int theme_mander_ptt_pressed = 0x7f0603c7;

    public static final int theme_mander_surface = 0x7f0603c8;

    public static final int theme_mander_text_primary = 0x7f0603c9;

    public static final int theme_mander_text_secondary = 0x7f0603ca;

    public static final int theme_marcus_accent = 0x7f0603cb;

    public static final int theme_marcus_action_icon_normal = 0x7f0603cc;

    public static final int theme_marcus_action_icon_selected = 0x7f0603cd;

    public static final int theme_marcus_background = 0x7f0603ce;

    public static final int theme_marcus_blue = 0x7f0603cf;

    public static final int theme_marcus_button_text_on_grey = 0x7f0603d0;

    public static final int theme_marcus_card_text_primary = 0x7f0603d1;

    public static final int theme_marcus_card_text_secondary = 0x7f0603d2;

    public static final int theme_marcus_contact_background = 0x7f0603d3;

    public static final int theme_marcus_grey_card_text = 0x7f0603d4;

    public static final int theme_marcus_icon_blue = 0x7f0603d5;

    public static final int theme_marcus_primary = 0x7f0603d6;

    public static final int theme_marcus_primary_dark = 0x7f0603d7;

    public static final int theme_marcus_ptt_background = 0x7f0603d8;

    public static final int theme_marcus_ptt_button = 0x7f0603d9;

    public static final int theme_marcus_ptt_pressed = 0x7f0603da;

    public static final int theme_marcus_surface = 0x7f0603db;

    public static final int theme_marcus_text_on_grey_background = 0x7f0603dc;

    public static final int theme_marcus_text_primary = 0x7f0603dd;

    public static final int theme_marcus_text_secondary = 0x7f0603de;

    public static final int theme_on_surface = 0x7f0603df;

    public static final int theme_outline = 0x7f0603e0;

    public static final int theme_primary = 0x7f0603e1;

    public static final int theme_primary_container = 0x7f0603e2;

    public static final int theme_primary_dark = 0x7f0603e3;

    public static final int theme_primary_light = 0x7f0603e4;

    public static final int theme_ptt_background = 0x7f0603e5;

    public static final int theme_ptt_button = 0x7f0603e6;

    public static final int theme_ptt_pressed = 0x7f0603e7;

    public static final int theme_rangers_accent = 0x7f0603e8;

    public static final int theme_rangers_action_icon_normal = 0x7f0603e9;

    public static final int theme_rangers_action_icon_selected = 0x7f0603ea;

    public static final int theme_rangers_background = 0x7f0603eb;

    public static final int theme_rangers_contact_background = 0x7f0603ec;

    public static final int theme_rangers_primary = 0x7f0603ed;

    public static final int theme_rangers_primary_dark = 0x7f0603ee;

    public static final int theme_rangers_ptt_background = 0x7f0603ef;

    public static final int theme_rangers_ptt_button = 0x7f0603f0;

    public static final int theme_rangers_ptt_pressed = 0x7f0603f1;

    public static final int theme_rangers_surface = 0x7f0603f2;

    public static final int theme_rangers_text_primary = 0x7f0603f3;

    public static final int theme_rangers_text_secondary = 0x7f0603f4;

    public static final int theme_success = 0x7f0603f5;

    public static final int theme_success_light = 0x7f0603f6;

    public static final int theme_surface = 0x7f0603f7;

    public static final int theme_surface_variant = 0x7f0603f8;

    public static final int theme_talky_accent = 0x7f0603f9;

    public static final int theme_talky_action_icon_normal = 0x7f0603fa;

    public static final int theme_talky_action_icon_selected = 0x7f0603fb;

    public static final int theme_talky_background = 0x7f0603fc;

    public static final int theme_talky_contact_background = 0x7f0603fd;

    public static final int theme_talky_primary = 0x7f0603fe;

    public static final int theme_talky_primary_dark = 0x7f0603ff;

    public static final int theme_talky_ptt_background = 0x7f060400;

    public static final int theme_talky_ptt_button = 0x7f060401;

    public static final int theme_talky_ptt_pressed = 0x7f060402;

    public static final int theme_talky_surface = 0x7f060403;

    public static final int theme_talky_text_primary = 0x7f060404;

    public static final int theme_talky_text_secondary = 0x7f060405;

    public static final int theme_text_primary = 0x7f060406;

    public static final int theme_text_secondary = 0x7f060407;

    public static final int theme_tron_accent = 0x7f060408;

    public static final int theme_tron_action_icon_normal = 0x7f060409;

    public static final int theme_tron_action_icon_selected = 0x7f06040a;

    public static final int theme_tron_background = 0x7f06040b;

    public static final int theme_tron_contact_background = 0x7f06040c;

    public static final int theme_tron_orange = 0x7f06040d;

    public static final int theme_tron_primary = 0x7f06040e;

    public static final int theme_tron_primary_dark = 0x7f06040f;

    public static final int theme_tron_ptt_background = 0x7f060410;

    public static final int theme_tron_ptt_button = 0x7f060411;

    public static final int theme_tron_ptt_pressed = 0x7f060412;

    public static final int theme_tron_surface = 0x7f060413;

    public static final int theme_tron_text_primary = 0x7f060414;

    public static final int theme_tron_text_secondary = 0x7f060415;

    public static final int theme_warning = 0x7f060416;

    public static final int theme_warning_light = 0x7f060417;

    public static final int tron_blue = 0x7f06041a;

    public static final int tron_blue_bright = 0x7f06041b;

    public static final int tron_blue_dark = 0x7f06041c;

    public static final int tron_blue_medium = 0x7f06041d;

    public static final int tron_border = 0x7f06041e;

    public static final int tron_card_bg = 0x7f06041f;

    public static final int tron_contact_light = 0x7f060420;

    public static final int tron_glow_cyan = 0x7f060421;

    public static final int tron_glow_orange = 0x7f060422;

    public static final int tron_gradient_end = 0x7f060423;

    public static final int tron_gradient_mid = 0x7f060424;

    public static final int tron_gradient_start = 0x7f060425;

    public static final int tron_overlay = 0x7f060426;

    public static final int warning = 0x7f060427;

    public static final int warning_background = 0x7f060428;

    public static final int warning_color = 0x7f060429;

    public static final int white = 0x7f06042a;

    public static final int white_text = 0x7f06042b;

    public static final int yellow_crown = 0x7f06042c;
  }

  public static final class dimen {
    private dimen() {
    }

    public static final int fab_margin = 0x7f0700b3;

    public static final int fab_margin_1 = 0x7f0700b4;

    public static final int fab_margin_2 = 0x7f0700b5;

    public static final int fab_margin_3 = 0x7f0700b6;
  }

  public static final class drawable {
    private drawable() {
    }

    public static final int avatar_oval_background = 0x7f080077;

    public static final int badge_admin = 0x7f08007a;

    public static final int badge_background = 0x7f08007b;

    public static final int badge_background_complete = 0x7f08007c;

    public static final int badge_background_partial = 0x7f08007d;

    public static final int badge_offline = 0x7f08007e;

    public static final int badge_online = 0x7f08007f;

    public static final int badge_pending = 0x7f080080;

    public static final int badge_private = 0x7f080081;

    public static final int badge_public = 0x7f080082;

    public static final int badge_rounded = 0x7f080083;

    public static final int badge_user = 0x7f080084;

    public static final int bg_bottom_nav_flat = 0x7f080085;

    public static final int bg_button_sunk = 0x7f080086;

    public static final int bg_ptt_button_gradient = 0x7f080087;

    public static final int bg_ptt_button_gradient_pressed = 0x7f080088;

    public static final int bg_ptt_button_with_glow = 0x7f080089;

    public static final int bg_ptt_button_with_glow_pressed = 0x7f08008a;

    public static final int bg_switch_sunk = 0x7f08008b;

    public static final int board_feature_background = 0x7f08008c;

    public static final int bottom_nav_enhanced_background = 0x7f08008d;

    public static final int bottom_sheet_background = 0x7f08008e;

    public static final int bottom_sheet_handle = 0x7f08008f;

    public static final int breadcrumb_clickable_background = 0x7f080090;

    public static final int button_logout_background = 0x7f080099;

    public static final int button_outline = 0x7f08009a;

    public static final int button_primary = 0x7f08009b;

    public static final int button_secondary = 0x7f08009c;

    public static final int button_text_selector = 0x7f08009d;

    public static final int card_background = 0x7f08009e;

    public static final int chat_bubble_received = 0x7f08009f;

    public static final int chat_bubble_sent = 0x7f0800a0;

    public static final int circle_avatar_border = 0x7f0800a1;

    public static final int circle_background = 0x7f0800a2;

    public static final int circle_background_light = 0x7f0800a3;

    public static final int circle_background_semi_transparent = 0x7f0800a4;

    public static final int circle_background_white = 0x7f0800a5;

    public static final int circular_background = 0x7f0800a6;

    public static final int contact_border_default = 0x7f0800ba;

    public static final int contact_border_mander = 0x7f0800bb;

    public static final int contact_border_rangers = 0x7f0800bc;

    public static final int contact_border_talky = 0x7f0800bd;

    public static final int contact_border_tron = 0x7f0800be;

    public static final int contact_highlight_background = 0x7f0800bf;

    public static final int contact_item_background = 0x7f0800c0;

    public static final int default_thumbnail_background = 0x7f0800c1;

    public static final int description_background = 0x7f0800c2;

    public static final int dropdown_item_background = 0x7f0800c8;

    public static final int edit_text_background = 0x7f0800c9;

    public static final int fab_background_selector = 0x7f080119;

    public static final int fab_icon_selector = 0x7f08011a;

    public static final int feature_background = 0x7f08011b;

    public static final int feature_item_background = 0x7f08011c;

    public static final int field_type_badge = 0x7f08011d;

    public static final int floating_button_background = 0x7f08011e;

    public static final int floating_button_background_red = 0x7f08011f;

    public static final int gradient_bottom_overlay = 0x7f080122;

    public static final int gradient_overlay = 0x7f080123;

    public static final int gradient_overlay_bottom = 0x7f080124;

    public static final int gradient_overlay_top = 0x7f080125;

    public static final int gradient_top_overlay = 0x7f080126;

    public static final int group_header_gradient = 0x7f080127;

    public static final int handle_bar_shape = 0x7f080128;

    public static final int homepage_hero_gradient = 0x7f080129;

    public static final int homepage_hero_gradient_modern = 0x7f08012a;

    public static final int ic_add = 0x7f08012b;

    public static final int ic_add_event = 0x7f08012c;

    public static final int ic_add_photo = 0x7f08012d;

    public static final int ic_admin = 0x7f08012e;

    public static final int ic_analytics = 0x7f08012f;

    public static final int ic_anonymous_mode_active = 0x7f080130;

    public static final int ic_arrow_back = 0x7f080131;

    public static final int ic_arrow_down = 0x7f080133;

    public static final int ic_arrow_forward = 0x7f080134;

    public static final int ic_arrow_up = 0x7f080135;

    public static final int ic_attach = 0x7f080136;

    public static final int ic_attach_file = 0x7f080137;

    public static final int ic_avatar_placeholder = 0x7f080138;

    public static final int ic_back = 0x7f080139;

    public static final int ic_block = 0x7f08013a;

    public static final int ic_board = 0x7f08013b;

    public static final int ic_board_chat = 0x7f08013c;

    public static final int ic_board_disabled = 0x7f08013d;

    public static final int ic_board_media = 0x7f08013e;

    public static final int ic_board_polls = 0x7f08013f;

    public static final int ic_book = 0x7f080140;

    public static final int ic_broken_image = 0x7f080141;

    public static final int ic_build = 0x7f080142;

    public static final int ic_calendar = 0x7f080143;

    public static final int ic_call_incoming = 0x7f080144;

    public static final int ic_call_log = 0x7f080145;

    public static final int ic_call_made = 0x7f080146;

    public static final int ic_call_received = 0x7f080147;

    public static final int ic_camera = 0x7f080148;

    public static final int ic_chat = 0x7f080149;

    public static final int ic_check = 0x7f08014a;

    public static final int ic_check_circle = 0x7f08014b;

    public static final int ic_checklist = 0x7f08014c;

    public static final int ic_chevron_right = 0x7f08014d;

    public static final int ic_close = 0x7f080150;

    public static final int ic_cloud_download = 0x7f080151;

    public static final int ic_contacts = 0x7f080152;

    public static final int ic_create_new_folder = 0x7f080153;

    public static final int ic_crown = 0x7f080154;

    public static final int ic_custom_protocol_active = 0x7f080155;

    public static final int ic_dashboard = 0x7f080156;

    public static final int ic_delete = 0x7f080157;

    public static final int ic_download = 0x7f080158;

    public static final int ic_edit = 0x7f080159;

    public static final int ic_emoji = 0x7f08015a;

    public static final int ic_encryption_active = 0x7f08015b;

    public static final int ic_error = 0x7f08015c;

    public static final int ic_event = 0x7f08015d;

    public static final int ic_event_available = 0x7f08015e;

    public static final int ic_expand = 0x7f08015f;

    public static final int ic_expand_less = 0x7f080160;

    public static final int ic_expand_more = 0x7f080161;

    public static final int ic_export = 0x7f080162;

    public static final int ic_file = 0x7f080163;

    public static final int ic_file_archive = 0x7f080164;

    public static final int ic_file_doc = 0x7f080165;

    public static final int ic_file_large = 0x7f080166;

    public static final int ic_file_pdf = 0x7f080167;

    public static final int ic_file_upload = 0x7f080168;

    public static final int ic_file_video = 0x7f080169;

    public static final int ic_filter_list = 0x7f08016a;

    public static final int ic_folder = 0x7f08016b;

    public static final int ic_folder_filled = 0x7f08016c;

    public static final int ic_folder_multiple = 0x7f08016d;

    public static final int ic_folder_open = 0x7f08016e;

    public static final int ic_folder_outline = 0x7f08016f;

    public static final int ic_form_field = 0x7f080170;

    public static final int ic_gallery = 0x7f080171;

    public static final int ic_gallery_placeholder = 0x7f080172;

    public static final int ic_gif_error = 0x7f080173;

    public static final int ic_gif_placeholder = 0x7f080174;

    public static final int ic_google = 0x7f080175;

    public static final int ic_google_calendar = 0x7f080176;

    public static final int ic_grid_view = 0x7f080177;

    public static final int ic_group = 0x7f080178;

    public static final int ic_group_default_avatar = 0x7f080179;

    public static final int ic_group_placeholder = 0x7f08017a;

    public static final int ic_groups = 0x7f08017b;

    public static final int ic_handle_bar = 0x7f08017c;

    public static final int ic_history = 0x7f08017d;

    public static final int ic_image = 0x7f08017e;

    public static final int ic_image_error = 0x7f08017f;

    public static final int ic_image_placeholder = 0x7f080180;

    public static final int ic_inbox = 0x7f080181;

    public static final int ic_launcher = 0x7f080183;

    public static final int ic_launcher_background = 0x7f080184;

    public static final int ic_launcher_foreground = 0x7f080185;

    public static final int ic_launcher_round = 0x7f080186;

    public static final int ic_link = 0x7f080187;

    public static final int ic_list = 0x7f080188;

    public static final int ic_loading = 0x7f080189;

    public static final int ic_lock = 0x7f08018a;

    public static final int ic_logout = 0x7f08018b;

    public static final int ic_logout_professional = 0x7f08018c;

    public static final int ic_logout_tron = 0x7f08018d;

    public static final int ic_media_empty = 0x7f080191;

    public static final int ic_media_error = 0x7f080192;

    public static final int ic_media_placeholder = 0x7f080193;

    public static final int ic_memory = 0x7f080194;

    public static final int ic_message_delivered = 0x7f080195;

    public static final int ic_message_heard = 0x7f080196;

    public static final int ic_message_sent = 0x7f080197;

    public static final int ic_metadata_protection_active = 0x7f080198;

    public static final int ic_more_vert = 0x7f080199;

    public static final int ic_open_in_new = 0x7f08019e;

    public static final int ic_padlock = 0x7f08019f;

    public static final int ic_palette = 0x7f0801a0;

    public static final int ic_pause = 0x7f0801a1;

    public static final int ic_pdf = 0x7f0801a2;

    public static final int ic_pdf_large = 0x7f0801a3;

    public static final int ic_people = 0x7f0801a4;

    public static final int ic_person = 0x7f0801a5;

    public static final int ic_person_add = 0x7f0801a6;

    public static final int ic_phone = 0x7f0801a7;

    public static final int ic_photo = 0x7f0801a8;

    public static final int ic_photo_library = 0x7f0801a9;

    public static final int ic_play_arrow = 0x7f0801aa;

    public static final int ic_play_circle = 0x7f0801ab;

    public static final int ic_play_disabled = 0x7f0801ac;

    public static final int ic_poll = 0x7f0801ad;

    public static final int ic_poll_active = 0x7f0801ae;

    public static final int ic_poll_closed = 0x7f0801af;

    public static final int ic_poll_expired = 0x7f0801b0;

    public static final int ic_presentation = 0x7f0801b1;

    public static final int ic_private = 0x7f0801b2;

    public static final int ic_profile = 0x7f0801b3;

    public static final int ic_public = 0x7f0801b4;

    public static final int ic_radio = 0x7f0801b5;

    public static final int ic_refresh = 0x7f0801b6;

    public static final int ic_replay = 0x7f0801b7;

    public static final int ic_request_pending = 0x7f0801b8;

    public static final int ic_save = 0x7f0801b9;

    public static final int ic_search = 0x7f0801ba;

    public static final int ic_search_professional = 0x7f0801bc;

    public static final int ic_search_tron = 0x7f0801bd;

    public static final int ic_send = 0x7f0801be;

    public static final int ic_settings = 0x7f0801bf;

    public static final int ic_settings_professional = 0x7f0801c0;

    public static final int ic_settings_tron = 0x7f0801c1;

    public static final int ic_share = 0x7f0801c2;

    public static final int ic_signal_protocol_active = 0x7f0801c3;

    public static final int ic_smartphone = 0x7f0801c4;

    public static final int ic_sound_waves = 0x7f0801c5;

    public static final int ic_storage = 0x7f0801c6;

    public static final int ic_sync = 0x7f0801c7;

    public static final int ic_traffic_obfuscation_active = 0x7f0801c8;

    public static final int ic_upload = 0x7f0801c9;

    public static final int ic_videocam = 0x7f0801ca;

    public static final int ic_visibility = 0x7f0801cb;

    public static final int ic_visibility_off = 0x7f0801cc;

    public static final int ic_volume_off = 0x7f0801cd;

    public static final int ic_volume_on = 0x7f0801ce;

    public static final int ic_welcome = 0x7f0801cf;

    public static final int ic_whisper_active = 0x7f0801d0;

    public static final int ic_whisper_logo = 0x7f0801d1;

    public static final int ic_whisper_logo_tron = 0x7f0801d2;

    public static final int ic_zoom_in = 0x7f0801d3;

    public static final int leopard_spots_large = 0x7f0801d4;

    public static final int leopard_spots_medium = 0x7f0801d5;

    public static final int light_theme_gradient = 0x7f0801d6;

    public static final int lock_screen_ptt_background = 0x7f0801d7;

    public static final int login_gradient_background = 0x7f0801d8;

    public static final int logo1 = 0x7f0801d9;

    public static final int logo3 = 0x7f0801da;

    public static final int logo3_cropped = 0x7f0801db;

    public static final int logo3_large = 0x7f0801dc;

    public static final int main_header_background_light = 0x7f0801e8;

    public static final int mander_button_background = 0x7f0801e9;

    public static final int mander_card_background = 0x7f0801ea;

    public static final int mander_leopard_background = 0x7f0801eb;

    public static final int mander_ptt_button_background = 0x7f0801ec;

    public static final int media_indicator_active = 0x7f0801f7;

    public static final int media_indicator_inactive = 0x7f0801f8;

    public static final int notification_badge_background = 0x7f080220;

    public static final int online_indicator = 0x7f08022c;

    public static final int other_message_background = 0x7f08022d;

    public static final int own_message_background = 0x7f08022e;

    public static final int poll_option_default = 0x7f08022f;

    public static final int poll_option_votable = 0x7f080230;

    public static final int poll_option_voted = 0x7f080231;

    public static final int poll_status_background = 0x7f080232;

    public static final int primary_button_background_selector = 0x7f080233;

    public static final int professional_action_button = 0x7f080234;

    public static final int professional_avatar_border = 0x7f080235;

    public static final int professional_separator = 0x7f080236;

    public static final int professional_status_indicator = 0x7f080237;

    public static final int progress_bar_green = 0x7f080238;

    public static final int progress_poll_bar = 0x7f080239;

    public static final int progress_ring = 0x7f08023a;

    public static final int ptt_button_background = 0x7f08023b;

    public static final int ptt_button_background_with_padlock = 0x7f08023c;

    public static final int ptt_button_blue_border = 0x7f08023d;

    public static final int ptt_button_disabled = 0x7f08023e;

    public static final int ptt_button_gradient = 0x7f08023f;

    public static final int ptt_button_gradient_selector = 0x7f080240;

    public static final int ptt_button_pressed = 0x7f080241;

    public static final int ptt_button_realistic = 0x7f080242;

    public static final int ptt_button_selector = 0x7f080243;

    public static final int ptt_container_background = 0x7f080244;

    public static final int ptt_glow_background = 0x7f080245;

    public static final int ptt_handle_background = 0x7f080246;

    public static final int ptt_label_background = 0x7f080247;

    public static final int ptt_window_background = 0x7f080248;

    public static final int radio_control_panel = 0x7f080249;

    public static final int rangers_button_background = 0x7f08024a;

    public static final int rangers_card_background = 0x7f08024b;

    public static final int rangers_leopard_background = 0x7f08024c;

    public static final int rangers_logo = 0x7f08024d;

    public static final int rangers_ptt_area_background = 0x7f08024e;

    public static final int rangers_ptt_area_with_logo = 0x7f08024f;

    public static final int rangers_ptt_button_background = 0x7f080250;

    public static final int recording_indicator = 0x7f080251;

    public static final int required_badge = 0x7f080252;

    public static final int rounded_background = 0x7f080253;

    public static final int rounded_background_dark = 0x7f080254;

    public static final int rounded_background_dashed = 0x7f080255;

    public static final int rounded_background_light = 0x7f080256;

    public static final int rounded_button = 0x7f080257;

    public static final int rounded_button_outline = 0x7f080258;

    public static final int rounded_corner_8dp = 0x7f080259;

    public static final int search_background = 0x7f08025a;

    public static final int secondary_button_background_selector = 0x7f08025b;

    public static final int secondary_button_stroke_selector = 0x7f08025c;

    public static final int secondary_button_text_selector = 0x7f08025d;

    public static final int section_header_background = 0x7f08025e;

    public static final int security_icon_glow = 0x7f08025f;

    public static final int security_status_background = 0x7f080260;

    public static final int selectable_item_background = 0x7f080261;

    public static final int selected_thumbnail_background = 0x7f080262;

    public static final int selector_board_nav_item = 0x7f080263;

    public static final int settings_button_background = 0x7f080264;

    public static final int settings_icon_background = 0x7f080265;

    public static final int settings_icon_background_advanced = 0x7f080266;

    public static final int settings_icon_background_audio = 0x7f080267;

    public static final int settings_icon_background_hardware = 0x7f080268;

    public static final int settings_icon_background_security = 0x7f080269;

    public static final int settings_section_header = 0x7f08026a;

    public static final int spinner_background = 0x7f08026b;

    public static final int status_background = 0x7f08026c;

    public static final int status_badge_background = 0x7f08026d;

    public static final int status_circle = 0x7f08026e;

    public static final int status_disabled_background = 0x7f08026f;

    public static final int status_enabled_background = 0x7f080270;

    public static final int status_indicator = 0x7f080271;

    public static final int sunken_background = 0x7f080272;

    public static final int switch_thumb = 0x7f080273;

    public static final int switch_track = 0x7f080274;

    public static final int switch_track_off = 0x7f080275;

    public static final int switch_track_on = 0x7f080276;

    public static final int switch_track_selector = 0x7f080277;

    public static final int talking_to_background = 0x7f080278;

    public static final int talky_button_background = 0x7f080279;

    public static final int talky_card_background = 0x7f08027a;

    public static final int talky_ptt_button_background = 0x7f08027b;

    public static final int toolbar_background = 0x7f08027d;

    public static final int tron_action_button = 0x7f080280;

    public static final int tron_button_background = 0x7f080281;

    public static final int tron_card_background = 0x7f080282;

    public static final int tron_contact_background = 0x7f080283;

    public static final int tron_contact_card_background = 0x7f080284;

    public static final int tron_glass_card = 0x7f080285;

    public static final int tron_glass_contact_item = 0x7f080286;

    public static final int tron_glass_header = 0x7f080287;

    public static final int tron_gradient_background = 0x7f080288;

    public static final int tron_neon_glow = 0x7f080289;

    public static final int tron_ptt_button_background = 0x7f08028a;

    public static final int tron_ptt_container_background = 0x7f08028b;

    public static final int tron_theme_gradient = 0x7f08028c;

    public static final int tron_transparent_contact_background = 0x7f08028d;

    public static final int video_play_button_bg = 0x7f08028e;

    public static final int video_preview_background = 0x7f08028f;

    public static final int video_source_badge = 0x7f080290;

    public static final int vote_count_background = 0x7f080291;

    public static final int whisper_logo = 0x7f080292;

    public static final int whisper_wordmark = 0x7f080293;

    public static final int whisper_wordmark_background = 0x7f080294;
  }

  public static final class id {
    private id() {
    }

    public static final int accentColorButton = 0x7f0a000f;

    public static final int acceptButton = 0x7f0a0010;

    public static final int actionLayout = 0x7f0a0035;

    public static final int actionText = 0x7f0a0036;

    public static final int action_create_subfolder = 0x7f0a0041;

    public static final int action_delete_file = 0x7f0a0042;

    public static final int action_delete_folder = 0x7f0a0043;

    public static final int action_delete_group = 0x7f0a0044;

    public static final int action_edit = 0x7f0a0046;

    public static final int action_export_data = 0x7f0a0047;

    public static final int action_logout = 0x7f0a0049;

    public static final int action_map = 0x7f0a004a;

    public static final int action_move_file = 0x7f0a0050;

    public static final int action_refresh = 0x7f0a0051;

    public static final int action_rename_file = 0x7f0a0052;

    public static final int action_rename_folder = 0x7f0a0053;

    public static final int action_reset = 0x7f0a0054;

    public static final int action_save = 0x7f0a0055;

    public static final int action_share = 0x7f0a0056;

    public static final int action_whisper_help = 0x7f0a0058;

    public static final int activity_container = 0x7f0a005b;

    public static final int activity_list = 0x7f0a005c;

    public static final int activity_message = 0x7f0a005d;

    public static final int activity_time = 0x7f0a005e;

    public static final int addEventButton = 0x7f0a0060;

    public static final int addEventFab = 0x7f0a0061;

    public static final int addFirstPhotoButton = 0x7f0a0062;

    public static final int addGalleryCard = 0x7f0a0063;

    public static final int addImageButton = 0x7f0a0064;

    public static final int addLinkCard = 0x7f0a0065;

    public static final int addLinkFab = 0x7f0a0066;

    public static final int addPageButton = 0x7f0a0067;

    public static final int addPageFab = 0x7f0a0068;

    public static final int addPhotoFab = 0x7f0a0069;

    public static final int adminManagementButton = 0x7f0a006c;

    public static final int adminSection = 0x7f0a006d;

    public static final int albumCoverImage = 0x7f0a006e;

    public static final int albumDescription = 0x7f0a006f;

    public static final int albumDescriptionEditText = 0x7f0a0070;

    public static final int albumName = 0x7f0a0071;

    public static final int albumNameEditText = 0x7f0a0072;

    public static final int albumNameText = 0x7f0a0073;

    public static final int albumNameTextView = 0x7f0a0074;

    public static final int albumPhotoCountTextView = 0x7f0a0075;

    public static final int albumStatsTextView = 0x7f0a0076;

    public static final int albumThumbnailImageView = 0x7f0a0077;

    public static final int albumTitleTextView = 0x7f0a0078;

    public static final int allDayCheckbox = 0x7f0a007c;

    public static final int allowPreviewCheckBox = 0x7f0a007e;

    public static final int alwaysOnSwitch = 0x7f0a0080;

    public static final int appBarLayout = 0x7f0a0085;

    public static final int approveButton = 0x7f0a0086;

    public static final int attachedImage = 0x7f0a008a;

    public static final int attachedImagesRecyclerView = 0x7f0a008b;

    public static final int audioIcon = 0x7f0a008c;

    public static final int autoDeleteSwitch = 0x7f0a0091;

    public static final int autoPlayIndicator = 0x7f0a0092;

    public static final int avatarContainer = 0x7f0a0093;

    public static final int avatarImage = 0x7f0a0094;

    public static final int backButton = 0x7f0a0095;

    public static final int backgroundColorButton = 0x7f0a0096;

    public static final int batteryWarningCard = 0x7f0a0099;

    public static final int boardHeaderLayout = 0x7f0a009e;

    public static final int boardIconImageView = 0x7f0a009f;

    public static final int boardNameTextView = 0x7f0a00a0;

    public static final int boardRootLayout = 0x7f0a00a1;

    public static final int boldButton = 0x7f0a00a2;

    public static final int bottomBar = 0x7f0a00a4;

    public static final int bottomNavigation = 0x7f0a00a5;

    public static final int breadcrumbContainer = 0x7f0a00aa;

    public static final int breadcrumbNavigator = 0x7f0a00ab;

    public static final int breadcrumbScrollView = 0x7f0a00ac;

    public static final int breadcrumbSeparator = 0x7f0a00ad;

    public static final int breadcrumbText = 0x7f0a00ae;

    public static final int breadcrumb_container = 0x7f0a00af;

    public static final int breadcrumb_scroll = 0x7f0a00b0;

    public static final int btnAnalytics = 0x7f0a00b1;

    public static final int btnApprove = 0x7f0a00b2;

    public static final int btnBack = 0x7f0a00b3;

    public static final int btnBoard = 0x7f0a00b4;

    public static final int btnCallLog = 0x7f0a00b5;

    public static final int btnCheckForUpdates = 0x7f0a00b6;

    public static final int btnCollapseAll = 0x7f0a00b7;

    public static final int btnConfigure = 0x7f0a00b8;

    public static final int btnCreateGroup = 0x7f0a00b9;

    public static final int btnDelete = 0x7f0a00ba;

    public static final int btnDeny = 0x7f0a00bb;

    public static final int btnDisableFileUploads = 0x7f0a00bc;

    public static final int btnExpandAll = 0x7f0a00bd;

    public static final int btnExportReport = 0x7f0a00be;

    public static final int btnFavorite = 0x7f0a00bf;

    public static final int btnFilter = 0x7f0a00c0;

    public static final int btnFinish = 0x7f0a00c1;

    public static final int btnFunny = 0x7f0a00c2;

    public static final int btnGo = 0x7f0a00c3;

    public static final int btnGrantAllPermissions = 0x7f0a00c4;

    public static final int btnHilarious = 0x7f0a00c5;

    public static final int btnMembers = 0x7f0a00c6;

    public static final int btnMute = 0x7f0a00c7;

    public static final int btnMuteAll = 0x7f0a00c8;

    public static final int btnNext = 0x7f0a00c9;

    public static final int btnRatingEpic = 0x7f0a00ca;

    public static final int btnRatingFunny = 0x7f0a00cb;

    public static final int btnRatingHilarious = 0x7f0a00cc;

    public static final int btnRatingReallyFunny = 0x7f0a00cd;

    public static final int btnRefresh = 0x7f0a00ce;

    public static final int btnReplay = 0x7f0a00cf;

    public static final int btnRequestFileUploads = 0x7f0a00d0;

    public static final int btnReset = 0x7f0a00d1;

    public static final int btnRunSetupWizard = 0x7f0a00d2;

    public static final int btnSearch = 0x7f0a00d3;

    public static final int btnSetStatus = 0x7f0a00d4;

    public static final int btnSkip = 0x7f0a00d5;

    public static final int btnSubmitIncident = 0x7f0a00d6;

    public static final int btnUploadFirst = 0x7f0a00d7;

    public static final int btnVeryFunny = 0x7f0a00d8;

    public static final int btnViewApproved = 0x7f0a00d9;

    public static final int btnViewDenied = 0x7f0a00da;

    public static final int btnViewIncidents = 0x7f0a00db;

    public static final int btnViewPolicies = 0x7f0a00dc;

    public static final int btnViewRecordings = 0x7f0a00dd;

    public static final int btnViewResults = 0x7f0a00de;

    public static final int btn_filter = 0x7f0a00df;

    public static final int buttonAccept = 0x7f0a00e0;

    public static final int buttonAddEmoji = 0x7f0a00e1;

    public static final int buttonAddPhoto = 0x7f0a00e2;

    public static final int buttonAnimals = 0x7f0a00e3;

    public static final int buttonBack = 0x7f0a00e4;

    public static final int buttonBackToFolders = 0x7f0a00e5;

    public static final int buttonCancel = 0x7f0a00e6;

    public static final int buttonClear = 0x7f0a00e7;

    public static final int buttonClearAllMemory = 0x7f0a00e8;

    public static final int buttonClearData = 0x7f0a00e9;

    public static final int buttonClearLogs = 0x7f0a00ea;

    public static final int buttonClearSearch = 0x7f0a00eb;

    public static final int buttonClose = 0x7f0a00ec;

    public static final int buttonCloseGifPicker = 0x7f0a00ed;

    public static final int buttonCloseMemoryBank = 0x7f0a00ee;

    public static final int buttonCloseSearch = 0x7f0a00ef;

    public static final int buttonCloseVideo = 0x7f0a00f0;

    public static final int buttonCreate = 0x7f0a00f1;

    public static final int buttonCreateFolder = 0x7f0a00f2;

    public static final int buttonCreateNewPoll = 0x7f0a00f3;

    public static final int buttonCreateSurvey = 0x7f0a00f4;

    public static final int buttonDecline = 0x7f0a00f5;

    public static final int buttonEndTime = 0x7f0a00f6;

    public static final int buttonExportResults = 0x7f0a00f7;

    public static final int buttonFilterNew = 0x7f0a00f8;

    public static final int buttonFilterRated = 0x7f0a00f9;

    public static final int buttonGoogleSignIn = 0x7f0a00fa;

    public static final int buttonGridView = 0x7f0a00fb;

    public static final int buttonListView = 0x7f0a00fc;

    public static final int buttonLogin = 0x7f0a00fd;

    public static final int buttonLogout = 0x7f0a00fe;

    public static final int buttonMediaNav = 0x7f0a00ff;

    public static final int buttonMemoryBank = 0x7f0a0100;

    public static final int buttonMute = 0x7f0a0101;

    public static final int buttonOpenExternal = 0x7f0a0102;

    public static final int buttonPTT = 0x7f0a0103;

    public static final int buttonPollsNav = 0x7f0a0105;

    public static final int buttonPublish = 0x7f0a0106;

    public static final int buttonQuickSend = 0x7f0a0107;

    public static final int buttonRadioGroup = 0x7f0a0108;

    public static final int buttonReactions = 0x7f0a0109;

    public static final int buttonRegister = 0x7f0a010a;

    public static final int buttonRemoveImage = 0x7f0a010b;

    public static final int buttonResetNotificationSound = 0x7f0a010c;

    public static final int buttonRetry = 0x7f0a010d;

    public static final int buttonSave = 0x7f0a010e;

    public static final int buttonSaveDraft = 0x7f0a010f;

    public static final int buttonSearch = 0x7f0a0110;

    public static final int buttonSelectGif = 0x7f0a0111;

    public static final int buttonSelectImage = 0x7f0a0112;

    public static final int buttonSelectRecipient = 0x7f0a0113;

    public static final int buttonSelectSystemSound = 0x7f0a0114;

    public static final int buttonSelectionRadioGroup = 0x7f0a0115;

    public static final int buttonSendMessage = 0x7f0a0116;

    public static final int buttonSettings = 0x7f0a0117;

    public static final int buttonShare = 0x7f0a0118;

    public static final int buttonShareVideo = 0x7f0a0119;

    public static final int buttonSports = 0x7f0a011a;

    public static final int buttonStartTime = 0x7f0a011b;

    public static final int buttonSubmit = 0x7f0a011c;

    public static final int buttonSubmitVote = 0x7f0a011d;

    public static final int buttonTestVoiceEffect = 0x7f0a011e;

    public static final int buttonToggleGalleryView = 0x7f0a011f;

    public static final int buttonTrending = 0x7f0a0120;

    public static final int buttonUnlike = 0x7f0a0121;

    public static final int buttonUnpin = 0x7f0a0122;

    public static final int buttonUploadCustomSound = 0x7f0a0123;

    public static final int buttonUploadFile = 0x7f0a0124;

    public static final int buttonUploadPhoto = 0x7f0a0125;

    public static final int buttonUploadVideo = 0x7f0a0126;

    public static final int buttonViewErrorLogs = 0x7f0a0127;

    public static final int buttonViewVideo = 0x7f0a0128;

    public static final int calendarButton = 0x7f0a012a;

    public static final int calendarSection = 0x7f0a012b;

    public static final int calendarStatusText = 0x7f0a012c;

    public static final int calendarSyncSwitch = 0x7f0a012d;

    public static final int calendarView = 0x7f0a012e;

    public static final int callLogEmptyView = 0x7f0a012f;

    public static final int callLogLayout = 0x7f0a0130;

    public static final int callLogListView = 0x7f0a0131;

    public static final int callTypeIcon = 0x7f0a0133;

    public static final int cameraPermissionStatus = 0x7f0a0134;

    public static final int cancelButton = 0x7f0a0135;

    public static final int captionTextView = 0x7f0a0138;

    public static final int cardAdvanced = 0x7f0a0139;

    public static final int cardAppearance = 0x7f0a013a;

    public static final int cardAudio = 0x7f0a013b;

    public static final int cardCreateIncident = 0x7f0a013c;

    public static final int cardGroupManagement = 0x7f0a013d;

    public static final int cardHardware = 0x7f0a013e;

    public static final int cardPoll = 0x7f0a013f;

    public static final int cardSecurity = 0x7f0a0140;

    public static final int cardStats = 0x7f0a0141;

    public static final int cardStyleSpinner = 0x7f0a0142;

    public static final int categoryHeader = 0x7f0a0144;

    public static final int categoryName = 0x7f0a0145;

    public static final int categoryProgress = 0x7f0a0146;

    public static final int categorySpinner = 0x7f0a0147;

    public static final int changePasswordButton = 0x7f0a0150;

    public static final int chatBoardSwitch = 0x7f0a0151;

    public static final int chatBubbleReceived = 0x7f0a0152;

    public static final int chatBubbleSent = 0x7f0a0153;

    public static final int chatCountTextView = 0x7f0a0154;

    public static final int chatIconLayout = 0x7f0a0155;

    public static final int checkBoxRequired = 0x7f0a0156;

    public static final int checkbox = 0x7f0a0157;

    public static final int checkboxAnonymous = 0x7f0a0158;

    public static final int checkboxChat = 0x7f0a0159;

    public static final int checkboxPolls = 0x7f0a015a;

    public static final int checkboxSendNotification = 0x7f0a015b;

    public static final int checkboxShowResults = 0x7f0a015c;

    public static final int checkboxVoice = 0x7f0a015d;

    public static final int chipAll = 0x7f0a015f;

    public static final int chipDocuments = 0x7f0a0160;

    public static final int chipGroup = 0x7f0a0161;

    public static final int chipImages = 0x7f0a0162;

    public static final int chipVideos = 0x7f0a0163;

    public static final int chip_all = 0x7f0a0164;

    public static final int chip_documents = 0x7f0a0165;

    public static final int chip_folders = 0x7f0a0166;

    public static final int chip_group_filter = 0x7f0a0167;

    public static final int chip_images = 0x7f0a0168;

    public static final int closeButton = 0x7f0a016f;

    public static final int collapsingToolbar = 0x7f0a0172;

    public static final int colorBlue = 0x7f0a0173;

    public static final int colorGreen = 0x7f0a0174;

    public static final int colorOrange = 0x7f0a0175;

    public static final int colorPickerContainer = 0x7f0a0176;

    public static final int colorPickersLayout = 0x7f0a0177;

    public static final int colorPurple = 0x7f0a0178;

    public static final int colorRed = 0x7f0a0179;

    public static final int confirmPasswordEditText = 0x7f0a017b;

    public static final int contactName = 0x7f0a017e;

    public static final int contactRequestsRecyclerView = 0x7f0a017f;

    public static final int containerReceived = 0x7f0a0181;

    public static final int containerSent = 0x7f0a0182;

    public static final int contentContainer = 0x7f0a0184;

    public static final int contentDescription = 0x7f0a0185;

    public static final int contentEditText = 0x7f0a0186;

    public static final int contentInfoOverlay = 0x7f0a0187;

    public static final int contentMeta = 0x7f0a0188;

    public static final int contentTitle = 0x7f0a018a;

    public static final int contentTypeIcon = 0x7f0a018b;

    public static final int coverImageView = 0x7f0a0191;

    public static final int createGalleryFab = 0x7f0a0193;

    public static final int createLinkButton = 0x7f0a0194;

    public static final int createPageButton = 0x7f0a0195;

    public static final int createPageCard = 0x7f0a0196;

    public static final int createdTextView = 0x7f0a0197;

    public static final int creatorName = 0x7f0a0198;

    public static final int currentPasswordEditText = 0x7f0a0199;

    public static final int currentRatingText = 0x7f0a019a;

    public static final int customButtonLayout = 0x7f0a019d;

    public static final int customButtonStatus = 0x7f0a019e;

    public static final int customizeButton = 0x7f0a01a0;

    public static final int customizeCard = 0x7f0a01a1;

    public static final int dateCreated = 0x7f0a01a4;

    public static final int dateTime = 0x7f0a01a5;

    public static final int debugAdminButton = 0x7f0a01a7;

    public static final int defaultExpirySpinner = 0x7f0a01ab;

    public static final int deleteAccountButton = 0x7f0a01ad;

    public static final int deleteButton = 0x7f0a01ae;

    public static final int deleteGroupButton = 0x7f0a01af;

    public static final int deleteIcon = 0x7f0a01b0;

    public static final int denyButton = 0x7f0a01b2;

    public static final int descriptionEdit = 0x7f0a01b4;

    public static final int descriptionEditText = 0x7f0a01b5;

    public static final int descriptionLayout = 0x7f0a01b6;

    public static final int descriptionText = 0x7f0a01b7;

    public static final int deviceIndicator = 0x7f0a01bd;

    public static final int deviceInfo = 0x7f0a01be;

    public static final int diagnosticsStatusText = 0x7f0a01bf;

    public static final int directionIcon = 0x7f0a01c3;

    public static final int directionLabel = 0x7f0a01c4;

    public static final int disappearingMediaSwitch = 0x7f0a01c9;

    public static final int disconnectGoogleButton = 0x7f0a01ca;

    public static final int displayNameEditText = 0x7f0a01cc;

    public static final int displayNameTextView = 0x7f0a01cd;

    public static final int displayOrderEditText = 0x7f0a01ce;

    public static final int displayOrderLayout = 0x7f0a01cf;

    public static final int documentCountText = 0x7f0a01d0;

    public static final int documentDescription = 0x7f0a01d1;

    public static final int documentIcon = 0x7f0a01d2;

    public static final int documentTitle = 0x7f0a01d3;

    public static final int documentsAddButton = 0x7f0a01d4;

    public static final int documentsManageButton = 0x7f0a01d5;

    public static final int documentsRecyclerView = 0x7f0a01d6;

    public static final int documentsSection = 0x7f0a01d7;

    public static final int downloadButton = 0x7f0a01d8;

    public static final int downloadCount = 0x7f0a01d9;

    public static final int downloadCountText = 0x7f0a01da;

    public static final int downloadIcon = 0x7f0a01db;

    public static final int duration = 0x7f0a01e5;

    public static final int durationText = 0x7f0a01e6;

    public static final int dynamicFieldsContainer = 0x7f0a01e7;

    public static final int editCustomMessage = 0x7f0a01ed;

    public static final int editDescription = 0x7f0a01ee;

    public static final int editGroupDescription = 0x7f0a01ef;

    public static final int editGroupName = 0x7f0a01f0;

    public static final int editIcon = 0x7f0a01f1;

    public static final int editLocation = 0x7f0a01f2;

    public static final int editMaxFileSizeMB = 0x7f0a01f3;

    public static final int editMaxMembers = 0x7f0a01f4;

    public static final int editMaxMessageLength = 0x7f0a01f5;

    public static final int editMaxStorageMB = 0x7f0a01f6;

    public static final int editOption1 = 0x7f0a01f7;

    public static final int editOption2 = 0x7f0a01f8;

    public static final int editOption3 = 0x7f0a01f9;

    public static final int editOption4 = 0x7f0a01fa;

    public static final int editOption5 = 0x7f0a01fb;

    public static final int editPageFab = 0x7f0a01fc;

    public static final int editPollDescription = 0x7f0a01fd;

    public static final int editPollTitle = 0x7f0a01fe;

    public static final int editRequestMessage = 0x7f0a01ff;

    public static final int editSearch = 0x7f0a0200;

    public static final int editSlowModeSeconds = 0x7f0a0201;

    public static final int editTextAllowedTypes = 0x7f0a0202;

    public static final int editTextConfirmPassword = 0x7f0a0203;

    public static final int editTextCustomMessage = 0x7f0a0204;

    public static final int editTextDescription = 0x7f0a0205;

    public static final int editTextEmail = 0x7f0a0206;

    public static final int editTextGifSearch = 0x7f0a0207;

    public static final int editTextLabel = 0x7f0a0208;

    public static final int editTextMaxFileSize = 0x7f0a0209;

    public static final int editTextMessage = 0x7f0a020a;

    public static final int editTextOptions = 0x7f0a020b;

    public static final int editTextPassword = 0x7f0a020c;

    public static final int editTextPlaceholder = 0x7f0a020d;

    public static final int editTextSearch = 0x7f0a020e;

    public static final int editTextTitle = 0x7f0a020f;

    public static final int editTextUploadFolder = 0x7f0a0210;

    public static final int editTextUsername = 0x7f0a0211;

    public static final int editTitle = 0x7f0a0212;

    public static final int edit_search = 0x7f0a0214;

    public static final int emailTextView = 0x7f0a0216;

    public static final int emptyCreateButton = 0x7f0a0218;

    public static final int emptyStateLayout = 0x7f0a0219;

    public static final int emptyStatePollsLayout = 0x7f0a021a;

    public static final int emptyStateText = 0x7f0a021b;

    public static final int emptyStateTextView = 0x7f0a021c;

    public static final int emptyText = 0x7f0a021d;

    public static final int emptyView = 0x7f0a021e;

    public static final int emptyViewBoards = 0x7f0a021f;

    public static final int emptyViewGroups = 0x7f0a0220;

    public static final int enableAllButton = 0x7f0a0221;

    public static final int endTimeButton = 0x7f0a0223;

    public static final int endTimeText = 0x7f0a0224;

    public static final int ephemeralDetailsContainer = 0x7f0a0229;

    public static final int ephemeralLevelText = 0x7f0a022a;

    public static final int ephemeralRecommendationsContainer = 0x7f0a022b;

    public static final int ephemeralScoreText = 0x7f0a022c;

    public static final int ephemeralStatusText = 0x7f0a022d;

    public static final int errorOverlay = 0x7f0a022e;

    public static final int error_list = 0x7f0a022f;

    public static final int error_message = 0x7f0a0230;

    public static final int error_text = 0x7f0a0231;

    public static final int error_time = 0x7f0a0232;

    public static final int etAdminNotes = 0x7f0a0233;

    public static final int etBandwidthLimit = 0x7f0a0234;

    public static final int etStorageLimit = 0x7f0a0235;

    public static final int eventCard = 0x7f0a0236;

    public static final int eventDate = 0x7f0a0237;

    public static final int eventDescription = 0x7f0a0238;

    public static final int eventLocation = 0x7f0a0239;

    public static final int eventTime = 0x7f0a023a;

    public static final int eventTitle = 0x7f0a023b;

    public static final int eventTypeIcon = 0x7f0a023c;

    public static final int eventTypeSpinner = 0x7f0a023d;

    public static final int eventsRecyclerView = 0x7f0a023e;

    public static final int expandIcon = 0x7f0a0271;

    public static final int expirationWarning = 0x7f0a0274;

    public static final int fabAddCalendar = 0x7f0a0275;

    public static final int fabAddField = 0x7f0a0276;

    public static final int fabAddGallery = 0x7f0a0277;

    public static final int fabAddInformation = 0x7f0a0278;

    public static final int fabAddLinks = 0x7f0a0279;

    public static final int fabAddMedia = 0x7f0a027a;

    public static final int fabCamera = 0x7f0a027b;

    public static final int fabCreateFolder = 0x7f0a027c;

    public static final int fabCreatePoll = 0x7f0a027d;

    public static final int fabDocument = 0x7f0a027e;

    public static final int fabGallery = 0x7f0a027f;

    public static final int fabMain = 0x7f0a0280;

    public static final int fabMainMedia = 0x7f0a0281;

    public static final int fabMenuMedia = 0x7f0a0282;

    public static final int fabSave = 0x7f0a0283;

    public static final int fabUpload = 0x7f0a0284;

    public static final int fabUploadFile = 0x7f0a0285;

    public static final int fabUploadMedia = 0x7f0a0286;

    public static final int fabUploadPhoto = 0x7f0a0287;

    public static final int fabUploadVideo = 0x7f0a0288;

    public static final int fallbackWebView = 0x7f0a028a;

    public static final int featuredCheckBox = 0x7f0a028b;

    public static final int featuredNextButton = 0x7f0a028c;

    public static final int featuredPageCard = 0x7f0a028d;

    public static final int featuredPageContent = 0x7f0a028e;

    public static final int featuredPageDate = 0x7f0a028f;

    public static final int featuredPageIndicators = 0x7f0a0290;

    public static final int featuredPagePreview = 0x7f0a0291;

    public static final int featuredPageTitle = 0x7f0a0292;

    public static final int featuredPageType = 0x7f0a0293;

    public static final int featuredPagesCard = 0x7f0a0294;

    public static final int featuredPagesRecyclerView = 0x7f0a0295;

    public static final int featuredPrevButton = 0x7f0a0296;

    public static final int featuredReadMoreButton = 0x7f0a0297;

    public static final int featuresText = 0x7f0a0298;

    public static final int fileDate = 0x7f0a0299;

    public static final int fileExtension = 0x7f0a029a;

    public static final int fileIcon = 0x7f0a029b;

    public static final int fileInfo = 0x7f0a029c;

    public static final int fileManagementSwitch = 0x7f0a029d;

    public static final int fileName = 0x7f0a029e;

    public static final int fileSize = 0x7f0a029f;

    public static final int fileSizeText = 0x7f0a02a0;

    public static final int filterChipsContainer = 0x7f0a02a5;

    public static final int finishButton = 0x7f0a02a6;

    public static final int fixPermissionsButton = 0x7f0a02ad;

    public static final int folderContainer = 0x7f0a02b3;

    public static final int folderCount = 0x7f0a02b4;

    public static final int folderDescription = 0x7f0a02b5;

    public static final int folderDescriptionInput = 0x7f0a02b6;

    public static final int folderIcon = 0x7f0a02b7;

    public static final int folderInfo = 0x7f0a02b8;

    public static final int folderMenuButton = 0x7f0a02b9;

    public static final int folderName = 0x7f0a02ba;

    public static final int folderNameInput = 0x7f0a02bb;

    public static final int foldersRecyclerView = 0x7f0a02bc;

    public static final int fragmentContainer = 0x7f0a02be;

    public static final int fragment_container = 0x7f0a02bf;

    public static final int frameLayoutContent = 0x7f0a02c1;

    public static final int fullDateTime = 0x7f0a02c3;

    public static final int fullScreenImageView = 0x7f0a02c4;

    public static final int fullScreenVideoView = 0x7f0a02c5;

    public static final int fullScreenViewPager = 0x7f0a02c6;

    public static final int galleriesRecyclerView = 0x7f0a02c8;

    public static final int galleryAddButton = 0x7f0a02c9;

    public static final int galleryButton = 0x7f0a02ca;

    public static final int galleryCardView = 0x7f0a02cb;

    public static final int galleryDescriptionEditText = 0x7f0a02cc;

    public static final int galleryEmptyState = 0x7f0a02cd;

    public static final int galleryIconImageView = 0x7f0a02ce;

    public static final int galleryImageView = 0x7f0a02cf;

    public static final int galleryMenuButton = 0x7f0a02d0;

    public static final int galleryNameEditText = 0x7f0a02d1;

    public static final int galleryNameTextView = 0x7f0a02d2;

    public static final int galleryRecyclerView = 0x7f0a02d3;

    public static final int gallerySection = 0x7f0a02d4;

    public static final int galleryViewPager = 0x7f0a02d5;

    public static final int gifImageView = 0x7f0a02d8;

    public static final int gifRatingContainerReceived = 0x7f0a02d9;

    public static final int gifRatingContainerSent = 0x7f0a02da;

    public static final int gifRatingCountReceived = 0x7f0a02db;

    public static final int gifRatingCountSent = 0x7f0a02dc;

    public static final int gifRatingFunnyReceived = 0x7f0a02dd;

    public static final int gifRatingFunnySent = 0x7f0a02de;

    public static final int gifRatingHilariousReceived = 0x7f0a02df;

    public static final int gifRatingHilariousSent = 0x7f0a02e0;

    public static final int gifRatingVeryFunnyReceived = 0x7f0a02e1;

    public static final int gifRatingVeryFunnySent = 0x7f0a02e2;

    public static final int googleAccountText = 0x7f0a02e5;

    public static final int googleCalendarCard = 0x7f0a02e6;

    public static final int googleSignInButton = 0x7f0a02e7;

    public static final int grantAllPermissionsBtn = 0x7f0a02e8;

    public static final int groupAvatarImage = 0x7f0a02eb;

    public static final int groupAvatarImageView = 0x7f0a02ec;

    public static final int groupDescriptionTextView = 0x7f0a02ed;

    public static final int groupDetails = 0x7f0a02ee;

    public static final int groupIcon = 0x7f0a02ef;

    public static final int groupIdText = 0x7f0a02f0;

    public static final int groupInfoText = 0x7f0a02f1;

    public static final int groupInfoTextView = 0x7f0a02f2;

    public static final int groupName = 0x7f0a02f3;

    public static final int groupNameText = 0x7f0a02f4;

    public static final int groupNameTextView = 0x7f0a02f5;

    public static final int groupSearchRecyclerView = 0x7f0a02f6;

    public static final int groupsCountTextView = 0x7f0a02fa;

    public static final int groupsEmptyTextView = 0x7f0a02fb;

    public static final int hasImagesIcon = 0x7f0a02fc;

    public static final int headerColorButton = 0x7f0a02fd;

    public static final int headerStyleSpinner = 0x7f0a02fe;

    public static final int headingButton = 0x7f0a0300;

    public static final int healthLastUpdatedTextView = 0x7f0a0301;

    public static final int healthLevelTextView = 0x7f0a0302;

    public static final int healthProgressBar = 0x7f0a0303;

    public static final int healthScoreTextView = 0x7f0a0304;

    public static final int iconAnonymousModeContacts = 0x7f0a030c;

    public static final int iconChat = 0x7f0a030d;

    public static final int iconCustomProtocolContacts = 0x7f0a030e;

    public static final int iconE2EEncryptionContacts = 0x7f0a030f;

    public static final int iconEditText = 0x7f0a0310;

    public static final int iconFile = 0x7f0a0311;

    public static final int iconMedia = 0x7f0a0312;

    public static final int iconMetadataProtectionContacts = 0x7f0a0313;

    public static final int iconPollStatus = 0x7f0a0314;

    public static final int iconPolls = 0x7f0a0315;

    public static final int iconRSAEncryptionContacts = 0x7f0a0316;

    public static final int iconSignalProtocolContacts = 0x7f0a0317;

    public static final int iconTrafficObfuscationContacts = 0x7f0a0318;

    public static final int iconType = 0x7f0a0319;

    public static final int iconWhisperModeMain = 0x7f0a031a;

    public static final int icon_folder = 0x7f0a031b;

    public static final int icon_menu = 0x7f0a031d;

    public static final int imageAvatar = 0x7f0a0323;

    public static final int imageAvatarReceived = 0x7f0a0324;

    public static final int imageButton = 0x7f0a0325;

    public static final int imageCount = 0x7f0a0326;

    public static final int imageCountText = 0x7f0a0327;

    public static final int imageDeliveryStatus = 0x7f0a0328;

    public static final int imageDeliveryStatusSent = 0x7f0a0329;

    public static final int imageGifPreview = 0x7f0a032a;

    public static final int imageGifReceived = 0x7f0a032b;

    public static final int imageGifSent = 0x7f0a032c;

    public static final int imageGroupAvatar = 0x7f0a032d;

    public static final int imageLoadingProgress = 0x7f0a032e;

    public static final int imageLogoBackground = 0x7f0a032f;

    public static final int imagePlatformIcon = 0x7f0a0330;

    public static final int imagePlayButton = 0x7f0a0331;

    public static final int imagePreview = 0x7f0a0332;

    public static final int imagePreviewThumbnail = 0x7f0a0333;

    public static final int imageProgressBar = 0x7f0a0334;

    public static final int imageTitleText = 0x7f0a0335;

    public static final int imageView = 0x7f0a0336;

    public static final int imageViewBack = 0x7f0a0337;

    public static final int imageViewCrown = 0x7f0a0338;

    public static final int imageViewDefaultPTT = 0x7f0a0339;

    public static final int imageViewDelete = 0x7f0a033a;

    public static final int imageViewEdit = 0x7f0a033b;

    public static final int imageViewFirstAvatar = 0x7f0a033c;

    public static final int imageViewGroupIcon = 0x7f0a033d;

    public static final int imageViewGroupType = 0x7f0a033e;

    public static final int imageViewMoveDown = 0x7f0a033f;

    public static final int imageViewMoveUp = 0x7f0a0340;

    public static final int imageViewPager = 0x7f0a0341;

    public static final int imageViewSecondAvatar = 0x7f0a0342;

    public static final int imageViewThirdAvatar = 0x7f0a0343;

    public static final int image_preview = 0x7f0a0344;

    public static final int image_view = 0x7f0a0345;

    public static final int inboxBadgeTextView = 0x7f0a0347;

    public static final int inboxEmptyTextView = 0x7f0a0348;

    public static final int incomingCallIndicator = 0x7f0a034a;

    public static final int informationButton = 0x7f0a034d;

    public static final int informationManagementLayout = 0x7f0a034e;

    public static final int italicButton = 0x7f0a0353;

    public static final int itemsContainer = 0x7f0a0355;

    public static final int ivAnonymousModeStatus = 0x7f0a0356;

    public static final int ivCustomProtocolStatus = 0x7f0a0357;

    public static final int ivDocumentIcon = 0x7f0a0358;

    public static final int ivE2EStatus = 0x7f0a0359;

    public static final int ivMediaType = 0x7f0a035a;

    public static final int ivMetadataProtectionStatus = 0x7f0a035b;

    public static final int ivMoreOptions = 0x7f0a035c;

    public static final int ivRSAStatus = 0x7f0a035d;

    public static final int ivSelected = 0x7f0a035e;

    public static final int ivSignalStatus = 0x7f0a035f;

    public static final int ivThumbnail = 0x7f0a0360;

    public static final int ivTrafficObfuscationStatus = 0x7f0a0361;

    public static final int iv_media_type = 0x7f0a0362;

    public static final int iv_thumbnail = 0x7f0a0363;

    public static final int labelCustomColor = 0x7f0a0366;

    public static final int lastActivityTextView = 0x7f0a0368;

    public static final int layoutActions = 0x7f0a036a;

    public static final int layoutAdminPanel = 0x7f0a036b;

    public static final int layoutAdminPanelButton = 0x7f0a036c;

    public static final int layoutBoardAnnouncements = 0x7f0a036d;

    public static final int layoutBoardChat = 0x7f0a036e;

    public static final int layoutBoardEvents = 0x7f0a036f;

    public static final int layoutBoardFiles = 0x7f0a0370;

    public static final int layoutBoardPTT = 0x7f0a0371;

    public static final int layoutBoardPolls = 0x7f0a0372;

    public static final int layoutBoardTasks = 0x7f0a0373;

    public static final int layoutButtonAction = 0x7f0a0374;

    public static final int layoutChatFeature = 0x7f0a0375;

    public static final int layoutChatIcon = 0x7f0a0376;

    public static final int layoutChatSection = 0x7f0a0377;

    public static final int layoutColorPicker = 0x7f0a0378;

    public static final int layoutCustomMessage = 0x7f0a0379;

    public static final int layoutCustomOptions = 0x7f0a037a;

    public static final int layoutDebugging = 0x7f0a037b;

    public static final int layoutDefaultContactAction = 0x7f0a037c;

    public static final int layoutDefaultGroup = 0x7f0a037d;

    public static final int layoutDefaultGroupAction = 0x7f0a037e;

    public static final int layoutDefaultPTT = 0x7f0a037f;

    public static final int layoutEmpty = 0x7f0a0380;

    public static final int layoutEmptyFields = 0x7f0a0381;

    public static final int layoutEmptyState = 0x7f0a0382;

    public static final int layoutFieldInput = 0x7f0a0383;

    public static final int layoutFieldOptions = 0x7f0a0384;

    public static final int layoutFileUpload = 0x7f0a0385;

    public static final int layoutFirstPlace = 0x7f0a0386;

    public static final int layoutImagePreview = 0x7f0a0387;

    public static final int layoutLockScreenPTTDiagnostics = 0x7f0a0388;

    public static final int layoutMediaIcon = 0x7f0a0389;

    public static final int layoutMediaSection = 0x7f0a038a;

    public static final int layoutMemoryRecordingStatus = 0x7f0a038b;

    public static final int layoutNavigation = 0x7f0a038c;

    public static final int layoutNetworkDashboard = 0x7f0a038d;

    public static final int layoutPTTContainer = 0x7f0a038e;

    public static final int layoutPTTContent = 0x7f0a038f;

    public static final int layoutPTTControls = 0x7f0a0390;

    public static final int layoutPTTHandle = 0x7f0a0391;

    public static final int layoutPendingRequests = 0x7f0a0392;

    public static final int layoutPollOptions = 0x7f0a0393;

    public static final int layoutPollsFeature = 0x7f0a0394;

    public static final int layoutPollsIcon = 0x7f0a0395;

    public static final int layoutPollsSection = 0x7f0a0396;

    public static final int layoutRecordingStatus = 0x7f0a0397;

    public static final int layoutResponseOptions = 0x7f0a0398;

    public static final int layoutResponses = 0x7f0a0399;

    public static final int layoutScaleOptions = 0x7f0a039a;

    public static final int layoutScheduleSettings = 0x7f0a039b;

    public static final int layoutSecondPlace = 0x7f0a039c;

    public static final int layoutSecuritySettings = 0x7f0a039d;

    public static final int layoutSelectButton = 0x7f0a039e;

    public static final int layoutStatusIndicator = 0x7f0a039f;

    public static final int layoutStyleSpinner = 0x7f0a03a0;

    public static final int layoutTalkingTo = 0x7f0a03a1;

    public static final int layoutTestMicrophone = 0x7f0a03a2;

    public static final int layoutThirdPlace = 0x7f0a03a3;

    public static final int layoutUrlPreview = 0x7f0a03a4;

    public static final int layoutVideoFilter = 0x7f0a03a5;

    public static final int layoutVoiceEffectSelection = 0x7f0a03a6;

    public static final int layoutVoiceFeature = 0x7f0a03a7;

    public static final int layoutYesNoOptions = 0x7f0a03a8;

    public static final int layout_empty = 0x7f0a03a9;

    public static final int linkButton = 0x7f0a03b1;

    public static final int linkDescriptionTextView = 0x7f0a03b2;

    public static final int linkIconImageView = 0x7f0a03b3;

    public static final int linkIconTextView = 0x7f0a03b4;

    public static final int linkTitleTextView = 0x7f0a03b5;

    public static final int linkUrlTextView = 0x7f0a03b6;

    public static final int linksButton = 0x7f0a03b7;

    public static final int linksEmptyState = 0x7f0a03b8;

    public static final int linksRecyclerView = 0x7f0a03b9;

    public static final int linksSection = 0x7f0a03ba;

    public static final int loadingIndicator = 0x7f0a03bd;

    public static final int loadingOverlay = 0x7f0a03be;

    public static final int loadingProgress = 0x7f0a03bf;

    public static final int locationEdit = 0x7f0a03c0;

    public static final int locationLayout = 0x7f0a03c1;

    public static final int locationPermissionStatus = 0x7f0a03c2;

    public static final int lockScreenPTTButton = 0x7f0a03c3;

    public static final int loginButton = 0x7f0a03c4;

    public static final int logoImageView = 0x7f0a03c5;

    public static final int logoutButton = 0x7f0a03c6;

    public static final int manageButton = 0x7f0a03c8;

    public static final int manageGroupsButton = 0x7f0a03c9;

    public static final int map = 0x7f0a03ca;

    public static final int mapCustomButtonBtn = 0x7f0a03cb;

    public static final int mediaCountTextView = 0x7f0a03e5;

    public static final int mediaIconLayout = 0x7f0a03e6;

    public static final int mediaImageView = 0x7f0a03e7;

    public static final int mediaNameTextView = 0x7f0a03e8;

    public static final int mediaNavigationHeader = 0x7f0a03e9;

    public static final int mediaTypeIconImageView = 0x7f0a03ea;

    public static final int mediaTypeTextView = 0x7f0a03eb;

    public static final int mediaViewPager = 0x7f0a03ec;

    public static final int memberAvatarImageView = 0x7f0a03ef;

    public static final int memberCountText = 0x7f0a03f0;

    public static final int memberNameTextView = 0x7f0a03f1;

    public static final int memberRoleTextView = 0x7f0a03f2;

    public static final int membersButton = 0x7f0a03f3;

    public static final int membersRecyclerView = 0x7f0a03f4;

    public static final int memoryCleanupSwitch = 0x7f0a03f5;

    public static final int memoryRecordingIndicator = 0x7f0a03f6;

    public static final int memorySlot1 = 0x7f0a03f7;

    public static final int memorySlot10 = 0x7f0a03f8;

    public static final int memorySlot2 = 0x7f0a03f9;

    public static final int memorySlot3 = 0x7f0a03fa;

    public static final int memorySlot4 = 0x7f0a03fb;

    public static final int memorySlot5 = 0x7f0a03fc;

    public static final int memorySlot6 = 0x7f0a03fd;

    public static final int memorySlot7 = 0x7f0a03fe;

    public static final int memorySlot8 = 0x7f0a03ff;

    public static final int memorySlot9 = 0x7f0a0400;

    public static final int memorySlotGrid = 0x7f0a0401;

    public static final int messageScrollView = 0x7f0a0403;

    public static final int messageTextView = 0x7f0a0404;

    public static final int micPermissionStatus = 0x7f0a0405;

    public static final int miniCalendarView = 0x7f0a0408;

    public static final int modeRadioGroup = 0x7f0a0409;

    public static final int moreOptions = 0x7f0a0410;

    public static final int moreOptionsImageView = 0x7f0a0411;

    public static final int nav_board = 0x7f0a042b;

    public static final int nav_call_log = 0x7f0a042c;

    public static final int nav_contacts = 0x7f0a042d;

    public static final int nav_groups = 0x7f0a042e;

    public static final int nav_profile = 0x7f0a042f;

    public static final int newPasswordEditText = 0x7f0a043a;

    public static final int nextButton = 0x7f0a043b;

    public static final int nextPageButton = 0x7f0a043c;

    public static final int noEventsText = 0x7f0a043d;

    public static final int noEventsTextView = 0x7f0a043e;

    public static final int noFeaturedPageLayout = 0x7f0a043f;

    public static final int noMediaTextView = 0x7f0a0440;

    public static final int noPhotosLayout = 0x7f0a0441;

    public static final int noRatedContentLayout = 0x7f0a0442;

    public static final int notifyGroupMembersCheckbox = 0x7f0a044b;

    public static final int onlineIndicator = 0x7f0a0450;

    public static final int openExternalButton = 0x7f0a0451;

    public static final int openFullButton = 0x7f0a0452;

    public static final int optionContainer = 0x7f0a0461;

    public static final int overlayView = 0x7f0a0464;

    public static final int pageCreatedInfoTextView = 0x7f0a0467;

    public static final int pageDescriptionTextView = 0x7f0a0468;

    public static final int pageIconImageView = 0x7f0a0469;

    public static final int pageIconTextView = 0x7f0a046a;

    public static final int pageInfoText = 0x7f0a046b;

    public static final int pageTitle = 0x7f0a046c;

    public static final int pageTitleTextView = 0x7f0a046d;

    public static final int pageTypeSpinner = 0x7f0a046e;

    public static final int pageTypeTextView = 0x7f0a046f;

    public static final int pagesEmptyState = 0x7f0a0470;

    public static final int pagesLinksContainer = 0x7f0a0471;

    public static final int pagesRecyclerView = 0x7f0a0472;

    public static final int pagesSection = 0x7f0a0473;

    public static final int pdfPreviewImageView = 0x7f0a047c;

    public static final int pdfTitleText = 0x7f0a047d;

    public static final int permissionDescription = 0x7f0a0480;

    public static final int permissionIcon = 0x7f0a0481;

    public static final int permissionName = 0x7f0a0482;

    public static final int permissionReason = 0x7f0a0483;

    public static final int permissionStatusIcon = 0x7f0a0484;

    public static final int permissionStatusText = 0x7f0a0485;

    public static final int permissionsContainer = 0x7f0a0486;

    public static final int permissionsList = 0x7f0a0487;

    public static final int permissionsStatusCard = 0x7f0a0488;

    public static final int permissionsStatusDescription = 0x7f0a0489;

    public static final int permissionsStatusIcon = 0x7f0a048a;

    public static final int permissionsStatusText = 0x7f0a048b;

    public static final int photoCaptionTextView = 0x7f0a048c;

    public static final int photoCardView = 0x7f0a048d;

    public static final int photoCountTextView = 0x7f0a048e;

    public static final int photoImageView = 0x7f0a048f;

    public static final int photoInfoLayout = 0x7f0a0490;

    public static final int photoMetadataTextView = 0x7f0a0491;

    public static final int photoPositionText = 0x7f0a0492;

    public static final int photosRecyclerView = 0x7f0a0493;

    public static final int playButton = 0x7f0a0495;

    public static final int playIcon = 0x7f0a0496;

    public static final int playPauseButton = 0x7f0a0497;

    public static final int playerContainer = 0x7f0a0498;

    public static final int pollsCountTextView = 0x7f0a0499;

    public static final int pollsIconLayout = 0x7f0a049a;

    public static final int pollsSwitch = 0x7f0a049b;

    public static final int posterNameTextView = 0x7f0a049f;

    public static final int presetsButton = 0x7f0a04a0;

    public static final int prevPageButton = 0x7f0a04a2;

    public static final int previewButton = 0x7f0a04a3;

    public static final int previewCard = 0x7f0a04a4;

    public static final int previewContent = 0x7f0a04a5;

    public static final int previewContentText = 0x7f0a04a6;

    public static final int previewContentTitle = 0x7f0a04a7;

    public static final int previewDescription = 0x7f0a04a8;

    public static final int previewHeader = 0x7f0a04a9;

    public static final int previewTitle = 0x7f0a04aa;

    public static final int primaryColorButton = 0x7f0a04ab;

    public static final int priorityIndicator = 0x7f0a04ac;

    public static final int prioritySpinner = 0x7f0a04ad;

    public static final int privacyBadgeTextView = 0x7f0a04ae;

    public static final int profileCameraOverlay = 0x7f0a04af;

    public static final int profileEmailTextView = 0x7f0a04b0;

    public static final int profileImage = 0x7f0a04b1;

    public static final int profileImageOverlay = 0x7f0a04b2;

    public static final int profileImageView = 0x7f0a04b3;

    public static final int profileLayout = 0x7f0a04b4;

    public static final int profileNameTextView = 0x7f0a04b5;

    public static final int profileRoleTextView = 0x7f0a04b6;

    public static final int profileUsernameTextView = 0x7f0a04b7;

    public static final int progressBandwidth = 0x7f0a04b8;

    public static final int progressBar = 0x7f0a04b9;

    public static final int progressBarBoards = 0x7f0a04ba;

    public static final int progressBarGifs = 0x7f0a04bb;

    public static final int progressBarGroups = 0x7f0a04bc;

    public static final int progressHeader = 0x7f0a04bd;

    public static final int progressLoading = 0x7f0a04be;

    public static final int progressPercent = 0x7f0a04bf;

    public static final int progressPollOption = 0x7f0a04c0;

    public static final int progressRing = 0x7f0a04c1;

    public static final int progressStorage = 0x7f0a04c2;

    public static final int progressText = 0x7f0a04c3;

    public static final int progress_bar = 0x7f0a04c4;

    public static final int protocolDescription = 0x7f0a04c7;

    public static final int protocolIcon = 0x7f0a04c8;

    public static final int protocolManageButton = 0x7f0a04c9;

    public static final int protocolName = 0x7f0a04ca;

    public static final int protocolPoints = 0x7f0a04cb;

    public static final int protocolStatus = 0x7f0a04cc;

    public static final int pttModeRadioGroup = 0x7f0a04cd;

    public static final int quickCreateEventButton = 0x7f0a04ce;

    public static final int quickImportButton = 0x7f0a04cf;

    public static final int quickSyncButton = 0x7f0a04d0;

    public static final int quickUploadActions = 0x7f0a04d1;

    public static final int quickViewGoogleButton = 0x7f0a04d2;

    public static final int radioAvailable = 0x7f0a04d4;

    public static final int radioAway = 0x7f0a04d5;

    public static final int radioBusy = 0x7f0a04d6;

    public static final int radioCustom = 0x7f0a04d7;

    public static final int radioCustomOptions = 0x7f0a04d8;

    public static final int radioDefault = 0x7f0a04d9;

    public static final int radioGroupPollType = 0x7f0a04da;

    public static final int radioGroupStatus = 0x7f0a04db;

    public static final int radioHold = 0x7f0a04dc;

    public static final int radioInvisible = 0x7f0a04dd;

    public static final int radioMarcus = 0x7f0a04de;

    public static final int radioPower = 0x7f0a04df;

    public static final int radioRangers = 0x7f0a04e0;

    public static final int radioScale = 0x7f0a04e1;

    public static final int radioTalky = 0x7f0a04e2;

    public static final int radioToggle = 0x7f0a04e3;

    public static final int radioTron = 0x7f0a04e4;

    public static final int radioUnavailable = 0x7f0a04e5;

    public static final int radioVolDown = 0x7f0a04e6;

    public static final int radioVolUp = 0x7f0a04e7;

    public static final int radioYesNo = 0x7f0a04e8;

    public static final int ratingBar = 0x7f0a04e9;

    public static final int ratingContainer = 0x7f0a04ea;

    public static final int ratingFunnyReceived = 0x7f0a04eb;

    public static final int ratingFunnySent = 0x7f0a04ec;

    public static final int ratingHilariousReceived = 0x7f0a04ed;

    public static final int ratingHilariousSent = 0x7f0a04ee;

    public static final int ratingStatsText = 0x7f0a04ef;

    public static final int ratingTextView = 0x7f0a04f0;

    public static final int ratingVeryFunnyReceived = 0x7f0a04f1;

    public static final int ratingVeryFunnySent = 0x7f0a04f2;

    public static final int recentPhotosRecyclerView = 0x7f0a04f4;

    public static final int recordingIndicator = 0x7f0a04f5;

    public static final int recordingIndicator1 = 0x7f0a04f6;

    public static final int recordingIndicator10 = 0x7f0a04f7;

    public static final int recordingIndicator2 = 0x7f0a04f8;

    public static final int recordingIndicator3 = 0x7f0a04f9;

    public static final int recordingIndicator4 = 0x7f0a04fa;

    public static final int recordingIndicator5 = 0x7f0a04fb;

    public static final int recordingIndicator6 = 0x7f0a04fc;

    public static final int recordingIndicator7 = 0x7f0a04fd;

    public static final int recordingIndicator8 = 0x7f0a04fe;

    public static final int recordingIndicator9 = 0x7f0a04ff;

    public static final int recyclerView = 0x7f0a0501;

    public static final int recyclerViewBoards = 0x7f0a0502;

    public static final int recyclerViewCallLog = 0x7f0a0503;

    public static final int recyclerViewContacts = 0x7f0a0504;

    public static final int recyclerViewFields = 0x7f0a0505;

    public static final int recyclerViewGifs = 0x7f0a0506;

    public static final int recyclerViewGroups = 0x7f0a0507;

    public static final int recyclerViewHistory = 0x7f0a0508;

    public static final int recyclerViewIncidents = 0x7f0a0509;

    public static final int recyclerViewLikedVideos = 0x7f0a050a;

    public static final int recyclerViewMedia = 0x7f0a050b;

    public static final int recyclerViewMediaFeed = 0x7f0a050c;

    public static final int recyclerViewMessages = 0x7f0a050d;

    public static final int recyclerViewOwnedGroups = 0x7f0a050e;

    public static final int recyclerViewPolicies = 0x7f0a050f;

    public static final int recyclerViewPolls = 0x7f0a0510;

    public static final int recyclerViewRecordings = 0x7f0a0511;

    public static final int recyclerViewRequests = 0x7f0a0512;

    public static final int recyclerViewResponses = 0x7f0a0513;

    public static final int recyclerViewSearchResults = 0x7f0a0514;

    public static final int refreshButton = 0x7f0a0515;

    public static final int refreshHealthButton = 0x7f0a0516;

    public static final int rejectButton = 0x7f0a0517;

    public static final int removeButton = 0x7f0a0518;

    public static final int removeHeaderImageButton = 0x7f0a0519;

    public static final int repeatSpinner = 0x7f0a051a;

    public static final int requestDateText = 0x7f0a051c;

    public static final int requestDescriptionText = 0x7f0a051d;

    public static final int requestStatusBadge = 0x7f0a051e;

    public static final int requestTimeTextView = 0x7f0a051f;

    public static final int requirePermissionCheckBox = 0x7f0a0520;

    public static final int resetButton = 0x7f0a0521;

    public static final int resetPasswordButton = 0x7f0a0522;

    public static final int roleTextView = 0x7f0a0528;

    public static final int saveButton = 0x7f0a052c;

    public static final int saveEventButton = 0x7f0a052d;

    public static final int saveFab = 0x7f0a052e;

    public static final int searchDialogRoot = 0x7f0a0539;

    public static final int searchLayout = 0x7f0a053a;

    public static final int searchView = 0x7f0a053b;

    public static final int search_layout = 0x7f0a0542;

    public static final int secureDeletionSwitch = 0x7f0a0547;

    public static final int securityIconsContainer = 0x7f0a0548;

    public static final int securityProtocolsRecyclerView = 0x7f0a0549;

    public static final int securityStatusBar = 0x7f0a054a;

    public static final int securityStatusBarWrapper = 0x7f0a054b;

    public static final int selectDateButton = 0x7f0a054c;

    public static final int selectFileButton = 0x7f0a054d;

    public static final int selectedDateText = 0x7f0a0550;

    public static final int selectedFileText = 0x7f0a0551;

    public static final int selectionCheckBox = 0x7f0a0552;

    public static final int selectionOverlay = 0x7f0a0553;

    public static final int senderEmailTextView = 0x7f0a0555;

    public static final int senderNameTextView = 0x7f0a0556;

    public static final int settingsLayout = 0x7f0a0557;

    public static final int setupViewPager = 0x7f0a0558;

    public static final int shareButton = 0x7f0a0559;

    public static final int showAllGalleryButton = 0x7f0a055d;

    public static final int showDownloadCountCheckBox = 0x7f0a055f;

    public static final int showMoreGalleryButton = 0x7f0a0561;

    public static final int showMoreLinksButton = 0x7f0a0562;

    public static final int showMorePagesButton = 0x7f0a0563;

    public static final int sideButtonOptionDescription = 0x7f0a0565;

    public static final int sideButtonOptionName = 0x7f0a0566;

    public static final int sideButtonRadioButton = 0x7f0a0567;

    public static final int skipButton = 0x7f0a0569;

    public static final int sliderMaxFileSize = 0x7f0a056d;

    public static final int sliderMaxStorage = 0x7f0a056e;

    public static final int spinnerFieldType = 0x7f0a0577;

    public static final int spinnerPolicyFilter = 0x7f0a0578;

    public static final int spinnerSeverity = 0x7f0a0579;

    public static final int spinnerTemplate = 0x7f0a057a;

    public static final int spinnerThemeSelection = 0x7f0a057b;

    public static final int spinnerVoiceEffect = 0x7f0a057c;

    public static final int startTimeButton = 0x7f0a0589;

    public static final int startTimeText = 0x7f0a058a;

    public static final int stats_errors = 0x7f0a058f;

    public static final int stats_messages = 0x7f0a0590;

    public static final int stats_users = 0x7f0a0591;

    public static final int status = 0x7f0a0592;

    public static final int statusColorIndicator = 0x7f0a0593;

    public static final int statusIndicator = 0x7f0a0594;

    public static final int statusSpinner = 0x7f0a0595;

    public static final int statusTextView = 0x7f0a0596;

    public static final int step1Welcome = 0x7f0a0598;

    public static final int step2Theme = 0x7f0a0599;

    public static final int step3Button = 0x7f0a059a;

    public static final int step4Permissions = 0x7f0a059b;

    public static final int stepContentContainer = 0x7f0a059c;

    public static final int stepDescription = 0x7f0a059d;

    public static final int stepIcon = 0x7f0a059e;

    public static final int stepIndicator = 0x7f0a059f;

    public static final int stepTitle = 0x7f0a05a0;

    public static final int storagePermissionStatus = 0x7f0a05a2;

    public static final int surfaceColorButton = 0x7f0a05a7;

    public static final int surveyNameEditText = 0x7f0a05a9;

    public static final int surveyNameLayout = 0x7f0a05aa;

    public static final int surveyNameText = 0x7f0a05ab;

    public static final int surveysRecyclerView = 0x7f0a05ac;

    public static final int surveysSection = 0x7f0a05ad;

    public static final int swipeRefresh = 0x7f0a05ae;

    public static final int swipe_refresh = 0x7f0a05af;

    public static final int switchAllowFileUploads = 0x7f0a05b0;

    public static final int switchAllowInvites = 0x7f0a05b1;

    public static final int switchAllowMemberSearch = 0x7f0a05b2;

    public static final int switchAllowUploads = 0x7f0a05b3;

    public static final int switchAnonymousMode = 0x7f0a05b4;

    public static final int switchAutoModeration = 0x7f0a05b5;

    public static final int switchAutoPlay = 0x7f0a05b6;

    public static final int switchAutoPlayMain = 0x7f0a05b7;

    public static final int switchBoardAnnouncements = 0x7f0a05b8;

    public static final int switchBoardChat = 0x7f0a05b9;

    public static final int switchBoardEvents = 0x7f0a05ba;

    public static final int switchBoardFiles = 0x7f0a05bb;

    public static final int switchBoardPTT = 0x7f0a05bc;

    public static final int switchBoardPolls = 0x7f0a05bd;

    public static final int switchBoardTasks = 0x7f0a05be;

    public static final int switchCustomBranding = 0x7f0a05bf;

    public static final int switchDebugMode = 0x7f0a05c0;

    public static final int switchDefaultContactAction = 0x7f0a05c1;

    public static final int switchDefaultGroupAction = 0x7f0a05c2;

    public static final int switchDualVolumeButton = 0x7f0a05c3;

    public static final int switchEnableBoard = 0x7f0a05c4;

    public static final int switchEphemeralMessages = 0x7f0a05c5;

    public static final int switchFileUploads = 0x7f0a05c6;

    public static final int switchHardwareButton = 0x7f0a05c7;

    public static final int switchIncognitoMode = 0x7f0a05c8;

    public static final int switchKeepAlive = 0x7f0a05c9;

    public static final int switchLockScreenPTT = 0x7f0a05ca;

    public static final int switchMediaModeration = 0x7f0a05cb;

    public static final int switchMemberAnalytics = 0x7f0a05cc;

    public static final int switchMessageArchiving = 0x7f0a05cd;

    public static final int switchMetadataProtection = 0x7f0a05ce;

    public static final int switchMultipleResponses = 0x7f0a05cf;

    public static final int switchMute = 0x7f0a05d0;

    public static final int switchPTTSounds = 0x7f0a05d1;

    public static final int switchPublicGroup = 0x7f0a05d2;

    public static final int switchRSAEncryption = 0x7f0a05d3;

    public static final int switchRequireApproval = 0x7f0a05d4;

    public static final int switchRsaAesEncryption = 0x7f0a05d5;

    public static final int switchSamsungMode = 0x7f0a05d6;

    public static final int switchScheduleAutoPlay = 0x7f0a05d7;

    public static final int switchShowFeaturedPages = 0x7f0a05d8;

    public static final int switchShowRecentPhotos = 0x7f0a05d9;

    public static final int switchShowTopRatedContent = 0x7f0a05da;

    public static final int switchSignalProtocol = 0x7f0a05db;

    public static final int switchSpamProtection = 0x7f0a05dc;

    public static final int switchTorNetwork = 0x7f0a05dd;

    public static final int switchTrafficObfuscation = 0x7f0a05de;

    public static final int switchVoiceEffects = 0x7f0a05df;

    public static final int switchWordFilter = 0x7f0a05e0;

    public static final int syncGoogleFab = 0x7f0a05e1;

    public static final int syncStatusText = 0x7f0a05e2;

    public static final int syncToGoogleCalendarCheckbox = 0x7f0a05e3;

    public static final int systemSettingsButton = 0x7f0a05e4;

    public static final int system_status = 0x7f0a05e5;

    public static final int tabLayout = 0x7f0a05e6;

    public static final int templateButton = 0x7f0a05f5;

    public static final int temporaryStorageSwitch = 0x7f0a05f6;

    public static final int testDescription = 0x7f0a05f8;

    public static final int testEphemeralButton = 0x7f0a05f9;

    public static final int testName = 0x7f0a05fa;

    public static final int testOverlayButton = 0x7f0a05fb;

    public static final int testProtocolsButton = 0x7f0a05fc;

    public static final int testersRecyclerView = 0x7f0a05fd;

    public static final int testersSection = 0x7f0a05fe;

    public static final int testingChecklistButton = 0x7f0a05ff;

    public static final int textAppVersion = 0x7f0a0602;

    public static final int textAutoPlayLabel = 0x7f0a0603;

    public static final int textBoardStatus = 0x7f0a0604;

    public static final int textButtonAction = 0x7f0a0605;

    public static final int textColorButton = 0x7f0a0606;

    public static final int textComplianceStats = 0x7f0a0607;

    public static final int textContent = 0x7f0a0608;

    public static final int textCurrentFolderName = 0x7f0a0609;

    public static final int textCurrentNotificationSound = 0x7f0a060a;

    public static final int textCurrentSelection = 0x7f0a060b;

    public static final int textCurrentStatus = 0x7f0a060c;

    public static final int textDate = 0x7f0a060d;

    public static final int textDebugStatus = 0x7f0a060e;

    public static final int textDefaultGroup = 0x7f0a060f;

    public static final int textEmail = 0x7f0a0610;

    public static final int textEmptyGroups = 0x7f0a0611;

    public static final int textErrorMessage = 0x7f0a0613;

    public static final int textFileInfo = 0x7f0a0614;

    public static final int textFileName = 0x7f0a0615;

    public static final int textFileUploadDetails = 0x7f0a0616;

    public static final int textFileUploadStatus = 0x7f0a0617;

    public static final int textFilesCount = 0x7f0a0618;

    public static final int textGroupDescription = 0x7f0a0619;

    public static final int textGroupManagementSubtitle = 0x7f0a061a;

    public static final int textGroupName = 0x7f0a061b;

    public static final int textGroupStats = 0x7f0a061c;

    public static final int textGroupVisibility = 0x7f0a061d;

    public static final int textHilariousIndicator = 0x7f0a061e;

    public static final int textImageDate = 0x7f0a061f;

    public static final int textImageName = 0x7f0a0620;

    public static final int textImageSize = 0x7f0a0621;

    public static final int textImageTitle = 0x7f0a0622;

    public static final int textLoadingStatus = 0x7f0a0623;

    public static final int textLogoW = 0x7f0a0624;

    public static final int textLogoWhisper = 0x7f0a0625;

    public static final int textMaxFileSize = 0x7f0a0626;

    public static final int textMaxStorage = 0x7f0a0627;

    public static final int textMemberCount = 0x7f0a0628;

    public static final int textMemoryRecordingDuration = 0x7f0a0629;

    public static final int textMemoryRecordingStatus = 0x7f0a062a;

    public static final int textMessage = 0x7f0a062b;

    public static final int textMessageReceived = 0x7f0a062c;

    public static final int textMessageSent = 0x7f0a062d;

    public static final int textNoResults = 0x7f0a062e;

    public static final int textPinnedBy = 0x7f0a062f;

    public static final int textPollCreator = 0x7f0a0630;

    public static final int textPollDescription = 0x7f0a0631;

    public static final int textPollOption = 0x7f0a0632;

    public static final int textPollPercentage = 0x7f0a0633;

    public static final int textPollStatus = 0x7f0a0634;

    public static final int textPollTimeStamp = 0x7f0a0635;

    public static final int textPollTitle = 0x7f0a0636;

    public static final int textPollVoteCount = 0x7f0a0637;

    public static final int textPreviewSiteName = 0x7f0a0638;

    public static final int textPreviewTitle = 0x7f0a0639;

    public static final int textRatingCount = 0x7f0a063a;

    public static final int textReason = 0x7f0a063b;

    public static final int textRecordingDuration = 0x7f0a063c;

    public static final int textRecordingStatus = 0x7f0a063d;

    public static final int textSearchInstructions = 0x7f0a063e;

    public static final int textSearchTitle = 0x7f0a063f;

    public static final int textSecurityStatus = 0x7f0a0640;

    public static final int textSelectedButton = 0x7f0a0641;

    public static final int textSender = 0x7f0a0642;

    public static final int textSenderReceived = 0x7f0a0643;

    public static final int textStats = 0x7f0a0647;

    public static final int textStatusMessage = 0x7f0a0648;

    public static final int textStorageUsed = 0x7f0a0649;

    public static final int textTalkingToLabel = 0x7f0a064a;

    public static final int textTime = 0x7f0a064b;

    public static final int textTimeReceived = 0x7f0a064c;

    public static final int textTimeSent = 0x7f0a064d;

    public static final int textTotalVotes = 0x7f0a064f;

    public static final int textUploader = 0x7f0a0650;

    public static final int textUserRole = 0x7f0a0651;

    public static final int textUsername = 0x7f0a0652;

    public static final int textVideoCount = 0x7f0a0653;

    public static final int textVideoDuration = 0x7f0a0654;

    public static final int textVideoTitle = 0x7f0a0655;

    public static final int textViewCreatedDate = 0x7f0a0656;

    public static final int textViewDeadline = 0x7f0a0657;

    public static final int textViewDescription = 0x7f0a0658;

    public static final int textViewEmail = 0x7f0a0659;

    public static final int textViewFieldDescription = 0x7f0a065a;

    public static final int textViewFieldLabel = 0x7f0a065b;

    public static final int textViewFieldOptions = 0x7f0a065c;

    public static final int textViewFieldType = 0x7f0a065d;

    public static final int textViewFieldValue = 0x7f0a065e;

    public static final int textViewFirstName = 0x7f0a065f;

    public static final int textViewFirstScore = 0x7f0a0660;

    public static final int textViewGroupName = 0x7f0a0661;

    public static final int textViewLabel = 0x7f0a0662;

    public static final int textViewLikedDate = 0x7f0a0663;

    public static final int textViewLikesReceived = 0x7f0a0664;

    public static final int textViewMemberCount = 0x7f0a0665;

    public static final int textViewMessageText = 0x7f0a0666;

    public static final int textViewOptionsHelper = 0x7f0a0667;

    public static final int textViewPosterName = 0x7f0a0668;

    public static final int textViewRequired = 0x7f0a0669;

    public static final int textViewRequiredNote = 0x7f0a066a;

    public static final int textViewRespondent = 0x7f0a066b;

    public static final int textViewResponseCount = 0x7f0a066c;

    public static final int textViewScore = 0x7f0a066d;

    public static final int textViewSecondName = 0x7f0a066e;

    public static final int textViewSecondScore = 0x7f0a066f;

    public static final int textViewStatus = 0x7f0a0670;

    public static final int textViewSubmittedDate = 0x7f0a0671;

    public static final int textViewSurveyDescription = 0x7f0a0672;

    public static final int textViewSurveyTitle = 0x7f0a0673;

    public static final int textViewThirdName = 0x7f0a0674;

    public static final int textViewThirdScore = 0x7f0a0675;

    public static final int textViewTotalLiked = 0x7f0a0676;

    public static final int textViewUsername = 0x7f0a0677;

    public static final int textViewVideoUrl = 0x7f0a0678;

    public static final int textViewVideosPosted = 0x7f0a0679;

    public static final int text_file_count = 0x7f0a067a;

    public static final int text_file_date = 0x7f0a067b;

    public static final int text_file_name = 0x7f0a067c;

    public static final int text_file_size = 0x7f0a067d;

    public static final int text_folder_name = 0x7f0a067e;

    public static final int themeDescription = 0x7f0a0689;

    public static final int themeName = 0x7f0a068a;

    public static final int themePreview = 0x7f0a068b;

    public static final int themeRadioButton = 0x7f0a068c;

    public static final int themeRadioGroup = 0x7f0a068d;

    public static final int thumbnailContainer = 0x7f0a068e;

    public static final int thumbnailImageView = 0x7f0a068f;

    public static final int thumbnailRecyclerView = 0x7f0a0690;

    public static final int timeSelectionLayout = 0x7f0a0692;

    public static final int timeText = 0x7f0a0693;

    public static final int timerFunctionalitySwitch = 0x7f0a0694;

    public static final int titleEdit = 0x7f0a0697;

    public static final int titleEditText = 0x7f0a0698;

    public static final int titleLayout = 0x7f0a0699;

    public static final int titleText = 0x7f0a069a;

    public static final int titleTextView = 0x7f0a069b;

    public static final int toggleAdminButton = 0x7f0a069e;

    public static final int toolbar = 0x7f0a069f;

    public static final int toolbarBoard = 0x7f0a06a0;

    public static final int toolbarLayout = 0x7f0a06a1;

    public static final int topBar = 0x7f0a06a3;

    public static final int topRatedContentCard = 0x7f0a06a5;

    public static final int topRatedContentRecyclerView = 0x7f0a06a6;

    public static final int topToolbar = 0x7f0a06a7;

    public static final int tvAdminNotes = 0x7f0a06b1;

    public static final int tvBandwidthLimit = 0x7f0a06b2;

    public static final int tvBandwidthUsed = 0x7f0a06b3;

    public static final int tvDuration = 0x7f0a06b4;

    public static final int tvFileSize = 0x7f0a06b5;

    public static final int tvGroupName = 0x7f0a06b6;

    public static final int tvRequestDate = 0x7f0a06b7;

    public static final int tvRequestMessage = 0x7f0a06b8;

    public static final int tvRequestedBy = 0x7f0a06b9;

    public static final int tvSender = 0x7f0a06ba;

    public static final int tvStatus = 0x7f0a06bb;

    public static final int tvStorageLimit = 0x7f0a06bc;

    public static final int tvStorageUsed = 0x7f0a06bd;

    public static final int tvTimestamp = 0x7f0a06be;

    public static final int tv_error = 0x7f0a06bf;

    public static final int tv_sender = 0x7f0a06c0;

    public static final int tv_timestamp = 0x7f0a06c1;

    public static final int upcomingEventsRecyclerView = 0x7f0a06c6;

    public static final int updateProfileButton = 0x7f0a06c7;

    public static final int uploadButton = 0x7f0a06c8;

    public static final int uploadDateText = 0x7f0a06c9;

    public static final int uploadHeaderImageButton = 0x7f0a06ca;

    public static final int uploadPermissionSwitch = 0x7f0a06cb;

    public static final int uploadPhotosFab = 0x7f0a06cc;

    public static final int uploadProgressBar = 0x7f0a06cd;

    public static final int uploadProgressContainer = 0x7f0a06ce;

    public static final int uploadProgressText = 0x7f0a06cf;

    public static final int uploadRequestsEmptyView = 0x7f0a06d0;

    public static final int uploadRequestsLayout = 0x7f0a06d1;

    public static final int uploadRequestsRecyclerView = 0x7f0a06d2;

    public static final int uploadStatusText = 0x7f0a06d3;

    public static final int uploaderInfo = 0x7f0a06d4;

    public static final int uploaderText = 0x7f0a06d5;

    public static final int urlEditText = 0x7f0a06d6;

    public static final int usageCountTextView = 0x7f0a06d7;

    public static final int usageIndicatorLayout = 0x7f0a06d8;

    public static final int userAvatar = 0x7f0a06da;

    public static final int userGroupsRecyclerView = 0x7f0a06db;

    public static final int userText = 0x7f0a06dc;

    public static final int usernameEditText = 0x7f0a06dd;

    public static final int usernameText = 0x7f0a06de;

    public static final int usernameTextView = 0x7f0a06df;

    public static final int usersLayout = 0x7f0a06e0;

    public static final int videoContainer = 0x7f0a06e2;

    public static final int videoControlsOverlay = 0x7f0a06e3;

    public static final int videoHilariousIndicatorReceived = 0x7f0a06e4;

    public static final int videoHilariousIndicatorSent = 0x7f0a06e5;

    public static final int videoPreviewContainerReceived = 0x7f0a06e6;

    public static final int videoPreviewContainerSent = 0x7f0a06e7;

    public static final int videoRatingContainerReceived = 0x7f0a06e8;

    public static final int videoRatingContainerSent = 0x7f0a06e9;

    public static final int videoRatingCountReceived = 0x7f0a06ea;

    public static final int videoRatingCountSent = 0x7f0a06eb;

    public static final int videoSourceReceived = 0x7f0a06ec;

    public static final int videoSourceSent = 0x7f0a06ed;

    public static final int videoThumbnail = 0x7f0a06ee;

    public static final int videoThumbnailReceived = 0x7f0a06ef;

    public static final int videoThumbnailSent = 0x7f0a06f0;

    public static final int videoView = 0x7f0a06f1;

    public static final int video_view = 0x7f0a06f3;

    public static final int viewAllActivityButton = 0x7f0a06f4;

    public static final int viewAllEventsButton = 0x7f0a06f5;

    public static final int viewAllRatedContentButton = 0x7f0a06f6;

    public static final int viewFullCalendarButton = 0x7f0a06f7;

    public static final int viewFullGalleryButton = 0x7f0a06f8;

    public static final int viewGroupButton = 0x7f0a06f9;

    public static final int viewPager = 0x7f0a06fa;

    public static final int viewPagerIndicator = 0x7f0a06fb;

    public static final int visibilityBadge = 0x7f0a0702;

    public static final int visibilityIcon = 0x7f0a0703;

    public static final int visibilityTextView = 0x7f0a0704;

    public static final int visibleOnHomepageCheckBox = 0x7f0a0706;

    public static final int visibleOnHomepageCheckbox = 0x7f0a0707;

    public static final int voteIcon = 0x7f0a0709;

    public static final int webView = 0x7f0a070a;

    public static final int webViewPlayer = 0x7f0a070b;

    public static final int webview = 0x7f0a070c;
  }

  public static final class layout {
    private layout() {
    }

    public static final int activity_admin_panel = 0x7f0d001c;

    public static final int activity_call_history = 0x7f0d001d;

    public static final int activity_create_survey = 0x7f0d001e;

    public static final int activity_dashboard = 0x7f0d001f;

    public static final int activity_debugging = 0x7f0d0020;

    public static final int activity_document_viewer = 0x7f0d0021;

    public static final int activity_ephemeral_messaging = 0x7f0d0022;

    public static final int activity_event_creator = 0x7f0d0023;

    public static final int activity_featured_content_viewer = 0x7f0d0024;

    public static final int activity_first_run_setup = 0x7f0d0025;

    public static final int activity_full_calendar = 0x7f0d0026;

    public static final int activity_full_calendar_enhanced = 0x7f0d0027;

    public static final int activity_full_screen_image = 0x7f0d0028;

    public static final int activity_gallery_album = 0x7f0d0029;

    public static final int activity_gallery_detail = 0x7f0d002a;

    public static final int activity_gif_viewer = 0x7f0d002b;

    public static final int activity_group_advanced_settings = 0x7f0d002c;

    public static final int activity_group_links_list = 0x7f0d002d;

    public static final int activity_group_management = 0x7f0d002e;

    public static final int activity_group_pages_list = 0x7f0d002f;

    public static final int activity_group_settings = 0x7f0d0030;

    public static final int activity_image_gallery = 0x7f0d0031;

    public static final int activity_liked_videos = 0x7f0d0032;

    public static final int activity_login = 0x7f0d0033;

    public static final int activity_main = 0x7f0d0034;

    public static final int activity_map = 0x7f0d0035;

    public static final int activity_media_management = 0x7f0d0036;

    public static final int activity_media_viewer = 0x7f0d0037;

    public static final int activity_page_editor = 0x7f0d0038;

    public static final int activity_page_viewer = 0x7f0d0039;

    public static final int activity_pdf_viewer = 0x7f0d003a;

    public static final int activity_photo_gallery = 0x7f0d003b;

    public static final int activity_photo_viewer = 0x7f0d003c;

    public static final int activity_presentation_customization = 0x7f0d003d;

    public static final int activity_profile_advanced_group_management = 0x7f0d003e;

    public static final int activity_register = 0x7f0d003f;

    public static final int activity_security_settings = 0x7f0d0040;

    public static final int activity_simple_wizard = 0x7f0d0041;

    public static final int activity_survey_response = 0x7f0d0042;

    public static final int activity_survey_results = 0x7f0d0043;

    public static final int activity_testing_checklist = 0x7f0d0044;

    public static final int activity_unified_video_player = 0x7f0d0045;

    public static final int activity_video_player = 0x7f0d0046;

    public static final int bottom_sheet_group_members = 0x7f0d0047;

    public static final int breadcrumb_item = 0x7f0d0048;

    public static final int dialog_add_link = 0x7f0d0059;

    public static final int dialog_add_survey_field = 0x7f0d005a;

    public static final int dialog_admin_approval = 0x7f0d005b;

    public static final int dialog_change_password = 0x7f0d005c;

    public static final int dialog_create_album = 0x7f0d005d;

    public static final int dialog_create_folder = 0x7f0d005e;

    public static final int dialog_create_gallery = 0x7f0d005f;

    public static final int dialog_create_group = 0x7f0d0060;

    public static final int dialog_create_link = 0x7f0d0061;

    public static final int dialog_create_poll = 0x7f0d0062;

    public static final int dialog_document_upload = 0x7f0d0063;

    public static final int dialog_document_visibility = 0x7f0d0064;

    public static final int dialog_gif_picker = 0x7f0d0065;

    public static final int dialog_group_feature_management = 0x7f0d0066;

    public static final int dialog_group_quota = 0x7f0d0067;

    public static final int dialog_group_settings = 0x7f0d0068;

    public static final int dialog_lockscreen_ptt_diagnostics = 0x7f0d0069;

    public static final int dialog_memory_bank = 0x7f0d006a;

    public static final int dialog_pdf_viewer = 0x7f0d006b;

    public static final int dialog_poll_response = 0x7f0d006c;

    public static final int dialog_request_file_upload = 0x7f0d006d;

    public static final int dialog_reset_password = 0x7f0d006e;

    public static final int dialog_search = 0x7f0d006f;

    public static final int dialog_status_picker = 0x7f0d0070;

    public static final int dialog_upload_limits = 0x7f0d0071;

    public static final int fragment_admin_management = 0x7f0d007d;

    public static final int fragment_board = 0x7f0d007e;

    public static final int fragment_board_enhanced = 0x7f0d007f;

    public static final int fragment_board_new = 0x7f0d0080;

    public static final int fragment_call_log = 0x7f0d0081;

    public static final int fragment_compliance = 0x7f0d0082;

    public static final int fragment_contacts = 0x7f0d0083;

    public static final int fragment_folder_navigation = 0x7f0d0084;

    public static final int fragment_fullscreen_image_viewer = 0x7f0d0085;

    public static final int fragment_gallery_album = 0x7f0d0086;

    public static final int fragment_group_homepage = 0x7f0d0087;

    public static final int fragment_group_homepage_backup = 0x7f0d0088;

    public static final int fragment_group_homepage_redesigned = 0x7f0d0089;

    public static final int fragment_group_presentation = 0x7f0d008a;

    public static final int fragment_groups = 0x7f0d008b;

    public static final int fragment_incident_report = 0x7f0d008c;

    public static final int fragment_media = 0x7f0d008d;

    public static final int fragment_media_enhanced = 0x7f0d008e;

    public static final int fragment_profile = 0x7f0d008f;

    public static final int fragment_settings = 0x7f0d0090;

    public static final int fragment_settings_advanced = 0x7f0d0091;

    public static final int fragment_settings_appearance = 0x7f0d0092;

    public static final int fragment_settings_audio = 0x7f0d0093;

    public static final int fragment_settings_backup = 0x7f0d0094;

    public static final int fragment_settings_hardware = 0x7f0d0095;

    public static final int fragment_settings_new = 0x7f0d0096;

    public static final int fragment_settings_security = 0x7f0d0097;

    public static final int fragment_status = 0x7f0d0098;

    public static final int item_activity = 0x7f0d0099;

    public static final int item_board = 0x7f0d009a;

    public static final int item_board_file = 0x7f0d009b;

    public static final int item_board_folder = 0x7f0d009c;

    public static final int item_board_media = 0x7f0d009d;

    public static final int item_board_media_small = 0x7f0d009e;

    public static final int item_board_message = 0x7f0d009f;

    public static final int item_board_pin = 0x7f0d00a0;

    public static final int item_breadcrumb = 0x7f0d00a1;

    public static final int item_call_history_detail = 0x7f0d00a2;

    public static final int item_call_log = 0x7f0d00a3;

    public static final int item_chat_bubble = 0x7f0d00a4;

    public static final int item_contact = 0x7f0d00a5;

    public static final int item_contact_request = 0x7f0d00a6;

    public static final int item_contact_request_inbox = 0x7f0d00a7;

    public static final int item_contact_request_outgoing = 0x7f0d00a8;

    public static final int item_error = 0x7f0d00a9;

    public static final int item_featured_content = 0x7f0d00aa;

    public static final int item_featured_page = 0x7f0d00ab;

    public static final int item_field_response = 0x7f0d00ac;

    public static final int item_file_upload_request = 0x7f0d00ad;

    public static final int item_folder = 0x7f0d00ae;

    public static final int item_full_screen_image = 0x7f0d00af;

    public static final int item_gallery_album = 0x7f0d00b0;

    public static final int item_gallery_album_homepage = 0x7f0d00b1;

    public static final int item_gallery_image = 0x7f0d00b2;

    public static final int item_gallery_photo = 0x7f0d00b3;

    public static final int item_gif_preview = 0x7f0d00b4;

    public static final int item_group = 0x7f0d00b5;

    public static final int item_group_admin = 0x7f0d00b6;

    public static final int item_group_document = 0x7f0d00b7;

    public static final int item_group_event = 0x7f0d00b8;

    public static final int item_group_link = 0x7f0d00b9;

    public static final int item_group_management = 0x7f0d00ba;

    public static final int item_group_member = 0x7f0d00bb;

    public static final int item_group_page = 0x7f0d00bc;

    public static final int item_group_search_result = 0x7f0d00bd;

    public static final int item_homepage_link = 0x7f0d00be;

    public static final int item_homepage_page = 0x7f0d00bf;

    public static final int item_image_attachment = 0x7f0d00c0;

    public static final int item_image_thumbnail = 0x7f0d00c1;

    public static final int item_liked_video = 0x7f0d00c2;

    public static final int item_media = 0x7f0d00c3;

    public static final int item_media_document = 0x7f0d00c4;

    public static final int item_media_enhanced = 0x7f0d00c5;

    public static final int item_media_feed_audio = 0x7f0d00c6;

    public static final int item_media_feed_compact = 0x7f0d00c7;

    public static final int item_media_feed_document = 0x7f0d00c8;

    public static final int item_media_feed_folder = 0x7f0d00c9;

    public static final int item_media_feed_image = 0x7f0d00ca;

    public static final int item_media_feed_video = 0x7f0d00cb;

    public static final int item_media_file = 0x7f0d00cc;

    public static final int item_media_gallery = 0x7f0d00cd;

    public static final int item_media_root_folder = 0x7f0d00ce;

    public static final int item_owned_group_management = 0x7f0d00cf;

    public static final int item_photo_gallery = 0x7f0d00d0;

    public static final int item_poll = 0x7f0d00d1;

    public static final int item_poll_option = 0x7f0d00d2;

    public static final int item_rated_content = 0x7f0d00d3;

    public static final int item_security_protocol = 0x7f0d00d4;

    public static final int item_setup_step = 0x7f0d00d5;

    public static final int item_survey_field = 0x7f0d00d6;

    public static final int item_survey_header = 0x7f0d00d7;

    public static final int item_survey_response_field = 0x7f0d00d8;

    public static final int item_survey_response_result = 0x7f0d00d9;

    public static final int item_test_category = 0x7f0d00da;

    public static final int item_test_item = 0x7f0d00db;

    public static final int item_tester = 0x7f0d00dc;

    public static final int item_upload_request = 0x7f0d00dd;

    public static final int item_url_preview = 0x7f0d00de;

    public static final int item_user_admin = 0x7f0d00df;

    public static final int lock_screen_ptt = 0x7f0d00e0;

    public static final int permission_item = 0x7f0d0123;

    public static final int security_status_bar = 0x7f0d0124;

    public static final int setup_step_calendar = 0x7f0d0128;

    public static final int setup_step_permissions = 0x7f0d0129;

    public static final int setup_step_side_button = 0x7f0d012a;

    public static final int setup_step_theme = 0x7f0d012b;

    public static final int setup_step_welcome = 0x7f0d012c;

    public static final int side_button_option_item = 0x7f0d012d;

    public static final int theme_option_item = 0x7f0d012f;
  }

  public static final class menu {
    private menu() {
    }

    public static final int admin_panel_menu = 0x7f0f0000;

    public static final int bottom_navigation_menu = 0x7f0f0001;

    public static final int menu_event_creator = 0x7f0f0002;

    public static final int menu_file_actions = 0x7f0f0003;

    public static final int menu_folder_actions = 0x7f0f0004;

    public static final int menu_gallery_detail = 0x7f0f0005;

    public static final int menu_group_settings = 0x7f0f0006;

    public static final int menu_page_editor = 0x7f0f0007;

    public static final int menu_page_viewer = 0x7f0f0008;

    public static final int menu_photo_gallery = 0x7f0f0009;

    public static final int menu_presentation_customization = 0x7f0f000a;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static final int ic_launcher = 0x7f100000;

    public static final int ic_launcher_round = 0x7f100001;
  }

  public static final class raw {
    private raw() {
    }

    public static final int ptt_arming_sequence = 0x7f120000;

    public static final int ptt_error = 0x7f120001;

    public static final int ptt_start = 0x7f120002;

    public static final int ptt_success = 0x7f120003;

    public static final int ptt_too_short = 0x7f120004;

    public static final int ptt_transmission_failed = 0x7f120005;
  }

  public static final class string {
    private string() {
    }

    public static final int accessibility_service_description = 0x7f13001b;

    public static final int app_name = 0x7f13001d;

    public static final int back_button = 0x7f13001f;

    public static final int back_to_login = 0x7f130020;

    public static final int camera_button = 0x7f130027;

    public static final int cancel = 0x7f130028;

    public static final int confirm_password_hint = 0x7f13003f;

    public static final int create_account_button = 0x7f130040;

    public static final int delete = 0x7f130041;

    public static final int edit = 0x7f130042;

    public static final int email_hint = 0x7f130043;

    public static final int fill_all_fields = 0x7f13007e;

    public static final int hardware_button_summary = 0x7f13007f;

    public static final int hardware_button_title = 0x7f130080;

    public static final int invalid_email = 0x7f130083;

    public static final int login_button = 0x7f130085;

    public static final int login_subtitle = 0x7f130086;

    public static final int login_title = 0x7f130087;

    public static final int logout = 0x7f130088;

    public static final int max_duration_reached = 0x7f1300af;

    public static final int media_gallery = 0x7f1300b0;

    public static final int menu_button = 0x7f1300b1;

    public static final int message_failed = 0x7f1300b2;

    public static final int message_sent = 0x7f1300b3;

    public static final int nav_contacts = 0x7f1300f2;

    public static final int nav_groups = 0x7f1300f3;

    public static final int nav_settings = 0x7f1300f4;

    public static final int network_error = 0x7f1300f5;

    public static final int no_media_found = 0x7f1300f6;

    public static final int offline = 0x7f1300f7;

    public static final int ok = 0x7f1300f8;

    public static final int online = 0x7f1300f9;

    public static final int password_hint = 0x7f1300fa;

    public static final int password_too_short = 0x7f1300fc;

    public static final int passwords_not_match = 0x7f1300fd;

    public static final int permission_required = 0x7f130102;

    public static final int power_button = 0x7f130103;

    public static final int push_to_talk = 0x7f130104;

    public static final int recording = 0x7f130105;

    public static final int recording_error = 0x7f130106;

    public static final int register_button = 0x7f130107;

    public static final int register_title = 0x7f130108;

    public static final int release_to_send = 0x7f130109;

    public static final int save = 0x7f13010a;

    public static final int search = 0x7f13010b;

    public static final int select_button_title = 0x7f130110;

    public static final int select_recipient = 0x7f130111;

    public static final int select_recipient_first = 0x7f130112;

    public static final int settings = 0x7f130113;

    public static final int settings_title = 0x7f130114;

    public static final int talking_to = 0x7f130118;

    public static final int username_hint = 0x7f130119;

    public static final int volume_down = 0x7f13011a;

    public static final int volume_up = 0x7f13011b;

    public static final int welcome_user = 0x7f13011c;
  }

  public static final class style {
    private style() {
    }

    public static final int AlertDialogButton = 0x7f140002;

    public static final int AlertDialogButtonDark = 0x7f140003;

    public static final int BottomNavNoIndicator = 0x7f140121;

    public static final int BottomNavTextActive = 0x7f140122;

    public static final int BottomNavTextInactive = 0x7f140123;

    public static final int ButtonStyle = 0x7f140124;

    public static final int CalendarCustomTheme = 0x7f140125;

    public static final int CalendarDatePickerStyle = 0x7f140126;

    public static final int CalendarDateText = 0x7f140127;

    public static final int CalendarViewStyle = 0x7f140128;

    public static final int CalendarWeekDayText = 0x7f140129;

    public static final int CustomProgressBar = 0x7f14012d;

    public static final int DropdownItemStyle = 0x7f14012f;

    public static final int DropdownListStyle = 0x7f140130;

    public static final int EditTextStyle = 0x7f140131;

    public static final int FABStyle = 0x7f140152;

    public static final int InputFieldStyle = 0x7f140153;

    public static final int MarcusThemeContactText = 0x7f140154;

    public static final int MarcusThemeListText = 0x7f140155;

    public static final int MarcusThemeTextButton = 0x7f140156;

    public static final int MarcusThemeTextPrimary = 0x7f140157;

    public static final int MarcusThemeTextSecondary = 0x7f140158;

    public static final int PTTButtonStyle = 0x7f14016d;

    public static final int PopupMenuStyle = 0x7f14017c;

    public static final int PrimaryButtonStyle = 0x7f14017d;

    public static final int SecondaryButtonStyle = 0x7f14018f;

    public static final int SpinnerStyle = 0x7f1401ce;

    public static final int TextInputStyle = 0x7f14024c;

    public static final int Theme_TelneLor = 0x7f1402b3;

    public static final int Theme_TelneLor_AdminPanel = 0x7f1402b4;

    public static final int Theme_TelneLor_AlertDialog = 0x7f1402b5;

    public static final int Theme_TelneLor_AlertDialog_Dark = 0x7f1402b6;

    public static final int Theme_TelneLor_Dialog_FullScreen = 0x7f1402b7;
  }

  public static final class xml {
    private xml() {
    }

    public static final int accessibility_service_config = 0x7f160000;

    public static final int backup_rules = 0x7f160001;

    public static final int data_extraction_rules = 0x7f160002;

    public static final int file_provider_paths = 0x7f160003;

    public static final int network_security_config = 0x7f160004;
  }
}
