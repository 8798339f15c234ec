/*
 * Subclasses the support library FileProvider as is, under its own class name.
 */
package com.milera.plugins.utils;

import android.support.v4.content.FileProvider;

public class WmProvider extends FileProvider {

}
