/*
 * Hosts the login and registration fragments in one container with horizontal slide animations.
 * Once events are bound, it asks for storage, camera, location and phone permissions.
 */
package com.selretro.wisdom.ui.login

import android.Manifest
import android.majiaqi.lib.common.activity.CommonActivity
import android.os.Bundle
import com.selretro.wisdom.R
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator
import me.yokeyword.fragmentation.anim.FragmentAnimator

class LoginAndRegisterActivity : CommonActivity() {
    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return DefaultHorizontalAnimator()
    }

    override fun contentViewId(): Int {
        return R.layout.comment_activity
    }

    override fun initData() {
    }

    override fun initView(savedInstanceState: Bundle?) {
        // When the fragment stack is restored after recreation, the root fragment already exists,
        // so it is loaded only when none is found.
        val fragmentByTag = findFragment(LoginMainFragment::class.java)
        if (fragmentByTag == null) {
            loadRootFragment(R.id.mContainerView, LoginMainFragment())
        }
    }

    override fun bindEvent() {
        // The grant results are not observed.
        rxPermissions
            .request(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CALL_PHONE
            )
            .subscribe()
    }
}
