/*
 * Holds integer resource ids as constants, one nested holder class per resource kind, so callers
 * write references such as ResourceIds.color.widget_accent. Each value is a static final int set
 * from a literal, which makes it a compile-time constant that javac copies into every class
 * reading it. Editing a number here therefore changes nothing in callers that were already
 * compiled until they are rebuilt. There are no methods and no state, and the plain int type does
 * not tie a value to its kind: only the enclosing holder's name says which kind an id belongs to.
 */
package net.torsaria.mobile;

/**
 * Typed references to generated app resources.
 */
public final class ResourceIds {
  private ResourceIds() {}

  /**
   * Each holder's lowercase name is part of every reference a caller writes. Simple field names
   * repeat across holders, for example surfik_pill in color and drawable, surfik_glow in color and
   * id, widget_background in color and drawable, and widget_recents in id and string. The
   * qualifier alone decides which value is read, and passing the wrong one compiles without
   * complaint.
   */
  public static final class array {
    private array() {}

    public static final int android_wear_capabilities = 2130903040;
  }

  public static final class bool {
    private bool() {}

    public static final int widget_light_system_bars = 2131034115;
  }

  /**
   * Colour ids fall into three prefixed families, native_, surfik_ and widget_, listed in
   * ascending numeric order. The numbers are not contiguous: native_surface_variant is 2131100595,
   * while the next entry, surfik_accent, is 2131100625, a gap of 30. No id may therefore be worked
   * out from another by adding an offset.
   */
  public static final class color {
    private color() {}

    /**
     * Most native_ colours pair a base entry with an on_ entry, such as native_primary with
     * native_on_primary and native_surface with native_on_surface. Edit both halves of a pair
     * together.
     */
    public static final int native_on_primary = 2131100581;
    public static final int native_on_primary_container = 2131100582;
    public static final int native_on_secondary = 2131100583;
    public static final int native_on_secondary_container = 2131100584;
    public static final int native_on_surface = 2131100585;
    public static final int native_on_surface_variant = 2131100586;
    public static final int native_outline = 2131100587;
    public static final int native_primary = 2131100588;
    public static final int native_primary_container = 2131100589;
    public static final int native_secondary = 2131100590;
    public static final int native_secondary_container = 2131100591;
    public static final int native_surface = 2131100592;
    public static final int native_surface_container_high = 2131100593;
    public static final int native_surface_container_low = 2131100594;
    public static final int native_surface_variant = 2131100595;
    public static final int surfik_accent = 2131100625;
    public static final int surfik_doze = 2131100626;
    public static final int surfik_eye = 2131100627;
    public static final int surfik_glow = 2131100628;
    public static final int surfik_on_orb = 2131100629;
    public static final int surfik_orb_ring = 2131100630;
    public static final int surfik_pill = 2131100631;
    public static final int surfik_primary_text = 2131100632;
    public static final int surfik_ring = 2131100633;
    public static final int surfik_secondary_text = 2131100634;
    public static final int surfik_timer_fill = 2131100635;
    public static final int widget_accent = 2131100647;
    public static final int widget_background = 2131100648;
    public static final int widget_globe_tint = 2131100649;
    public static final int widget_on_accent = 2131100650;
    public static final int widget_primary_text = 2131100651;
    public static final int widget_secondary_fill = 2131100652;
    public static final int widget_secondary_text = 2131100653;
    /**
     * There are five status colours: blue, gray, green, orange and yellow. The dot drawables below
     * cover only gray, green, orange and yellow, so a blue status has a colour id here but no
     * matching dot drawable.
     */
    public static final int widget_status_blue = 2131100654;
    public static final int widget_status_gray = 2131100655;
    public static final int widget_status_green = 2131100656;
    public static final int widget_status_orange = 2131100657;
    public static final int widget_status_yellow = 2131100658;
  }

  public static final class dimen {
    private dimen() {}

    public static final int surfik_widget_radius = 2131166208;
  }

  /**
   * Drawables form parallel themed sets. The halloween_, new_year_ and unprefixed widget_ families
   * each have pill_primary, pill_secondary, timer_background and a widget background. The surfik_
   * family has its own timer_background and widget_background, but a single surfik_pill instead of
   * a primary and secondary pair.
   */
  public static final class drawable {
    private drawable() {}

    /**
     * Each seasonal set also holds pieces the other lacks: halloween_moon and halloween_orb_blood
     * here, and new_year_star and new_year_orb_ice further down. The two sets do not line up name
     * for name.
     */
    public static final int halloween_moon = 2131231138;
    public static final int halloween_orb_blood = 2131231139;
    public static final int halloween_pill_primary = 2131231140;
    public static final int halloween_pill_secondary = 2131231141;
    public static final int halloween_timer_background = 2131231142;
    public static final int halloween_widget_background = 2131231143;
    /**
     * The four shortcut icons cover config, connect, disconnect and reconnect, and none of them
     * has a _brand twin.
     */
    public static final int ic_shortcut_config = 2131231167;
    public static final int ic_shortcut_connect = 2131231168;
    public static final int ic_shortcut_disconnect = 2131231169;
    public static final int ic_shortcut_reconnect = 2131231170;
    /**
     * The ic_torsaria_ icons for new_year, pumpkin, retro, retro_pumpkin, surfik and vpn each sit
     * directly before a _brand twin, while qs, router and shortcut have none. A new themed icon
     * keeps this shape only if both entries are added.
     */
    public static final int ic_torsaria_new_year = 2131231171;
    public static final int ic_torsaria_new_year_brand = 2131231172;
    public static final int ic_torsaria_pumpkin = 2131231173;
    public static final int ic_torsaria_pumpkin_brand = 2131231174;
    public static final int ic_torsaria_qs = 2131231175;
    public static final int ic_torsaria_retro = 2131231176;
    public static final int ic_torsaria_retro_brand = 2131231177;
    public static final int ic_torsaria_retro_pumpkin = 2131231178;
    public static final int ic_torsaria_retro_pumpkin_brand = 2131231179;
    public static final int ic_torsaria_router = 2131231180;
    public static final int ic_torsaria_shortcut = 2131231181;
    public static final int ic_torsaria_surfik = 2131231182;
    public static final int ic_torsaria_surfik_brand = 2131231183;
    public static final int ic_torsaria_vpn = 2131231184;
    public static final int ic_torsaria_vpn_brand = 2131231185;
    public static final int new_year_orb_ice = 2131231246;
    public static final int new_year_pill_primary = 2131231247;
    public static final int new_year_pill_secondary = 2131231248;
    public static final int new_year_star = 2131231249;
    public static final int new_year_timer_background = 2131231250;
    public static final int new_year_widget_background = 2131231251;
    /**
     * The retro_ set has its own dots in gray, green, orange and yellow, the same four colours as
     * the widget_dot_ entries at the end of this holder.
     */
    public static final int retro_button = 2131231265;
    public static final int retro_dot_gray = 2131231266;
    public static final int retro_dot_green = 2131231267;
    public static final int retro_dot_orange = 2131231268;
    public static final int retro_dot_yellow = 2131231269;
    public static final int retro_group_box = 2131231270;
    public static final int retro_title = 2131231271;
    public static final int retro_widget_face = 2131231272;
    /**
     * The surfik_, surfik_new_year_ and surfik_pumpkin_ card sets each list the same ten states:
     * asleep, away, closing, dozing, focused, glow, look, open, sad and up. Every card state
     * therefore has an id in all three themes.
     */
    public static final int surfik_card_asleep = 2131231312;
    public static final int surfik_card_away = 2131231313;
    public static final int surfik_card_closing = 2131231314;
    public static final int surfik_card_dozing = 2131231315;
    public static final int surfik_card_focused = 2131231316;
    public static final int surfik_card_glow = 2131231317;
    public static final int surfik_card_look = 2131231318;
    public static final int surfik_card_open = 2131231319;
    public static final int surfik_card_sad = 2131231320;
    public static final int surfik_card_up = 2131231321;
    public static final int surfik_glyph_open = 2131231322;
    public static final int surfik_glyph_power = 2131231323;
    public static final int surfik_glyph_switch = 2131231324;
    /**
     * Each head set has eight states: the card list without dozing and glow. A dozing or glow
     * state has a card id but no head id in any theme.
     */
    public static final int surfik_head_asleep = 2131231325;
    public static final int surfik_head_away = 2131231326;
    public static final int surfik_head_closing = 2131231327;
    public static final int surfik_head_focused = 2131231328;
    public static final int surfik_head_look = 2131231329;
    public static final int surfik_head_open = 2131231330;
    public static final int surfik_head_sad = 2131231331;
    public static final int surfik_head_up = 2131231332;
    public static final int surfik_new_year_card_asleep = 2131231333;
    public static final int surfik_new_year_card_away = 2131231334;
    public static final int surfik_new_year_card_closing = 2131231335;
    public static final int surfik_new_year_card_dozing = 2131231336;
    public static final int surfik_new_year_card_focused = 2131231337;
    public static final int surfik_new_year_card_glow = 2131231338;
    public static final int surfik_new_year_card_look = 2131231339;
    public static final int surfik_new_year_card_open = 2131231340;
    public static final int surfik_new_year_card_sad = 2131231341;
    public static final int surfik_new_year_card_up = 2131231342;
    public static final int surfik_new_year_head_asleep = 2131231343;
    public static final int surfik_new_year_head_away = 2131231344;
    public static final int surfik_new_year_head_closing = 2131231345;
    public static final int surfik_new_year_head_focused = 2131231346;
    public static final int surfik_new_year_head_look = 2131231347;
    public static final int surfik_new_year_head_open = 2131231348;
    public static final int surfik_new_year_head_sad = 2131231349;
    public static final int surfik_new_year_head_up = 2131231350;
    public static final int surfik_orb_blue = 2131231351;
    public static final int surfik_orb_white = 2131231352;
    public static final int surfik_pill = 2131231353;
    public static final int surfik_pumpkin_card_asleep = 2131231354;
    public static final int surfik_pumpkin_card_away = 2131231355;
    public static final int surfik_pumpkin_card_closing = 2131231356;
    public static final int surfik_pumpkin_card_dozing = 2131231357;
    public static final int surfik_pumpkin_card_focused = 2131231358;
    public static final int surfik_pumpkin_card_glow = 2131231359;
    public static final int surfik_pumpkin_card_look = 2131231360;
    public static final int surfik_pumpkin_card_open = 2131231361;
    public static final int surfik_pumpkin_card_sad = 2131231362;
    public static final int surfik_pumpkin_card_up = 2131231363;
    public static final int surfik_pumpkin_head_asleep = 2131231364;
    public static final int surfik_pumpkin_head_away = 2131231365;
    public static final int surfik_pumpkin_head_closing = 2131231366;
    public static final int surfik_pumpkin_head_focused = 2131231367;
    public static final int surfik_pumpkin_head_look = 2131231368;
    public static final int surfik_pumpkin_head_open = 2131231369;
    public static final int surfik_pumpkin_head_sad = 2131231370;
    public static final int surfik_pumpkin_head_up = 2131231371;
    public static final int surfik_timer_background = 2131231372;
    public static final int surfik_widget_background = 2131231373;
    public static final int widget_background = 2131231377;
    public static final int widget_dot_gray = 2131231378;
    public static final int widget_dot_green = 2131231379;
    public static final int widget_dot_orange = 2131231380;
    public static final int widget_dot_yellow = 2131231381;
    public static final int widget_globe = 2131231382;
    public static final int widget_pill_primary = 2131231383;
    public static final int widget_pill_secondary = 2131231384;
    public static final int widget_router = 2131231385;
    public static final int widget_timer_background = 2131231386;
  }

  /**
   * The router_widget_ ids form their own group of action, dot, progress, status and title. This
   * group parallels the unprefixed widget_action, widget_dot, widget_progress, widget_status and
   * widget_title, with distinct values.
   */
  public static final class id {
    private id() {}

    public static final int retro_figure = 2131296642;
    public static final int retro_title_icon = 2131296643;
    public static final int retro_titlebar = 2131296644;
    public static final int router_widget_action = 2131296651;
    public static final int router_widget_dot = 2131296652;
    public static final int router_widget_progress = 2131296653;
    public static final int router_widget_status = 2131296654;
    public static final int router_widget_title = 2131296655;
    public static final int surfik_figure = 2131296720;
    public static final int surfik_glow = 2131296721;
    public static final int surfik_head = 2131296722;
    public static final int widget_action = 2131296791;
    public static final int widget_action_small = 2131296792;
    public static final int widget_balancer_flag = 2131296793;
    public static final int widget_balancer_row = 2131296794;
    public static final int widget_balancer_title = 2131296795;
    public static final int widget_compact_icon = 2131296796;
    public static final int widget_dot = 2131296797;
    public static final int widget_flag = 2131296798;
    public static final int widget_logo = 2131296799;
    public static final int widget_main = 2131296800;
    public static final int widget_moon = 2131296801;
    public static final int widget_progress = 2131296802;
    /**
     * Recent entries have exactly two slots. Each slot has a row, a flag and a title id, with the
     * suffix _1 or _2, so a third slot would need three new ids here.
     */
    public static final int widget_recent_1 = 2131296803;
    public static final int widget_recent_2 = 2131296804;
    public static final int widget_recent_flag_1 = 2131296805;
    public static final int widget_recent_flag_2 = 2131296806;
    public static final int widget_recent_title_1 = 2131296807;
    public static final int widget_recent_title_2 = 2131296808;
    public static final int widget_recents = 2131296809;
    public static final int widget_recents_header = 2131296810;
    public static final int widget_spacer = 2131296811;
    public static final int widget_status = 2131296812;
    public static final int widget_status_row = 2131296813;
    public static final int widget_timer = 2131296814;
    public static final int widget_title = 2131296815;
    public static final int widget_top_spacer = 2131296816;
  }

  /**
   * The retro_, surfik_ and vpn_ layouts each come in full, _compact and _inline forms, while
   * router_widget has a single layout. The surfik_ and vpn_ families add four preview layouts
   * each, including a _wide preview that has no non-preview counterpart.
   */
  public static final class layout {
    private layout() {}

    public static final int retro_widget = 2131492971;
    public static final int retro_widget_compact = 2131492972;
    public static final int retro_widget_inline = 2131492973;
    public static final int router_widget = 2131492974;
    public static final int surfik_widget = 2131492979;
    public static final int surfik_widget_compact = 2131492980;
    public static final int surfik_widget_inline = 2131492981;
    public static final int surfik_widget_preview = 2131492982;
    public static final int surfik_widget_preview_compact = 2131492983;
    public static final int surfik_widget_preview_inline = 2131492984;
    public static final int surfik_widget_preview_wide = 2131492985;
    public static final int vpn_widget = 2131492986;
    public static final int vpn_widget_compact = 2131492987;
    public static final int vpn_widget_inline = 2131492988;
    public static final int vpn_widget_preview = 2131492989;
    public static final int vpn_widget_preview_compact = 2131492990;
    public static final int vpn_widget_preview_inline = 2131492991;
    public static final int vpn_widget_preview_wide = 2131492992;
  }

  /**
   * Many strings come in pairs. Each preview country (france, germany and netherlands) has a name
   * and a _flag entry, and most widget variants have a _name with a matching _description. The two
   * _wide_name entries have no description of their own.
   */
  public static final class string {
    private string() {}

    public static final int automation_shortcut_name = 2131755038;
    public static final int router_widget_description = 2131755206;
    public static final int router_widget_name = 2131755207;
    public static final int torsaria_build_label = 2131755215;
    public static final int torsaria_build_label_version = 2131755216;
    public static final int widget_brand = 2131755217;
    /**
     * The widget_compact_ strings name six actions: connect, disconnect, open, resume, settings
     * and switch. Of these, only connect also has a full-size entry, widget_connect.
     */
    public static final int widget_compact_connect = 2131755218;
    public static final int widget_compact_disconnect = 2131755219;
    public static final int widget_compact_open = 2131755220;
    public static final int widget_compact_resume = 2131755221;
    public static final int widget_compact_settings = 2131755222;
    public static final int widget_compact_switch = 2131755223;
    public static final int widget_connect = 2131755224;
    public static final int widget_connected = 2131755225;
    public static final int widget_disconnected = 2131755226;
    public static final int widget_pinned_description = 2131755227;
    public static final int widget_pinned_name = 2131755228;
    public static final int widget_preview_france = 2131755229;
    public static final int widget_preview_france_flag = 2131755230;
    public static final int widget_preview_germany = 2131755231;
    public static final int widget_preview_germany_flag = 2131755232;
    public static final int widget_preview_netherlands = 2131755233;
    public static final int widget_preview_netherlands_flag = 2131755234;
    public static final int widget_recents = 2131755235;
    public static final int widget_retro_group = 2131755236;
    public static final int widget_sign_in = 2131755237;
    public static final int widget_status_description = 2131755238;
    public static final int widget_status_name = 2131755239;
    public static final int widget_status_wide_name = 2131755240;
    public static final int widget_surfik_description = 2131755241;
    public static final int widget_surfik_name = 2131755242;
    public static final int widget_surfik_pinned_description = 2131755243;
    public static final int widget_surfik_pinned_name = 2131755244;
    public static final int widget_surfik_wide_name = 2131755245;
  }

  public static final class style {
    private style() {}

    public static final int NativeActionTheme = 2131820863;
    public static final int NotificationConfigTheme = 2131820864;
    public static final int TorsaRiaMaterialTheme = 2131820987;
    public static final int WidgetConfigurationTheme = 2131821778;
    public static final int WidgetConfigurationThemeBase = 2131821779;
  }

  /**
   * The xml ids share simple names with layout ids (router_widget, surfik_widget and vpn_widget)
   * but hold different values. For example, layout.router_widget is 2131492974 and
   * xml.router_widget is 2131951621.
   */
  public static final class xml {
    private xml() {}

    public static final int router_widget = 2131951621;
    public static final int share_paths = 2131951622;
    public static final int torsaria_network_security_config = 2131951623;
    /**
     * Entries are ordered by value rather than alphabetically, which is why
     * torsaria_network_security_config comes before surfik_widget. The surfik_ and vpn_ families
     * each have a base, a _pinned and a _wide entry.
     */
    public static final int surfik_widget = 2131951624;
    public static final int surfik_widget_pinned = 2131951625;
    public static final int surfik_widget_wide = 2131951626;
    public static final int vpn_widget = 2131951627;
    public static final int vpn_widget_pinned = 2131951628;
    public static final int vpn_widget_wide = 2131951629;
  }
}
