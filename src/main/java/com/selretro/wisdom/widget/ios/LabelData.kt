/*
 * Abstract base for sheet items, whose subclasses supply id, name and resource.
 */
package com.selretro.wisdom.widget.ios

abstract class LabelData : SheetModel {
}
