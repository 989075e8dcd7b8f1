package com.lanredor.android.widgets

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.lanredor.android.R
import com.lanredor.android.bean.ButtonConfigModel
import com.lanredor.android.data.database.CantookDatabase
import com.lanredor.android.data.database.bean.MPublication
import com.lanredor.android.data.database.bean.MPublicationSubject
import com.lanredor.android.utils.FileDownloadUtilities
import com.lanredor.android.utils.OPDSUtilities
import com.lanredor.android.utils.PublicationOpener
import com.lanredor.android.utils.ToastHelper
import com.lanredor.android.utils.opds.extensions.createClient
import kotlinx.coroutines.launch
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.http.HttpClient
import org.readium.r2.shared.util.http.HttpRequest
import timber.log.Timber

class BookInfoBottomSheetDialogFragment : BaseBottomSheetDialogFragment() {


    private fun checkPublicationDownloadStatus(
        isSecondaryButton: Boolean,
        primaryButtonConfigModel: ButtonConfigModel?,
        publication: Publication
    ) {
        // Runs asynchronously, so the fragment may already be detached. With no activity the
        // coroutine stops and the buttons are left untouched.
        launch {
            val activity = activity ?: return@launch
            val button: TextView = if (isSecondaryButton) {
                deleteButton.visibility = View.VISIBLE
                deleteButton
            } else {
                primaryButton.visibility = View.VISIBLE
                primaryButton
            }

            var publications: List<MPublication> = emptyList()
            // With no config model, publications stays empty and the publication counts as not
            // downloaded. The listener set below then does nothing on click, because its model is
            // null.
            primaryButtonConfigModel?.apply {
                // A cancel-hold button needs no lookup of the stored copy, so the lookup is
                // skipped.
                if (mType == ButtonConfigModel.ButtonType.CANCELHOLD) {
                    button.setOnClickListener(CancelHoldClickListener(this, button))
                    return@launch
                }
                // The stored copy is matched by href. The publication's own self link is
                // preferred, and mLink is used only when no self link is found.
                val selfHref = OPDSUtilities.getInstance(activity).findSelfLink(publication.links) ?: mLink
                publications = CantookDatabase.getInstance(activity)
                    .publicationDao()
                    .findPublicationsByHref(selfHref.href)
            }

            val isPublicationDownloaded = publications.isNotEmpty()

            // On the secondary button, a stored copy marked downloadable falls through to the
            // download branch instead of being opened.
            if (isPublicationDownloaded && (!(isSecondaryButton && publications[0].isDownloadable))) {
                if (isSecondaryButton) {
                    deleteButton.visibility = View.INVISIBLE
                }
                val localPublication = publications[0]
                val publicationOpener = PublicationOpener.getInstance(activity)
                button.text = publicationOpener.getButtonText(primaryButtonConfigModel?.mLink)
                button.setOnClickListener(PublicationOpenClickListener(localPublication))
            } else {
                // While a download for this publication exists, the status layout is shown and no
                // click listener is set here.
                if (FileDownloadUtilities.getInstance(activity).findDownloadModel(publication) != null) {
                    setStatusLayoutVisibleDefaults(false)
                } else {
                    button.setOnClickListener(
                        PrimaryLinkClickListener(primaryButtonConfigModel, button)
                    )
                }
            }
        }
    }

    private fun checkPublicationSampleDownloadStatus(publication: Publication, link: Link) {
        launch {
            val activity = activity ?: return@launch
            // Same href matching as the full publication: the self link first, then the sample
            // link.
            val selfLink = OPDSUtilities.getInstance(activity).findSelfLink(publication.links)
            val availableSampleLink = selfLink ?: link
            val publicationList = CantookDatabase.getInstance(activity).publicationDao().findPublicationsByHref(availableSampleLink.href)
            val isSampleDownloaded = publicationList.isNotEmpty()
            if (isSampleDownloaded) {
                // Only the first matching record is opened when several share the href.
                deleteButton.text = requireActivity().getString(R.string.read_sample)
                deleteButton.setOnClickListener(SampleOpenClickListener(
                    activity,
                    publicationList[0]
                ))
            } else {
                if (FileDownloadUtilities.getInstance(activity).findDownloadModel(
                        publication
                    ) != null
                ) {
                    setStatusLayoutVisibleDefaults(false)
                } else {
                    // The download uses the given sample link, not the self link used for the
                    // lookup above.
                    deleteButton.setOnClickListener(SampleDownloadClickListener(link))
                }
            }
        }
    }

    private inner class CancelHoldClickListener(
        private val model: ButtonConfigModel,
        private val textView: TextView
    ): View.OnClickListener {

        override fun onClick(view: View) {
            lifecycleScope.launch {
                textView.text = getString(R.string.cancel_hold_progress)
                val context = requireContext()
                val client = HttpClient.createClient(
                    context = context,
                    adobeDRMRequired = true,
                )
                val request = HttpRequest(
                    url = model.mLink.href,
                    method = HttpRequest.Method.DELETE
                )
                val response = client.fetch(request)
                // A failure restores the original label so the user can try again, and the sheet
                // stays open.
                if (response.isFailure) {
                    val throwable = response.exceptionOrNull()!!
                    Timber.e(throwable)
                    ToastHelper.showError(
                        context = context,
                        throwable = throwable,
                        defaultResId = R.string.cancel_hold_failed
                    )
                    textView.text = getString(R.string.cancel_hold)
                }
                // Only a successful DELETE dismisses the sheet.
                if (response.isSuccess) {
                    response.getOrThrow()
                    ToastHelper.showMessage(
                        context = context,
                        message = getString(R.string.cancel_hold_success)
                    )
                    dismiss()
                }
            }

        }

    }

    private inner class PrimaryLinkClickListener(
        private val model: ButtonConfigModel?,
        private val textView: TextView
    ): View.OnClickListener {

        override fun onClick(view: View) {
            model?.let {
                remoteLayout.visibility = View.GONE
                onLinkResolved(model.mLink)
            }
        }

    }

    private inner class PublicationOpenClickListener(
        private val publication: MPublication
    ): View.OnClickListener {

        override fun onClick(view: View) {
            activity?.let {
                PublicationOpener.getInstance(it).open(
                    activity = it,
                    publication = publication
                )
            }
        }

    }

    /**
     * Not inner: it holds the activity captured when the listener was built, not the fragment's
     * current one.
     */
    private class SampleOpenClickListener(
        private val activity: FragmentActivity,
        private val publication: MPublication
    ): View.OnClickListener {

        override fun onClick(view: View) {
            PublicationOpener.getInstance(activity).open(
                activity = activity,
                publication = publication
            )
        }

    }

    private inner class SampleDownloadClickListener(
        private val link: Link
    ): View.OnClickListener {

        override fun onClick(view: View) {
            onLinkResolved(link)
            remoteLayout.visibility = View.GONE
        }

    }

    private inner class SubjectSelectionCallback : (MaterialDialog, IntArray, List<CharSequence>) -> Unit {

        override fun invoke(dialog: MaterialDialog, indices: IntArray, text: List<CharSequence>) {
            // The new choice replaces the previous selection entirely. The indices are positions
            // in allSubjects.
            selectedSubjects.clear()
            for (selectedIndex in indices) {
                selectedSubjects.add(allSubjects[selectedIndex])
            }
            val subjectsList = ArrayList<MPublicationSubject>()
            // With no indices, this range is empty, so an empty list is passed to saveSubjects.
            for (i in 0..selectedSubjects.size - 1) {
                subjectsList.add(
                    MPublicationSubject(
                        publicationId = publicationId,
                        subjectId = selectedSubjects[i].id
                    )
                )
            }
            // The sheet is dismissed whether the save succeeds or fails. Only the shown message
            // differs.
            launch {
                try {
                    CantookDatabase.getInstance(requireActivity()).publicationSubjectDao().saveSubjects(
                        publicationId,
                        subjectsList
                    )
                    showEditSubjectsSuccess()
                    dismiss()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    showEditSubjectsFailed()
                    dismiss()
                }
            }
        }

    }

}
