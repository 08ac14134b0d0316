/*
 * Widget provider whose only override reports WidgetKind.SURFIK_WIDE to its WidgetProvider base.
 */
package net.torsaria.mobile;

public final class TorsaRiaSurfikWideWidget extends WidgetProvider {
  @Override
  public WidgetKind getKind$tauri_plugin_torsaria_mobile_release() {
    return WidgetKind.SURFIK_WIDE;
  }
}
