package com.bribetro.nudexa;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary                                     = 0x7f060031;
    public static int notification_icon_color                          = 0x7f0603b4;
    public static int splashscreen_background                          = 0x7f0603c4;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background                          = 0x7f0800fb;
    public static int node_modules_exporouter_assets_arrow_down            = 0x7f080191;
    public static int node_modules_exporouter_assets_arrow_right           = 0x7f080192;
    public static int node_modules_exporouter_assets_checkmark             = 0x7f080193;
    public static int node_modules_exporouter_assets_error                 = 0x7f080194;
    public static int node_modules_exporouter_assets_file                  = 0x7f080195;
    public static int node_modules_exporouter_assets_forward               = 0x7f080196;
    public static int node_modules_exporouter_assets_pkg                   = 0x7f080197;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backicon    = 0x7f080198;
    public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask    = 0x7f080199;
    public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon    = 0x7f08019a;
    public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon    = 0x7f08019b;
    public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon    = 0x7f08019c;
    public static int node_modules_exporouter_assets_sitemap               = 0x7f08019d;
    public static int node_modules_exporouter_assets_unmatched             = 0x7f08019e;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backicon    = 0x7f08019f;
    public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask    = 0x7f0801a0;
    public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon    = 0x7f0801a1;
    public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon    = 0x7f0801a2;
    public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon    = 0x7f0801a3;
    public static int notification_icon                               = 0x7f0801ab;
    public static int rn_edit_text_material                           = 0x7f0801b6;
    public static int splashscreen_logo                               = 0x7f0801b8;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port                     = 0x7f0b0049;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher                                     = 0x7f100000;
    public static int ic_launcher_round                               = 0x7f100001;
    public static int nudexa_launcher                                 = 0x7f100002;

    private mipmap() {}
  }

  public static final class plurals {
    public static int notification_advance_days                        = 0x7f110003;
    public static int notification_advance_hours                       = 0x7f110004;
    public static int notification_advance_minutes                     = 0x7f110005;

    private plurals() {}
  }

  public static final class raw {
    public static int assets_sounds_fanfare                           = 0x7f120000;
    public static int assets_sounds_sound_01_reminder                 = 0x7f120001;
    public static int assets_sounds_sound_01_tritone                  = 0x7f120002;
    public static int assets_sounds_sound_02_chime                    = 0x7f120003;
    public static int assets_sounds_sound_02_note                     = 0x7f120004;
    public static int assets_sounds_sound_05_done                     = 0x7f120005;
    public static int assets_sounds_sound_06_complete                 = 0x7f120006;
    public static int assets_sounds_sound_07_event                    = 0x7f120007;
    public static int assets_sounds_sound_08_attention                = 0x7f120008;
    public static int assets_sounds_sparkle                           = 0x7f120009;
    public static int fanfare                                         = 0x7f12000a;
    public static int keep                                            = 0x7f12000c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_antdesign    = 0x7f12000d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_entypo    = 0x7f12000e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_evilicons    = 0x7f12000f;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_feather    = 0x7f120010;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome    = 0x7f120011;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands    = 0x7f120012;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_regular    = 0x7f120013;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_solid    = 0x7f120014;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_brands    = 0x7f120015;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_regular    = 0x7f120016;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome6_solid    = 0x7f120017;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontisto    = 0x7f120018;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_foundation    = 0x7f120019;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons    = 0x7f12001a;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialcommunityicons    = 0x7f12001b;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_materialicons    = 0x7f12001c;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_octicons    = 0x7f12001d;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_simplelineicons    = 0x7f12001e;
    public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_zocial    = 0x7f12001f;
    public static int node_modules_expogooglefonts_materialsymbols_100thin_materialsymbols_100thin    = 0x7f120020;
    public static int node_modules_expogooglefonts_materialsymbols_200extralight_materialsymbols_200extralight    = 0x7f120021;
    public static int node_modules_expogooglefonts_materialsymbols_300light_materialsymbols_300light    = 0x7f120022;
    public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular    = 0x7f120023;
    public static int node_modules_expogooglefonts_materialsymbols_500medium_materialsymbols_500medium    = 0x7f120024;
    public static int node_modules_expogooglefonts_materialsymbols_600semibold_materialsymbols_600semibold    = 0x7f120025;
    public static int node_modules_expogooglefonts_materialsymbols_700bold_materialsymbols_700bold    = 0x7f120026;
    public static int sound_01_reminder                               = 0x7f120027;
    public static int sound_01_tritone                                = 0x7f120028;
    public static int sound_02_chime                                  = 0x7f120029;
    public static int sound_02_note                                   = 0x7f12002a;
    public static int sound_05_done                                   = 0x7f12002b;
    public static int sound_06_complete                               = 0x7f12002c;
    public static int sound_07_event                                  = 0x7f12002d;
    public static int sound_08_attention                              = 0x7f12002e;
    public static int sparkle                                         = 0x7f12002f;

    private raw() {}
  }

  public static final class string {
    public static int app_name                                        = 0x7f130021;
    public static int notification_action_complete                     = 0x7f13018b;
    public static int notification_action_one_hour                     = 0x7f13018c;
    public static int notification_action_ten_minutes                  = 0x7f13018d;
    public static int notification_action_tomorrow                     = 0x7f13018e;
    public static int notification_advance_body                        = 0x7f13018f;
    public static int notification_channel_advance                     = 0x7f130190;
    public static int notification_channel_advance_description         = 0x7f130191;
    public static int notification_channel_important                   = 0x7f130192;
    public static int notification_channel_important_description       = 0x7f130193;
    public static int notification_channel_normal                      = 0x7f130194;
    public static int notification_channel_normal_description          = 0x7f130195;
    public static int notification_channel_persistent                  = 0x7f130196;
    public static int notification_channel_persistent_description      = 0x7f130197;
    public static int notification_scheduled_for                       = 0x7f130198;
    public static int react_native_dev_server_ip                       = 0x7f1301a5;

    private string() {}
  }

  public static final class style {
    public static int AppTheme                                        = 0x7f14000d;
    public static int Theme_App_SplashScreen                          = 0x7f140283;
    public static int Theme_FullScreenDialog                          = 0x7f1402a4;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules                                    = 0x7f160000;
    public static int data_extraction_rules                           = 0x7f160002;
    public static int update_file_paths                               = 0x7f16000b;

    private xml() {}
  }
}
