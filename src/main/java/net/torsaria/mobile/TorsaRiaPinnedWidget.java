/*
 * Widget provider whose only override reports WidgetKind.PINNED to its WidgetProvider base.
 */
package net.torsaria.mobile;

public final class TorsaRiaPinnedWidget extends WidgetProvider {
  @Override
  public WidgetKind getKind$tauri_plugin_torsaria_mobile_release() {
    return WidgetKind.PINNED;
  }
}
