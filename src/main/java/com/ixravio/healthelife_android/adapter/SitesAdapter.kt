/*
 * Shows a list of sites in a RecyclerView, lets the user search it by name, and gives each row a
 * tap action: delete, open the Play Store, switch site, or log in. The adapter keeps two lists:
 * allSites holds every site and visibleSites holds the rows on screen. Each holder reads the
 * adapter's flags (editMode, selectedSite, changingSite, deleteSitesEnabled) only while it binds,
 * so a flag change shows up only after a notify. In wellness builds, set shouldShowSavedSites
 * before calling addSites or filter, or the list stays empty.
 */
package com.ixravio.healthelife_android.adapter

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.ixravio.healthelife_android.BuildConfig
import com.ixravio.healthelife_android.R
import com.ixravio.healthelife_android.databinding.SiteSearchItemBinding
import com.ixravio.healthelife_android.libraries.hlcommonslib.sharedPreferences.HLSharePreference
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.alertDialog.NativeAlertView
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.extensions.StringExtension
import com.ixravio.healthelife_android.libraries.hlwebviewlibrary.webclients.HLBaseWebViewClient
import com.ixravio.healthelife_android.model.SiteModel
import com.ixravio.healthelife_android.presenter.QuickStartViewActivity
import com.ixravio.healthelife_android.presenter.SiteChangeActivity
import com.ixravio.healthelife_android.util.BuildVar
import com.ixravio.healthelife_android.util.HealtheLifeUtil
import com.ixravio.healthelife_android.util.PlayStoreInstance
import com.ixravio.healthelife_android.util.SiteChangeUtil
import com.google.android.material.snackbar.Snackbar

class SitesAdapter @JvmOverloads constructor(private val changingSite: Boolean = false, var fragmentManager: FragmentManager? = null) : RecyclerView.Adapter<SitesAdapter.SiteViewHolder>() {

    private val allSites: MutableList<SiteModel> = ArrayList()

    /**
     * This is a separate list from allSites and starts empty. Adapter positions index into this
     * list, not into allSites.
     */
    private var visibleSites: MutableList<SiteModel> = allSites.toMutableList()

    /**
     * Read only during bind, where it adds a long-press that turns on edit mode.
     */
    var deleteSitesEnabled = false

    /**
     * Compared with == (equals) to mark the primary row and to stop that site from being removed.
     */
    var selectedSite: SiteModel = SiteModel()

    var shouldShowSavedSites = false

    /**
     * The setter rebinds every row, so each holder swaps its buttons and click listener for the
     * new mode.
     */
    var editMode: Boolean = false
        set(editMode) {
            field = editMode
            notifyDataSetChanged()
        }

    /**
     * Stays false while a row binds, so a filter call made during binding skips
     * notifyDataSetChanged.
     */
    var onBindComplete = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SiteViewHolder {
        val binding = SiteSearchItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SiteViewHolder(binding, this)
    }

    override fun onBindViewHolder(holder: SiteViewHolder, position: Int) {
        onBindComplete = false
        holder.bindData(visibleSites[position])
        onBindComplete = true
    }

    /**
     * Replaces the full list, then rebuilds the visible list with no query.
     */
    fun addSites(sites: List<SiteModel>) {
        allSites.clear()
        allSites.addAll(sites)
        filter(null)
        notifyDataSetChanged()
    }

    fun clear() {
        allSites.clear()
        visibleSites.clear()
        notifyDataSetChanged()
    }

    /**
     * Each call matches against allSites, not the current visible list, so a longer or shorter
     * query always starts from the full set. The match is a case-insensitive substring test on the
     * name: "care" matches "HealthCare North". A null or empty query shows every site, except in a
     * wellness build with shouldShowSavedSites false, where it shows none.
     */
    fun filter(query: String?) {
        visibleSites.clear()

        if (query?.isNotEmpty() == true) {
            // for filtering searches
            val lowerCaseQuery = query.lowercase()
            val matches = allSites.filter { it.name.lowercase().contains(lowerCaseQuery) }
            visibleSites.addAll(matches)

        } else if (!BuildConfig.IS_WELLNESS_APP || shouldShowSavedSites) {
            // Non-wellness apps show ALL sites
            // Wellness app just shows saved sites
            // default case
            visibleSites.addAll(allSites)
        }

        if (onBindComplete) {
            // prevents java.lang.IllegalStateException: Cannot call this method while RecyclerView is computing a layout or scrolling
            this.notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return visibleSites.size
    }

    /**
     * Only the visible list is cleared. allSites is kept, so a later filter call can bring the
     * rows back.
     */
    fun hideSitesForWellness() {
        visibleSites.clear()
        notifyDataSetChanged()
    }

    /**
     * Keeps a reference to the adapter so it can read its flags and edit both lists. The
     * NativeAlertListener callbacks below handle the buttons of the onboarding alert built in
     * onSiteSelected.
     */
    class SiteViewHolder(private val binding: SiteSearchItemBinding, private val adapter: SitesAdapter) : RecyclerView.ViewHolder(binding.root), NativeAlertView.NativeAlertListener {

        fun bindData(site: SiteModel) {
            binding.title.text = site.name
            // The base URL is set only in non-wellness builds.
            if (!BuildConfig.IS_WELLNESS_APP) {
                binding.baseUrl.text = site.baseUrl
            }

            if (site == adapter.selectedSite) {
                binding.primarySite.visibility = View.VISIBLE
            } else {
                binding.primarySite.visibility = View.GONE
            }

            if (adapter.editMode) {
                itemView.setOnClickListener(null)

                binding.deleteButton.visibility = View.VISIBLE
                // For the selected site, the dialog has no Cancel button and its OK button deletes
                // nothing (shouldDeleteSite is false).
                itemView.setOnClickListener { v: View ->
                    if (site == adapter.selectedSite) {
                        showConfirmDialog(adapter, itemView, R.string.CANNOT_REMOVE_SITE_TITLE, R.string.CANNOT_REMOVE_SITE_BODY, R.string.OK, false)

                    } else {
                        showConfirmDialog(adapter, itemView, R.string.REMOVE_SITE_TITLE, R.string.REMOVE_SITE_BODY, R.string.DELETE, true)
                    }
                }
                binding.downloadButton.visibility = View.GONE
                binding.arrow.visibility = View.GONE

            } else {
                binding.deleteButton.visibility = View.GONE

                if (adapter.changingSite) {
                    // A bundleId that differs from this app's applicationId means the site belongs
                    // to another app. Such rows show the download button and open the Play Store,
                    // whatever changingSite is.
                    if (BuildVar().applicationId != site.bundleId) {
                        bindDownloadClick(itemView, site.bundleId)
                    } else {
                        bindSiteSwitchClick(itemView, adapter, site)
                    }
                } else {
                    if (BuildVar().applicationId != site.bundleId) {
                        bindDownloadClick(itemView, site.bundleId)
                    } else {
                        bindLoginClick(itemView, site)
                    }
                }
            }

            // This runs in both modes, so a long-press on any row can turn on edit mode.
            if (adapter.deleteSitesEnabled) {
                itemView.setOnLongClickListener { v: View -> enterEditMode(v) }
            }
        }

        private fun bindSiteSwitchClick(itemView: View, adapter: SitesAdapter, site: SiteModel) {
            binding.downloadButton.visibility = View.GONE
            binding.arrow.visibility = View.VISIBLE

            itemView.setOnClickListener { switchSiteAndOpen(site, itemView, adapter, it) }
        }

        /**
         * Saves the site as visited and leaves edit mode before starting SiteChangeActivity. The
         * hosting activity is finished only when the view's context is an Activity.
         */
        private fun switchSiteAndOpen(site: SiteModel, itemView: View, adapter: SitesAdapter, v: View) {
            SiteChangeUtil.saveCurrentSiteToVisitedSites(site, itemView.context)
            adapter.editMode = false
            itemView.context.startActivity(Intent(itemView.context, SiteChangeActivity::class.java))
            // The saved sites (singleTask) come back to the front: the search that added this site is done.
            (itemView.context as? Activity)?.finish()
        }

        /**
         * Returns true to consume the long-press, so the regular click listener does not also
         * fire.
         */
        private fun enterEditMode(v: View): Boolean {
            adapter.editMode = true
            return true
        }

        private fun bindDownloadClick(itemView: View, appId: String) {
            binding.arrow.visibility = View.GONE
            binding.downloadButton.visibility = View.VISIBLE

            itemView.setOnClickListener { openPlayStore(itemView, appId, it) }
        }

        /**
         * The dialog can be cancelled by tapping outside or by Back. A Cancel button is added only
         * when the positive button would delete the site.
         */
        private fun showConfirmDialog(adapter: SitesAdapter, itemView: View, title: Int, message: Int, buttonText: Int, shouldDeleteSite: Boolean) {
            val builder = AlertDialog.Builder(itemView.rootView.context, R.style.Theme_Custom_Light_Dialog)
            builder.setTitle(title)
            builder.setMessage(message)

            builder.setPositiveButton(buttonText) { dialog, which ->
                deleteSiteAndSave(shouldDeleteSite, adapter, itemView)
            }

            builder.setCancelable(true)
            if (shouldDeleteSite) {
                builder.setNegativeButton(R.string.CANCEL) { dialog, which -> onCancelDialog(dialog, which) }
            }

            builder.create()
            builder.show()
        }

        /**
         * adapterPosition is read when the button is tapped. If the list holds equal sites, remove
         * takes out the first equal one in allSites. With shouldDeleteSite false, nothing happens.
         */
        private fun deleteSiteAndSave(shouldDeleteSite: Boolean, adapter: SitesAdapter, itemView: View) {
            if (shouldDeleteSite) {
                // Removes the site from the visible and the full list; the visited sites are saved
                // from the full list, so sites a search hides are kept.
                adapter.allSites.remove(adapter.visibleSites.removeAt(adapterPosition))
                adapter.notifyItemRemoved(adapterPosition)

                // Saves the full list, so sites the current search hides are not lost.
                SiteChangeUtil.saveVisitedSites(adapter.allSites, itemView.context)
            }
        }

        private fun onCancelDialog(dialog: DialogInterface, which: Int) {
        }

        /**
         * Builds the store URL from the bundle id of the tapped row.
         */
        private fun openPlayStore(itemView: View, appId: String, v: View) {
            val playStoreURL = PlayStoreInstance.buildPlayStoreURL(appId)
            PlayStoreInstance.openPlayStore(itemView.context, playStoreURL)
        }

        private fun bindLoginClick(itemView: View, site: SiteModel) {
            binding.downloadButton.visibility = View.GONE
            binding.arrow.visibility = View.VISIBLE

            itemView.setOnClickListener { onSiteSelected(site, itemView, this, it) }
        }

        /**
         * The site is stored as selected before any branch runs. With a session cookie, tapping
         * the current site only shows a Snackbar, while tapping another site sets the biometrics
         * prompt flag, clears the session and opens quick start. With no cookie and no realmId,
         * the main web view opens. Otherwise the onboarding alert is shown once per baseUrl when
         * an onboardingUrl and a fragmentManager exist. If not, the login web view starts.
         */
        private fun onSiteSelected(site: SiteModel, itemView: View, holder: SiteViewHolder, v: View) {
            SiteChangeUtil.setSelectedSiteModel(site, itemView.context)
            if (HLBaseWebViewClient.isCloudSessionCookiePresent) {
                if (site == holder.adapter.selectedSite) {
                    Snackbar.make(itemView, itemView.context.getString(R.string.LOGGED_IN_MESSAGE), Snackbar.LENGTH_LONG).show()

                } else {
                    QuickStartViewActivity.shouldPromptForBiometrics = true
                    HealtheLifeUtil.performSessionCleanUp()
                    HealtheLifeUtil.startQuickStartActivity(itemView.context)
                }
            } else if (site.realmId.isNullOrEmpty()) {
                SiteChangeUtil.saveCurrentSiteToVisitedSites(site, itemView.context)
                HealtheLifeUtil.startMainWebViewActivity(false, itemView.context)
            } else {
                SiteChangeUtil.saveCurrentSiteToVisitedSites(site, itemView.context)
                if (StringExtension.isNotNullOrEmpty(site.onboardingUrl)
                        && holder.adapter.fragmentManager != null
                        && !HLSharePreference.getHasOnboardingAlertShown(site.baseUrl, itemView.context)) {
                    HealtheLifeUtil.buildOnboardingAlert(holder, itemView.context).showAllowingStateLoss(holder.adapter.fragmentManager!!, "ONBOARDING_DIALOG")

                } else {
                    HealtheLifeUtil.startLoginWebViewActivity(itemView.context, false)
                }
            }
        }

        /**
         * The positive button starts login with true and the negative button starts it with false.
         * Both open the same login web view.
         */
        override fun onPositiveButtonSelected() {
            HealtheLifeUtil.startLoginWebViewActivity(itemView.context, true)
        }

        override fun onNegativeButtonSelected() {
            HealtheLifeUtil.startLoginWebViewActivity(itemView.context, false)
        }

        override fun onNeutralButtonSelected() {
            // do nothing
        }

        override fun onCanceled() {
            // do nothing
        }
    }

}
