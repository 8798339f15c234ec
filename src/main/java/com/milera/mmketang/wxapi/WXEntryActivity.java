/*
 * Reuses EntryActivity's WeChat response handling unchanged under this activity name.
 */
package com.milera.mmketang.wxapi;

public class WXEntryActivity extends EntryActivity {

}
