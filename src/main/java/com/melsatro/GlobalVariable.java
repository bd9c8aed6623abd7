/*
 * Static flags that any screen can set or read to request list refreshes.
 */
package com.melsatro;

public class GlobalVariable {

    public static boolean isShouldRefreshPlaylist = false;
    public static boolean isShouldRefreshAllList = false;
    public static boolean isChangeTabOnSetting = false;
}
