/*
 * Carries a nullable User under member, plus BaseResult's code and msg.
 */
package com.selretro.wisdom.result

import com.selretro.wisdom.empty.User

class UserResult : BaseResult() {
    var member: User? = null
}
