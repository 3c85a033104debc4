/*
 * Callback contract with one method that receives an int scroll value for scroll-to-top.
 */
package org.velridex.newrock.ui;

public interface ScrollViewListener {
     void onScrollToTop(int scroll);
}
