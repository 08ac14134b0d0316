/*
 * Widget provider whose only override reports WidgetKind.STATUS_WIDE to its WidgetProvider base.
 */
package net.torsaria.mobile;

public final class TorsaRiaWideWidget extends WidgetProvider {
  @Override
  public WidgetKind getKind$tauri_plugin_torsaria_mobile_release() {
    return WidgetKind.STATUS_WIDE;
  }
}
