/*
 * Supplies the chat notification icon and builds the intent a chat notification opens: the app's
 * launch activity, carrying the action and extras of the chat's own open intent.
 */
package com.fennora.android.gxchat.push;

import android.content.Context;
import android.content.Intent;

import com.fennora.android.gxchat.R;

/** What the chat module's notifications show and open. */
public final class GxChatNotificationCenter {
    private GxChatNotificationCenter() {
    }

    public static int resolveDefaultSmallIcon(Context context) {
        // The context is not used; every call gives the same drawable.
        return R.drawable.ic_gxchat_notification_24;
    }

    /** An intent for the app's launcher activity that carries the GXCHAT_OPEN extras of openIntent. */
    public static Intent buildLaunchIntent(Context context, Intent openIntent) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            // When the package manager gives no launch intent, a main/launcher intent limited to
            // this package stands in.
            launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        }
        if (openIntent != null) {
            if (openIntent.getAction() != null) {
                launch.setAction(openIntent.getAction());
            }
            if (openIntent.getExtras() != null) {
                // All extras of the open intent are copied, not only chat ones.
                launch.putExtras(openIntent.getExtras());
            }
        }
        // NEW_TASK lets a non-activity context start it, and CLEAR_TOP with SINGLE_TOP reuses a
        // running launcher activity instead of stacking a new one.
        return launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
