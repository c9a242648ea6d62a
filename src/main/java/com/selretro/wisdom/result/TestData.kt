/*
 * Declares an empty singleton object with no members or state.
 */
package com.selretro.wisdom.result

object TestData
