/*
 * Passes the system splash screen's exit callback, with its view, straight to
 * LaunchReveal.fadeOutSplash.
 */
package net.torsaria.mobile;

import android.window.SplashScreen;
import android.window.SplashScreenView;

public final class SplashExitListener implements SplashScreen.OnExitAnimationListener {
  @Override
  public void onSplashScreenExit(SplashScreenView splashScreenView) {
    LaunchReveal.fadeOutSplash(splashScreenView);
  }
}
