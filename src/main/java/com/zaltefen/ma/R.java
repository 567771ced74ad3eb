package com.zaltefen.ma;

public final class R {
    private R() {
    }

    public static final class color {
        public static int beyond6m_ink = 2131034145;
        public static int beyond6m_moss = 2131034146;
        public static int ic_launcher_background = 2131034167;
        public static int ma_accent = 2131034168;

        private color() {
        }
    }

    public static final class drawable {
        public static int beyond6m_about_icon = 2131165263;
        public static int ic_notification = 2131165280;
        public static int zaltefen_seal = 2131165282;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_monochrome = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int bowl = 2131558400;
        public static int breath = 2131558401;
        public static int chime = 2131558402;
        public static int drop = 2131558403;
        public static int koto = 2131558404;
        public static int wood = 2131558405;

        private raw() {
        }
    }

    public static final class string {
        public static int about_by = 2131623963;
        public static int about_copyright = 2131623964;
        public static int about_description = 2131623965;
        public static int about_disclaimer = 2131623966;
        public static int about_evidence = 2131623967;
        public static int about_evidence_intro = 2131623968;
        public static int about_inspired = 2131623969;
        public static int about_zaltefen = 2131623970;
        public static int about_license_body = 2131623971;
        public static int about_licenses = 2131623972;
        public static int about_made_by = 2131623973;
        public static int about_privacy = 2131623974;
        public static int about_privacy_body = 2131623975;
        public static int about_role = 2131623976;
        public static int about_strength_expert = 2131623977;
        public static int about_strength_moderate = 2131623978;
        public static int about_strength_strong = 2131623979;
        public static int app_name = 2131623981;
        public static int app_tagline = 2131623982;
        public static int break_accessible = 2131623983;
        public static int break_almost = 2131623984;
        public static int break_back_to_work = 2131623985;
        public static int break_complete = 2131623986;
        public static int break_end_session = 2131623987;
        public static int break_end_session_body = 2131623988;
        public static int break_long = 2131623989;
        public static int break_micro = 2131623990;
        public static int break_next_idea = 2131623991;
        public static int break_paused = 2131623992;
        public static int break_remaining = 2131623993;
        public static int break_resume = 2131623994;
        public static int break_skip = 2131623995;
        public static int break_skip_confirm = 2131623996;
        public static int common_allow = 2131624006;
        public static int common_back = 2131624007;
        public static int common_cancel = 2131624008;
        public static int common_close = 2131624009;
        public static int common_confirm = 2131624010;
        public static int common_done = 2131624011;
        public static int common_hours_short = 2131624012;
        public static int common_minutes_short = 2131624013;
        public static int common_next = 2131624014;
        public static int common_none = 2131624015;
        public static int common_not_now = 2131624016;
        public static int common_off = 2131624017;
        public static int common_ok = 2131624018;
        public static int common_on = 2131624019;
        public static int common_pause = 2131624020;
        public static int common_preview = 2131624021;
        public static int common_reset = 2131624022;
        public static int common_resume = 2131624023;
        public static int common_save = 2131624024;
        public static int common_seconds_short = 2131624025;
        public static int common_skip = 2131624026;
        public static int common_start = 2131624027;
        public static int home_boot_pause = 2131624031;
        public static int home_break_in_progress = 2131624032;
        public static int home_break_now = 2131624033;
        public static int home_idle_body = 2131624034;
        public static int home_idle_title = 2131624035;
        public static int home_next_long = 2131624036;
        public static int home_no_schedule = 2131624037;
        public static int home_notif_banner = 2131624038;
        public static int home_pause = 2131624039;
        public static int home_resume = 2131624040;
        public static int home_start = 2131624041;
        public static int home_status_idle = 2131624042;
        public static int home_status_paused = 2131624043;
        public static int home_status_running = 2131624044;
        public static int home_status_strict = 2131624045;
        public static int home_stop_warning = 2131624275;
        public static int home_strict_on = 2131624046;
        public static int home_tap_to_return = 2131624047;
        public static int home_title = 2131624048;
        public static int home_today_breaks = 2131624049;
        public static int home_today_focus = 2131624050;
        public static int home_today_skipped = 2131624051;
        public static int home_until_long = 2131624052;
        public static int home_until_micro = 2131624053;
        public static int home_welcome_back = 2131624054;
        public static int language_ar = 2131624057;
        public static int language_en = 2131624058;
        public static int language_es = 2131624059;
        public static int language_fr = 2131624060;
        public static int language_ru = 2131624061;
        public static int language_zh = 2131624062;
        public static int notif_action_skip = 2131624122;
        public static int notif_action_snooze = 2131624123;
        public static int notif_action_start = 2131624124;
        public static int notif_channel_breaks = 2131624125;
        public static int notif_channel_session = 2131624126;
        public static int notif_long_body = 2131624127;
        public static int notif_long_title = 2131624128;
        public static int notif_micro_body = 2131624129;
        public static int notif_micro_title = 2131624130;
        public static int notif_next_long = 2131624131;
        public static int notif_next_micro = 2131624132;
        public static int notif_pre_long = 2131624133;
        public static int notif_pre_micro = 2131624134;
        public static int notif_screen_paused = 2131624135;
        public static int notif_service_text = 2131624136;
        public static int notif_strict_body = 2131624137;
        public static int onboarding_background_battery = 2131624138;
        public static int onboarding_background_confirm = 2131624139;
        public static int onboarding_background_failed = 2131624140;
        public static int onboarding_background_hint = 2131624141;
        public static int onboarding_background_instructions = 2131624142;
        public static int onboarding_background_passed = 2131624143;
        public static int onboarding_background_running = 2131624144;
        public static int onboarding_background_settings = 2131624145;
        public static int onboarding_background_test = 2131624146;
        public static int onboarding_background_title = 2131624147;
        public static int onboarding_background_window = 2131624148;
        public static int onboarding_exact_alarm_body = 2131624149;
        public static int onboarding_finish = 2131624150;
        public static int onboarding_language_body = 2131624151;
        public static int onboarding_language_title = 2131624152;
        public static int onboarding_permission_notif = 2131624153;
        public static int onboarding_permission_notif_body = 2131624154;
        public static int onboarding_permission_overlay = 2131624155;
        public static int onboarding_permission_overlay_body = 2131624156;
        public static int onboarding_permission_title = 2131624157;
        public static int onboarding_permission_usage = 2131624158;
        public static int onboarding_permission_usage_body = 2131624159;
        public static int onboarding_permissions_required = 2131624160;
        public static int onboarding_point1 = 2131624161;
        public static int onboarding_point2 = 2131624162;
        public static int onboarding_point3 = 2131624163;
        public static int onboarding_principles = 2131624164;
        public static int onboarding_skip_intro = 2131624165;
        public static int onboarding_welcome_body = 2131624166;
        public static int onboarding_welcome_title = 2131624167;
        public static int permissions_granted = 2131624168;
        public static int permissions_missing_notif = 2131624169;
        public static int permissions_missing_overlay = 2131624170;
        public static int permissions_missing_title = 2131624171;
        public static int permissions_missing_usage = 2131624172;
        public static int permissions_ungranted = 2131624173;
        public static int schedule_collision = 2131624176;
        public static int schedule_decrease = 2131624177;
        public static int schedule_duration = 2131624178;
        public static int schedule_enabled = 2131624179;
        public static int schedule_error_range = 2131624180;
        public static int schedule_error_too_short = 2131624181;
        public static int schedule_hint_duration = 2131624182;
        public static int schedule_hint_interval = 2131624183;
        public static int schedule_increase = 2131624184;
        public static int schedule_interval = 2131624185;
        public static int schedule_long = 2131624186;
        public static int schedule_micro = 2131624187;
        public static int schedule_notice = 2131624188;
        public static int schedule_notice_body = 2131624189;
        public static int schedule_preset = 2131624190;
        public static int schedule_preset_balanced = 2131624191;
        public static int schedule_preset_custom = 2131624192;
        public static int schedule_preset_deep = 2131624193;
        public static int schedule_preset_eyes = 2131624194;
        public static int schedule_reset_cycle = 2131624195;
        public static int schedule_strict = 2131624196;
        public static int schedule_strict_disable_body = 2131624197;
        public static int schedule_strict_honesty = 2131624198;
        public static int schedule_strict_note = 2131624199;
        public static int schedule_strict_off = 2131624200;
        public static int schedule_strict_on = 2131624201;
        public static int schedule_strict_warning_body = 2131624202;
        public static int schedule_strict_warning_title = 2131624203;
        public static int schedule_title = 2131624204;
        public static int settings_about = 2131624207;
        public static int settings_background_alarm_delay = 2131624208;
        public static int settings_background_check = 2131624209;
        public static int settings_background_delivery = 2131624210;
        public static int settings_background_gap = 2131624211;
        public static int settings_background_restricted = 2131624212;
        public static int settings_content_apps = 2131624213;
        public static int settings_content_apps_body = 2131624214;
        public static int settings_display = 2131624215;
        public static int settings_display_fullscreen = 2131624216;
        public static int settings_display_fullscreen_body = 2131624217;
        public static int settings_display_note_android = 2131624218;
        public static int settings_display_note_ios = 2131624219;
        public static int settings_display_window = 2131624220;
        public static int settings_display_window_body = 2131624221;
        public static int settings_end_sound = 2131624222;
        public static int settings_exact_alarm = 2131624223;
        public static int settings_general = 2131624224;
        public static int settings_grant = 2131624225;
        public static int settings_haptics = 2131624226;
        public static int settings_idle = 2131624227;
        public static int settings_idle_body = 2131624228;
        public static int settings_idle_body_ios = 2131624229;
        public static int settings_idle_other_apps = 2131624230;
        public static int settings_idle_restricted = 2131624231;
        public static int settings_idle_threshold = 2131624232;
        public static int settings_keep_screen_on = 2131624233;
        public static int settings_language = 2131624234;
        public static int settings_language_system = 2131624235;
        public static int settings_notif_enabled = 2131624236;
        public static int settings_notifications = 2131624237;
        public static int settings_recommended = 2131624238;
        public static int settings_reduce_motion = 2131624239;
        public static int settings_reset_data = 2131624240;
        public static int settings_reset_data_body = 2131624241;
        public static int settings_reset_data_confirm = 2131624242;
        public static int settings_sound = 2131624243;
        public static int settings_sound_enabled = 2131624244;
        public static int settings_start_on_open = 2131624245;
        public static int settings_start_sound = 2131624246;
        public static int settings_theme = 2131624247;
        public static int settings_theme_paper = 2131624248;
        public static int settings_theme_sumi = 2131624249;
        public static int settings_theme_system = 2131624250;
        public static int settings_title = 2131624251;
        public static int settings_version = 2131624252;
        public static int settings_version_value = 2131624253;
        public static int settings_volume = 2131624254;
        public static int sound_bowl = 2131624255;
        public static int sound_breath = 2131624256;
        public static int sound_chime = 2131624257;
        public static int sound_drop = 2131624258;
        public static int sound_koto = 2131624259;
        public static int sound_none = 2131624260;
        public static int sound_wood = 2131624261;
        public static int stats_days = 2131624265;
        public static int stats_empty = 2131624266;
        public static int stats_focus = 2131624267;
        public static int stats_missed = 2131624268;
        public static int stats_skipped = 2131624269;
        public static int stats_streak = 2131624270;
        public static int stats_taken = 2131624271;
        public static int stats_title = 2131624272;
        public static int stats_today = 2131624273;
        public static int stats_week = 2131624274;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Ma = 2131689750;
        public static int Theme_Ma_BreakFullscreen = 2131689751;
        public static int Theme_Ma_BreakWindow = 2131689752;
        public static int Theme_Ma_Splash = 2131689753;

        private style() {
        }
    }

    public static final class xml {
        public static int locales_config = 2131820544;

        private xml() {
        }
    }
}
