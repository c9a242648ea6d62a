// Stand-in for Fragmentation's FragmentAnimator; animations are built in code (no anim resources).
package me.yokeyword.fragmentation.anim;

import android.view.animation.Animation;

/** No animation; subclasses supply the animations of start (open) and pop transactions. */
public class FragmentAnimator {

    /**
     * @param open  true for a start transaction, false for a pop
     * @param enter true for the fragment that appears, false for the one that leaves
     * @return the animation, or null for none
     */
    public Animation createAnimation(boolean open, boolean enter) {
        return null;
    }
}
