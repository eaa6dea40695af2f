package com.privirix.qcsdk.share.screen.ui;

import android.app.Activity;

/**
 * 录屏分享界面。分享插件在分享发起后用 instanceof 判断当前界面是否为截屏/录屏分享界面并关闭它；
 * 目前没有入口启动本界面。
 */
public class QCShareVideoScreenActivity extends Activity {
}
