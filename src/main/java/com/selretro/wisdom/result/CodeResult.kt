/*
 * Declares an empty class with no fields and no BaseResult parent.
 */
package com.selretro.wisdom.result

class CodeResult
