/*
 * Widget provider whose only override reports WidgetKind.SURFIK to its WidgetProvider base.
 */
package net.torsaria.mobile;

public final class TorsaRiaSurfikWidget extends WidgetProvider {
  @Override
  public WidgetKind getKind$tauri_plugin_torsaria_mobile_release() {
    return WidgetKind.SURFIK;
  }
}
