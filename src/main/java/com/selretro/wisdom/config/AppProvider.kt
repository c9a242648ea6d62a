/*
 * Reuses FileProvider unchanged under an app-specific class name for content URIs.
 */
package com.selretro.wisdom.config

import androidx.core.content.FileProvider

class AppProvider : FileProvider()
