/*
 * Wraps one nullable TestEmpty under vertu, so check it for null before use.
 */
package com.selretro.wisdom.result

/**
 * 题库  vertu
 */
class TestDetailResult : BaseResult() {
    var vertu: TestEmpty? = null
}
