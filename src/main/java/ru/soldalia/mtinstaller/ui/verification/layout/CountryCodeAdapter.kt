/*
 * Fills a spinner with pairs of strings, first the code and second the name. ArrayAdapter inflates
 * and recycles both the closed view and the drop-down rows itself, then showItem overwrites the
 * text view named by textViewResourceId so that each row reads as the code, a space and the name.
 */
package ru.soldalia.mtinstaller.ui.verification.layout

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * Spinner adapter of (country code, country name) pairs; each row shows the code and the name.
 */
class CountryCodeAdapter(
    context: Context,
    resource: Int,
    private val textViewResourceId: Int,
    objects: Array<Pair<String, String>>
) : ArrayAdapter<Pair<String, String>>(context, resource, textViewResourceId, objects) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return showItem(super.getView(position, convertView, parent), position)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return showItem(super.getDropDownView(position, convertView, parent), position)
    }

    private fun showItem(view: View, position: Int): View {
        // A position with no item keeps the view exactly as the base adapter prepared it.
        val item = getItem(position) ?: return view
        // ArrayAdapter has already written the Pair's toString, such as "(7, X)"; this replaces it
        // with "7 X".
        view.findViewById<TextView>(textViewResourceId).text = "${item.first} ${item.second}"
        return view
    }
}
