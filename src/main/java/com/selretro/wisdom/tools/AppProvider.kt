/*
 * Subclasses FileProvider with no overrides, adding no behaviour of its own.
 */
package com.selretro.wisdom.tools

import androidx.core.content.FileProvider

class AppProvider : FileProvider()
