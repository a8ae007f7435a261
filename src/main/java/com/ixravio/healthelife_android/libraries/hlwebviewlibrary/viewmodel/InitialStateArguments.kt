/*
 * Bundle keys, used by constant name, read by setInitialStateIfNeeded.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel

enum class InitialStateArguments {
    TITLE_RESOURCE_ID,
    SENDABLE_MESSAGE,
    RECIPIENTS,
    SUBJECT,
    PREVIOUS_MESSAGE_CONTENTS,
    ADDITIONAL_REPLY_CONTACTS
}
