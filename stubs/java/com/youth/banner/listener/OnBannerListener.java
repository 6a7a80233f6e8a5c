// Stand-in for banner (com.youth.banner): tap on a page.
package com.youth.banner.listener;

public interface OnBannerListener {
    /** position is the index into the list given to setImages. */
    void OnBannerClick(int position);
}
