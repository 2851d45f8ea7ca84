// Stand-in for com.omega_r.libs.omegarecyclerview (OmegaRecyclerView): the app uses it only as a
// RecyclerView, so it is one.
package com.omega_r.libs.omegarecyclerview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class OmegaRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs)
