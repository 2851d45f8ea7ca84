/*
 * Shows one category's podcasts in a vertical list whose adapter fetches more pages when the last
 * row is bound. onCreate reads the Category from the intent, sets the title and passes its
 * podcasts and ID to SelectedCategoryAdapter. The adapter shows and hides progressBar around each
 * page request, so progressBar is assigned before the list is attached.
 */
package com.cyronix.app.Acitivities.SelectedCategoryActivity

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cyronix.app.Acitivities.SelectedCategoryActivity.Adapter.SelectedCategoryAdapter
import com.cyronix.app.CustomClasses.selectedCategoryKey
import com.cyronix.app.R
import com.torvirel.cache.CacheV2.Tables.Category

class SelectedCategoryActivity : AppCompatActivity() {
    private var currentCategory: Category? = null
    private lateinit var progressBar : ProgressBar


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selected_category)

        // A missing extra gives null here, and the !! reads below then throw, so the opening
        // screen must put a Category under selectedCategoryKey.
        currentCategory = intent.getParcelableExtra(selectedCategoryKey)
        progressBar = findViewById(R.id.progressBar)

        findViewById<TextView>(R.id.categoryTitle).text = currentCategory!!.categoryName

        val adapter = SelectedCategoryAdapter(
            currentCategory!!.categoryPodcasts,
            this,
            currentCategory!!.categoryID
        )
        val recyclerView = findViewById<RecyclerView>(R.id.categoryRecyclerView)
        recyclerView.adapter = adapter
        findViewById<RecyclerView>(R.id.categoryRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.categoryRecyclerView).adapter!!.notifyDataSetChanged()

    }

    /**
     * The adapter calls this and hideProgressView inside runOnUiThread, so the visibility changes
     * run on the main thread.
     */
    fun showProgressView()
    {
        progressBar.visibility = View.VISIBLE
    }

    fun hideProgressView()
    {
        progressBar.visibility = View.GONE
    }

    fun onBackArrowClick(view : View){
        onBackPressed()
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
}
