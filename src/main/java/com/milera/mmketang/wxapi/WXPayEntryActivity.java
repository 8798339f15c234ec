/*
 * Reuses EntryActivity's WeChat response handling unchanged under this pay activity name.
 */
package com.milera.mmketang.wxapi;

public class WXPayEntryActivity extends EntryActivity {

}
