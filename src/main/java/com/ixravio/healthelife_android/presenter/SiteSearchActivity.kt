/*
 * Lists the server's sites and narrows them as the user types. onCreate builds the adapter, wires
 * the search field to its filter and starts the sites request. This activity is the
 * RequestSitesApiListener: on success the sites fill the adapter, and on failure a message goes to
 * the status line. CHANGING_SITE is the extra that picks the adapter's mode.
 */
package com.ixravio.healthelife_android.presenter

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.adapter.SitesAdapter
import com.ixravio.healthelife_android.interfaces.RequestSitesApiListener
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.application.ApplicationActivity
import com.ixravio.healthelife_android.model.SiteModel
import com.ixravio.healthelife_android.util.SiteChangeUtil

/**
 * Lists the sites the mobile server has for this app; typing filters them by name. Opened to sign in on first run,
 * or with CHANGING_SITE to add a site to the saved sites.
 */
class SiteSearchActivity : ApplicationActivity(), RequestSitesApiListener {
    private lateinit var adapter: SitesAdapter
    private lateinit var searchField: EditText
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_site_search)
        setTitle(R.string.site_search_title)
        // Without the extra, as when started from HealtheLifeUtil.startSiteSearchActivity, the
        // adapter gets false.
        adapter = SitesAdapter(intent.getBooleanExtra(CHANGING_SITE, false), supportFragmentManager)
        adapter.selectedSite = SiteChangeUtil.getSelectedSiteModel(this)
        findViewById<RecyclerView>(R.id.site_list).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
        status = findViewById(R.id.site_search_status)
        searchField = findViewById(R.id.site_search_field)
        searchField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Runs after every edit; a null Editable is passed on as null.
                adapter.filter(s?.toString())
            }
        })
        SiteChangeUtil.requestSites(this)
    }

    override fun onRequestSitesSuccess(sites: List<SiteModel>) {
        status.visibility = View.GONE
        adapter.addSites(sites)
        // Re-applies whatever was typed while the request was pending, so the query also narrows
        // the sites just added.
        adapter.filter(searchField.text.toString())
    }

    override fun onRequestSitesFailure(hasResponse: Boolean) {
        // The status line stays visible and now shows the failure message.
        status.setText(R.string.site_search_failed)
    }

    companion object {
        const val CHANGING_SITE = "changingSite"
    }
}
