package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.viewmodel

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.Contact
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.ContactList
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.util.CacheHelper
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.model.gson
import com.google.gson.JsonParseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Call
import java.io.File
import java.text.Collator

/**
 * The user's contacts, sorted by name, shared by the messaging screens; cached until the cache
 * folder is invalidated.
 */
class ContactListViewModel : ViewModel() {
    private val contacts = MutableLiveData<List<Contact>>()

    /**
     * The contact request under way, kept so it can be cancelled.
     */
    var apiCall: Call<ContactList>? = null

    fun setObserver(owner: LifecycleOwner, observer: (List<Contact>) -> Unit) {
        contacts.observe(owner) { observer(it) }
    }

    /**
     * An empty list until contacts are first published.
     */
    fun getContactListImmediate(): List<Contact> = contacts.value ?: emptyList()

    /**
     * Sorts [list] by name in the user's language and publishes it.
     */
    suspend fun setContactList(list: List<Contact>, context: Context) {
        // The first configured locale's collation sorts names by that language's rules rather than
        // by character code.
        val collator = Collator.getInstance(context.resources.configuration.locales[0])
        // Sorting runs on the caller's dispatcher. Only the assignment switches to Main, because
        // LiveData.value may only be set there.
        val sorted = list.sortedWith(compareBy(collator) { it.contactName })
        withContext(Dispatchers.Main) {
            contacts.value = sorted
        }
    }

    suspend fun cacheContactList(context: Context) {
        // Nothing is written before a list has been published.
        val list = contacts.value ?: return
        withContext(Dispatchers.IO) {
            // The result is ignored. A failed write leaves no file, so the next getContactList
            // makes a request.
            CacheHelper.cacheFile(getCacheFolder(context), CACHE_FILE, gson.toJson(ContactList(list)))
        }
    }

    /**
     * Publishes the cached contacts; false when there are none.
     */
    suspend fun loadCachedContactList(context: Context): Boolean {
        val cached = withContext(Dispatchers.IO) {
            CacheHelper.getCachedFile(getCacheFolder(context), CACHE_FILE)?.let {
                try {
                    // An unparsable cache counts as none. Cached items are published as stored;
                    // they were saved from the sorted list.
                    gson.fromJson(it, ContactList::class.java)
                } catch (e: JsonParseException) {
                    null
                }
            }
        } ?: return false
        withContext(Dispatchers.Main) {
            contacts.value = cached.items
        }
        return true
    }

    /**
     * The cached contacts if there are any, else a request for them; its answer arrives at the
     * request's listener.
     */
    suspend fun getContactList(context: Context, contactApiLambda: () -> Call<ContactList>) {
        if (!loadCachedContactList(context)) {
            apiCall = contactApiLambda()
        }
    }

    suspend fun invalidateCacheFolder(context: Context) {
        withContext(Dispatchers.IO) {
            // Deletes only the contacts folder; the other messaging caches stay.
            getCacheFolder(context).deleteRecursively()
        }
    }

    /**
     * cacheDir/messaging/contacts.
     */
    private fun getCacheFolder(context: Context) = File(CacheHelper.getMessagingCacheFolder(context), CONTACTS_FOLDER)

    private companion object {
        const val CONTACTS_FOLDER = "contacts"
        const val CACHE_FILE = "contacts.json"
    }
}
