/*
 * Runs the Capacitor bridge edge-to-edge, registering the browser plugin before super.onCreate,
 * when the bridge loads registered plugins.
 */
package com.norretia.autotempest

import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import com.getcapacitor.BridgeActivity
import com.norretia.plugins.browser.BrowserPlugin

class MainActivity : BridgeActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    enableEdgeToEdge()
    registerPlugin(BrowserPlugin::class.java)
    super.onCreate(savedInstanceState)
  }
}
