/*
 * Shows the saved sites in a SitesAdapter with deleting turned on. The list is reloaded from
 * SiteChangeUtil on every resume, so a site saved through SiteSearchActivity appears on return;
 * addSite opens that screen with CHANGING_SITE set. The back key first leaves the adapter's edit
 * mode.
 */
package com.ixravio.healthelife_android.presenter

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.adapter.SitesAdapter
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.application.ApplicationActivity
import com.ixravio.healthelife_android.util.SiteChangeUtil

/**
 * The saved (visited) sites: tapping one signs in to it, a long press lets sites be removed, and "add" searches the
 * server's sites for one to save.
 */
class SiteChangeActivity : ApplicationActivity() {
    private lateinit var adapter: SitesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_site_change)
        setTitle(R.string.site_change_title)
        // The false first argument matches what SiteSearchActivity passes when it is not opened
        // with CHANGING_SITE.
        adapter = SitesAdapter(false, supportFragmentManager)
        adapter.deleteSitesEnabled = true
        adapter.shouldShowSavedSites = true
        findViewById<RecyclerView>(R.id.saved_site_list).also {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
    }

    override fun onResume() {
        super.onResume()
        // Loaded here rather than in onCreate so the selection and the visited sites reflect
        // changes made on screens opened from this one.
        adapter.selectedSite = SiteChangeUtil.getSelectedSiteModel(this)
        adapter.addSites(SiteChangeUtil.getVisitedSites(this))
    }

    fun addSite(view: View) {
        startActivity(Intent(this, SiteSearchActivity::class.java).putExtra(SiteSearchActivity.CHANGING_SITE, true))
    }

    /**
     * With edit mode on, the first back press only turns it off; a second one closes the screen.
     */
    override fun onBackPressed() {
        if (adapter.editMode) {
            adapter.editMode = false
        } else {
            super.onBackPressed()
        }
    }
}
