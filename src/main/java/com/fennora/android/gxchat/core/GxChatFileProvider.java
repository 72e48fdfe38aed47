/*
 * Subclasses FileProvider unchanged, adding no members or behavior.
 */
package com.fennora.android.gxchat.core;

import androidx.core.content.FileProvider;

public final class GxChatFileProvider extends FileProvider {
}
