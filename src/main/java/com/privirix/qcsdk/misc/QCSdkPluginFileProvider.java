/*
 * A FileProvider subclass that adds no behaviour of its own.
 */
package com.privirix.qcsdk.misc;

import androidx.core.content.FileProvider;

public class QCSdkPluginFileProvider extends FileProvider {
}
