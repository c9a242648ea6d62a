// Stand-in for Fragmentation's ISupportFragment (only what the base library and app use).
package me.yokeyword.fragmentation;

import android.os.Bundle;

public interface ISupportFragment {
    int RESULT_CANCELED = 0;
    int RESULT_OK = -1;

    /** Called when the fragment becomes visible to the user (resumed, shown, current page). */
    void onSupportVisible();

    void onSupportInvisible();

    /** Return true to consume a back press. */
    boolean onBackPressedSupport();

    void setFragmentResult(int resultCode, Bundle bundle);

    /** Delivered to the starter when a fragment started for result pops. */
    void onFragmentResult(int requestCode, int resultCode, Bundle data);
}
