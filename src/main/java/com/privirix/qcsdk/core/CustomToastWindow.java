package com.privirix.qcsdk.core;

/**
 * A toast window that draws its view itself, so a custom view always applies to it.
 */
interface CustomToastWindow extends ToastWindow {
}
