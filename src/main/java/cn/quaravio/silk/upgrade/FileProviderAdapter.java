/*
 * Subclasses the AndroidX FileProvider unchanged, giving the app its own provider class.
 */
package cn.quaravio.silk.upgrade;

import androidx.core.content.FileProvider;

public class FileProviderAdapter extends FileProvider {}
