/*
 * Holds a Team list, empty by default, plus BaseResult's code and msg.
 */
package com.selretro.wisdom.result

import com.selretro.wisdom.empty.Team

class TeamResult : BaseResult() {
    val list: MutableList<Team> = mutableListOf()
}
