// Stand-in for Fragmentation's ISupportActivity (only what the base library uses).
package me.yokeyword.fragmentation;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public interface ISupportActivity {
    /** The animator used for fragment start/pop transactions of this activity. */
    FragmentAnimator getFragmentAnimator();

    FragmentAnimator onCreateFragmentAnimator();
}
