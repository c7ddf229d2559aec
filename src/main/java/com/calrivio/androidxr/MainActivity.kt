package com.calrivio.androidxr

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import com.calrivio.androidxr.core.RuntimeConfig

/** Starts the app; the intent extras `api_base_url` and `world_base_url` point it at a service. */
class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      // Location readers start with the permission, so a grant restarts them.
      registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) recreate() }
          .launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }
    val apiBaseUrl = intent.getStringExtra("api_base_url") ?: RuntimeConfig.API_BASE_URL
    val worldBaseUrl = intent.getStringExtra("world_base_url") ?: RuntimeConfig.WORLD_BASE_URL
    setContent { CalrivioTheme { CalrivioApp(apiBaseUrl, worldBaseUrl) } }
  }
}
