/*
 * Lists the regular files of the download directory as text rows in a scroll view, newest modified
 * first, narrowed to names containing the search query when the arguments carry one. Tapping a row
 * hands the file's Uri and a MIME type taken from its extension to a new HLDownLoadListener to
 * open. The list is read once per view creation, so files added later show only when the view is
 * built again.
 */
package com.ixravio.healthelife_android.libraries.hlwebviewlibrary.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.libraries.hldownloadmanagerlib.HLDownLoadListener

/** The files downloaded from the portal, newest first; tapping one opens it. */
class DownloadsFragment : Fragment() {

    /** The query when this list shows search results, else null. */
    val searchQuery: String?
        get() = arguments?.getString(SEARCH_QUERY)

    val isSearchResult: Boolean
        get() = searchQuery != null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // listFiles gives null for a missing or unreadable directory; orEmpty turns that into an
        // empty list and the placeholder row. Directories are skipped, and matching ignores case,
        // so the query "lab" matches "Lab_Results.pdf".
        val files = HLDownLoadListener.getDownloadDirectory(context).listFiles()
            ?.filter { it.isFile && (searchQuery == null || it.name.contains(searchQuery!!, ignoreCase = true)) }
            ?.sortedByDescending { it.lastModified() }.orEmpty()
        if (files.isEmpty()) {
            list.addView(row(inflater, list, getString(R.string.no_downloads)))
        }
        for (file in files) {
            list.addView(row(inflater, list, file.name).apply {
                setOnClickListener {
                    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "*/*"
                    HLDownLoadListener(context, null).openDownloadedFiles(context, Uri.fromFile(file), mimeType)
                }
            })
        }
        return ScrollView(context).apply { addView(list) }
    }

    private fun row(inflater: LayoutInflater, parent: ViewGroup, text: String) =
        (inflater.inflate(android.R.layout.simple_list_item_1, parent, false) as TextView).apply { this.text = text }

    companion object {
        private const val SEARCH_QUERY = "SEARCH_QUERY"

        @JvmStatic
        fun newInstance() = DownloadsFragment()
    }
}
