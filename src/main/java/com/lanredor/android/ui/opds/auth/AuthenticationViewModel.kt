/*
 * Holds UI state for an authentication screen and forwards the user's cancel, retry and login
 * actions to an optional AuthenticationController. Each action sets loading to true, and title,
 * loading and finished are exposed read-only as LiveData. The Factory passes the controller and
 * interaction into the constructor, which the default ViewModel creation could not do.
 */
package com.lanredor.android.ui.opds.auth

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AuthenticationViewModel(
  private val controller: AuthenticationController?,
  val interaction: AuthenticationController.AuthenticationInteraction?,
) : ViewModel() {

  private val mutableTitle: MutableLiveData<String?> = MutableLiveData(null)
  private val mutableLoading: MutableLiveData<Boolean> = MutableLiveData(false)

  val title: LiveData<String?> get() = mutableTitle
  val loading: LiveData<Boolean> get() = mutableLoading
  private val mutableFinished: MutableLiveData<Boolean> = MutableLiveData(false)
  val isFinished: LiveData<Boolean> get() = mutableFinished

  fun cancel() {
    controller?.cancel()
    mutableLoading.value = true
  }

  fun retry() {
    controller?.retry()
    mutableLoading.value = true
  }

  fun submitLogin(login: LoginFlow.LoginRequest?) {
    controller?.submitLogin(login)
    // Finished turns true only when a controller exists to receive the login; with a null
    // controller it stays false while loading still turns true.
    mutableFinished.value = controller != null
    mutableLoading.value = true
  }

  fun setTitle(title: String?) {
    mutableTitle.value = title
  }

  companion object Factory {
    /**
     * Builds only AuthenticationViewModel; a request for any other ViewModel class throws
     * IllegalAccessException.
     */
    fun create(controller: AuthenticationController?, interactions: AuthenticationController.AuthenticationInteraction?): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
      @Suppress("UNCHECKED_CAST")
      override fun <V : ViewModel> create(modelClass: Class<V>): V = when {
        modelClass.isAssignableFrom(AuthenticationViewModel::class.java) -> AuthenticationViewModel(controller, interactions)
        else -> throw IllegalAccessException("Unknown ViewModel class")
      } as V
    }
  }
}
