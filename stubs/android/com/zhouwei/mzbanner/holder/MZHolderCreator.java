// Stand-in for MZBanner's MZHolderCreator (com.zhouwei.mzbanner).
package com.zhouwei.mzbanner.holder;

public interface MZHolderCreator<VH extends MZViewHolder> {
    /** Called once per page: each page gets its own holder. */
    VH createViewHolder();
}
