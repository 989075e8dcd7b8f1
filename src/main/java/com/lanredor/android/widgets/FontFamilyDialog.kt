/*
 * Built through newInstance: the checked index is kept in the arguments, while the listener and
 * the family list are plain fields set there.
 */
package com.lanredor.android.widgets

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

/**
 * Lists the font families by name, the current one checked; a choice goes to the listener and
 * closes the dialog.
 */
class FontFamilyDialog : DialogFragment() {

    interface SelectionListener {
        fun onItemSelected(index: Int)
    }

    private var listener: SelectionListener? = null
    /**
     * After recreation the listener is null and this default list is used, so a tap then only
     * closes the dialog.
     */
    private var families: List<FontFamily> = FontFamily.all()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setSingleChoiceItems(
                families.map { it.fontName() }.toTypedArray(),
                requireArguments().getInt(SELECTED_INDEX)
            ) { dialog, which ->
                listener?.onItemSelected(which)
                dialog.dismiss()
            }
            .create()

    companion object {
        private const val SELECTED_INDEX = "selectedIndex"

        // selectedIndex and the index the listener gets are positions in families, so SERIF is 1
        // when all() is passed.
        fun newInstance(listener: SelectionListener, families: List<FontFamily>, selectedIndex: Int) =
            FontFamilyDialog().apply {
                this.listener = listener
                this.families = families
                arguments = bundleOf(SELECTED_INDEX to selectedIndex)
            }
    }
}
