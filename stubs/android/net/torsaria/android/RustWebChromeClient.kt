// Stand-in for the RustWebChromeClient that Tauri generates: the WebView's chrome client, with the platform's default handling.
package net.torsaria.android

import android.webkit.WebChromeClient

class RustWebChromeClient : WebChromeClient()
