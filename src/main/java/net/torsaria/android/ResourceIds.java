/*
 * Android resource identifiers as int constants, in one nested class per resource kind: color,
 * drawable, layout, mipmap, string, style and xml. Code passes them to resource APIs by name.
 * Neither the outer class nor any nested class can be instantiated, because every constructor is
 * private and nothing inside creates an instance.
 */
package net.torsaria.android;

public final class ResourceIds {
  /**
   * The private constructor keeps the holder static-only. The same pattern repeats in each nested
   * class below.
   */
  private ResourceIds() {
  }

  /**
   * Color IDs. Besides the basic black, white, purple and teal shades, there is one background
   * color per launcher icon variant, plus the shared icon foreground and the launch background.
   */
  public static final class color {
    public static final int black = 0x7f060022;
    public static final int purple_200 = 0x7f0603be;
    public static final int purple_500 = 0x7f0603bf;
    public static final int purple_700 = 0x7f0603c0;
    /**
     * Icon background colors come in the variants bot, bunny, cat, new_year, pumpkin, retro and
     * retro_pumpkin. The same set appears again under drawable and mipmap.
     */
    public static final int torsaria_bot_icon_background = 0x7f0603c7;
    public static final int torsaria_bunny_icon_background = 0x7f0603c8;
    public static final int torsaria_cat_icon_background = 0x7f0603c9;
    public static final int torsaria_icon_background = 0x7f0603ca;
    public static final int torsaria_icon_foreground = 0x7f0603cb;
    public static final int torsaria_launch_background = 0x7f0603cc;
    public static final int torsaria_new_year_icon_background = 0x7f0603cd;
    public static final int torsaria_pumpkin_icon_background = 0x7f0603ce;
    public static final int torsaria_retro_icon_background = 0x7f0603cf;
    public static final int torsaria_retro_pumpkin_icon_background = 0x7f0603d0;
    public static final int teal_200 = 0x7f0603e2;
    public static final int teal_700 = 0x7f0603e3;
    public static final int white = 0x7f0603e6;

    private color() {
    }
  }

  /**
   * Drawable IDs. Each icon variant has a plain and a monochrome image, and a launcher foreground
   * and launcher monochrome pair. The logotype, launch icon and launch background are single
   * entries.
   */
  public static final class drawable {
    public static final int ic_launcher_background = 0x7f0801b4;
    public static final int ic_launcher_foreground = 0x7f0801b5;
    public static final int torsaria_bot = 0x7f080229;
    public static final int torsaria_bot_monochrome = 0x7f08022a;
    public static final int torsaria_bunny = 0x7f08022b;
    public static final int torsaria_bunny_monochrome = 0x7f08022c;
    public static final int torsaria_cat = 0x7f08022d;
    public static final int torsaria_cat_monochrome = 0x7f08022e;
    public static final int torsaria_launch_background = 0x7f08022f;
    public static final int torsaria_launch_icon = 0x7f080230;
    public static final int torsaria_launcher_bot_foreground = 0x7f080231;
    public static final int torsaria_launcher_bot_monochrome = 0x7f080232;
    public static final int torsaria_launcher_bunny_foreground = 0x7f080233;
    public static final int torsaria_launcher_bunny_monochrome = 0x7f080234;
    public static final int torsaria_launcher_cat_foreground = 0x7f080235;
    public static final int torsaria_launcher_cat_monochrome = 0x7f080236;
    public static final int torsaria_launcher_foreground = 0x7f080237;
    public static final int torsaria_launcher_monochrome = 0x7f080238;
    public static final int torsaria_launcher_new_year_foreground = 0x7f080239;
    public static final int torsaria_launcher_new_year_monochrome = 0x7f08023a;
    public static final int torsaria_launcher_pumpkin_foreground = 0x7f08023b;
    public static final int torsaria_launcher_pumpkin_monochrome = 0x7f08023c;
    public static final int torsaria_launcher_retro_foreground = 0x7f08023d;
    public static final int torsaria_launcher_retro_monochrome = 0x7f08023e;
    public static final int torsaria_launcher_retro_pumpkin_foreground = 0x7f08023f;
    public static final int torsaria_launcher_retro_pumpkin_monochrome = 0x7f080240;
    public static final int torsaria_logotype = 0x7f080241;
    public static final int torsaria_new_year = 0x7f080242;
    public static final int torsaria_new_year_monochrome = 0x7f080243;
    public static final int torsaria_pumpkin = 0x7f080244;
    public static final int torsaria_pumpkin_monochrome = 0x7f080245;
    public static final int torsaria_retro = 0x7f080246;
    public static final int torsaria_retro_monochrome = 0x7f080247;
    public static final int torsaria_retro_pumpkin = 0x7f080248;
    public static final int torsaria_retro_pumpkin_monochrome = 0x7f080249;
    /**
     * TV banners exist only for the default, bot, bunny, cat, new_year and pumpkin variants. There
     * is no retro or retro_pumpkin banner here.
     */
    public static final int torsaria_tv_banner = 0x7f08024a;
    public static final int torsaria_tv_banner_bot = 0x7f08024b;
    public static final int torsaria_tv_banner_bunny = 0x7f08024c;
    public static final int torsaria_tv_banner_cat = 0x7f08024d;
    public static final int torsaria_tv_banner_new_year = 0x7f08024e;
    public static final int torsaria_tv_banner_pumpkin = 0x7f08024f;

    private drawable() {
    }
  }

  /**
   * A single layout, activity_main.
   */
  public static final class layout {
    public static final int activity_main = 0x7f0c001c;

    private layout() {
    }
  }

  /**
   * Mipmap IDs: the generic ic_launcher set plus one torsaria_launcher entry per icon variant,
   * using the same variant names as the colors and drawables.
   */
  public static final class mipmap {
    public static final int ic_launcher = 0x7f0e0000;
    public static final int ic_launcher_foreground = 0x7f0e0001;
    public static final int ic_launcher_round = 0x7f0e0002;
    public static final int torsaria_launcher = 0x7f0e0003;
    public static final int torsaria_launcher_bot = 0x7f0e0004;
    public static final int torsaria_launcher_bunny = 0x7f0e0005;
    public static final int torsaria_launcher_cat = 0x7f0e0006;
    public static final int torsaria_launcher_new_year = 0x7f0e0007;
    public static final int torsaria_launcher_pumpkin = 0x7f0e0008;
    public static final int torsaria_launcher_retro = 0x7f0e0009;
    public static final int torsaria_launcher_retro_pumpkin = 0x7f0e000a;

    private mipmap() {
    }
  }

  /**
   * Two string IDs, for the app name and the main activity title.
   */
  public static final class string {
    public static final int app_name = 0x7f10001c;
    public static final int main_activity_title = 0x7f100066;

    private string() {
    }
  }

  /**
   * Two theme styles, one for starting and one for desktop.
   */
  public static final class style {
    public static final int Theme_TorsaRia_Starting = 0x7f1102bb;
    public static final int Theme_torsaria_desktop = 0x7f1102bc;

    private style() {
    }
  }

  /**
   * A single XML resource, file_paths.
   */
  public static final class xml {
    public static final int file_paths = 0x7f130000;

    private xml() {
    }
  }
}
