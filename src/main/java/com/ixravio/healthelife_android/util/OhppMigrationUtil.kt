/*
 * Shows a dialog asking the user to move to a separate health portal app. Confirming it launches
 * that app's main activity by explicit package and class name. If the app isn't installed, it
 * opens the app's Play Store listing instead. The negative button only closes the dialog.
 */
package com.ixravio.healthelife_android.util

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import com.ixravio.healthelife_android.R

object OhppMigrationUtil {

    /**
     * Runs only from the dialog's positive-button handler.
     */
    private fun launchOhppPortal(
        context: Context,
        dialog: DialogInterface,
        which: Int
    ) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the launch succeed even when the context is not an
            // Activity.
            context.startActivity(
                Intent(Intent.ACTION_MAIN)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setComponent(
                        ComponentName(
                            "com.oracle.health.portal",
                            "com.oracle.health.portal.MainActivity"
                        )
                    )
            )
        } catch (e: ActivityNotFoundException) {
            // Portal app not installed: send the user to its Play Store listing
            PlayStoreInstance.openPlayStore(
                context,
                PlayStoreInstance.buildPlayStoreURL("com.oracle.health.portal")
            )
        }
    }
    /**
     * The context must be able to show a window, such as an Activity, because the dialog is
     * created and shown immediately.
     */
    fun showMigrationDialog(context: Context) {
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.ohpp_migration_dialog_title))
            .setMessage(context.getString(R.string.ohpp_migration_dialog_body))
            .setPositiveButton(context.getString(R.string.ohpp_migration_dialog_positive_button_text)) { dialog, which ->
                launchOhppPortal(context, dialog, which)
            }
            .setNegativeButton(R.string.ohpp_migration_dialog_negative_button_text, null)
            .create()
            .show()
    }
}
