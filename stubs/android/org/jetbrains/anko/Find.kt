// Stand-in for Anko's View.find (org.jetbrains.anko:anko-commons), not served by the registry.
package org.jetbrains.anko

import android.view.View
import androidx.annotation.IdRes

inline fun <reified T : View> View.find(@IdRes id: Int): T = findViewById<View>(id) as T
