/*
 * Shows the signed-in account's devices and lets the user remove one after confirming in a dialog.
 * onCreate restores any saved confirmation state, but only when it was saved for the same user id
 * and the same AuthManager generation. It then binds the views and routes view-model state to a
 * TaggedHandler. On the view model's first start it posts this device's details and fetches the
 * device list. showRemoveDialog records the device key, generation and user id, and
 * onSaveInstanceState writes them back out.
 */
package com.fenrivel.haloswan.ui

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.auth.AuthManager
import com.fenrivel.haloswan.R
import com.fenrivel.haloswan.helper.DialogFactory
import app.ui.handlers.DeviceManagementClickListener
import app.ui.handlers.DeviceManagementViewModel
import insets.EdgeToEdgeHelper
import app.base.RemoveDeviceClickListener
import app.callbacks.LanguageUtils
import app.halo.handlers.TaggedHandler
import api.ApiClient
import nativeflow.RevokeCallback
import org.json.JSONObject
import java.util.Locale

class DeviceManagementActivity : AppCompatActivity() {

	companion object {
		/**
		 * Passed as the mode of the toolbar's DeviceManagementClickListener; the empty text and
		 * the retry button use modes 1 and 2.
		 */
		const val DEFAULT_STATE = 0
	}

	lateinit var devicesLayout: LinearLayout
	lateinit var loadingProgress: ProgressBar
	lateinit var emptyText: TextView
	lateinit var summaryText: TextView
	lateinit var retryButton: View
	@JvmField var errorToast: Toast? = null
	/**
	 * Saved under "device_error_toast" and read back on any restore, whichever account is signed
	 * in.
	 */
	@JvmField var lastErrorToastTime: Long = 0
	var removeDialog: AlertDialog? = null
	var subject: String? = null
	/**
	 * AuthManager generation captured when the remove dialog opens, compared against the current
	 * generation on restore.
	 */
	var confirmationAccount: Long = 0
	@JvmField var confirmationKey: String? = null
	/**
	 * Set only in onCreate, and only when the saved subject and generation match the current
	 * session.
	 */
	var restoredConfirmationKey: String? = null
	@JvmField var pendingRemovalKey: String? = null
	@JvmField var removalConfirmed: Boolean = false
	lateinit var deviceViewModel: DeviceManagementViewModel

	override fun attachBaseContext(base: Context) {
		super.attachBaseContext(LanguageUtils.applySavedLocale(base))
	}

	/**
	 * Does nothing while the session is invalid. Any earlier dialog is dismissed so removeDialog
	 * tracks a single dialog. Key, generation and user id are stored before showing, so a save
	 * during the dialog can persist them.
	 */
	fun showRemoveDialog(deviceId: String, deviceName: String, isCurrentDevice: Boolean) {
		if (!deviceViewModel.isSessionValid()) {
			return
		}
		if (removeDialog != null) {
			removeDialog!!.dismiss()
		}
		confirmationKey = deviceId
		confirmationAccount = AuthManager.getInstance().currentGeneration()
		subject = AuthManager.getInstance().getUserId()

		val builder = DialogFactory.normal(this)
		builder.themeResId = R.style.HaloSwanTheme_Dialog_Account_Danger
		// Anchors to the device row tagged with deviceId; findViewWithTag yields null when no row
		// has that tag.
		builder.anchorView = devicesLayout.findViewWithTag(deviceId)
		builder.title =
			if (isCurrentDevice) getString(R.string.device_management_remove_title)
			else getString(R.string.account_device_remove_named_title, deviceName)
		builder.message =
			getString(
				if (isCurrentDevice) R.string.device_management_remove_current_message
				else R.string.device_management_remove_message,
				deviceName
			)
		builder.negativeText = builder.context.getString(R.string.dialog_cancel)
		builder.cancelable = true
		builder.setPositiveButton(
			R.string.device_management_remove,
			RemoveDeviceClickListener(this, isCurrentDevice, deviceId)
		)
		// Kept so onSaveInstanceState can check isShowing and onDestroy can dismiss it.
		removeDialog = builder.show()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		if (savedInstanceState != null) {
			lastErrorToastTime = savedInstanceState.getLong("device_error_toast")
		}
		// A missing generation reads as -1L, so that bundle passes only if currentGeneration also
		// returns -1. If a different user id is signed in, the saved key, pending removal and
		// confirmed flag are all dropped.
		if (savedInstanceState != null &&
			!TextUtils.isEmpty(savedInstanceState.getString("device_confirmation_sub")) &&
			TextUtils.equals(
				savedInstanceState.getString("device_confirmation_sub"),
				AuthManager.getInstance().getUserId()
			) &&
			savedInstanceState.getLong("device_confirmation_account", -1L) ==
			AuthManager.getInstance().currentGeneration()
		) {
			restoredConfirmationKey = savedInstanceState.getString("device_confirmation_key")
			subject = savedInstanceState.getString("device_confirmation_sub")
			confirmationAccount = savedInstanceState.getLong("device_confirmation_account")
			pendingRemovalKey = savedInstanceState.getString("device_pending_removal_key")
			removalConfirmed = savedInstanceState.getBoolean("device_removal_confirmed")
		}

		EdgeToEdgeHelper.applyBeforeContent(this)
		setContentView(R.layout.activity_device_management)
		EdgeToEdgeHelper.applyAfterContent(this)

		val toolbar: Toolbar = findViewById(R.id.toolbar)
		setSupportActionBar(toolbar)
		val actionBar = supportActionBar
		actionBar?.setTitle(R.string.profile_manage_devices)
		toolbar.setNavigationOnClickListener(DeviceManagementClickListener(this, DEFAULT_STATE))

		devicesLayout = findViewById(R.id.layoutDevices)
		loadingProgress = findViewById(R.id.progressLoading)
		emptyText = findViewById(R.id.tvEmpty)
		summaryText = findViewById(R.id.tvDeviceSummary)
		retryButton = findViewById(R.id.btnRetryDevices)

		deviceViewModel = ViewModelProvider(this).get(
			DeviceManagementViewModel::class.java
		)

		emptyText.setOnClickListener(DeviceManagementClickListener(this, 1))
		retryButton.setOnClickListener(DeviceManagementClickListener(this, 2))

		// Every state change is delivered to TaggedHandler with code 12.
		deviceViewModel.stateLiveData.observe(this, TaggedHandler(this, 12))

		val viewModel = deviceViewModel
		// The started flag lives on the view model, which survives configuration changes. Because
		// of that, the device-info post and the fetch run once per view model, not on every
		// recreation.
		if (!viewModel.started) {
			viewModel.started = true
			if (viewModel.isSessionValid()) {
				// Reporting the current device is best-effort; the device list loads regardless
				try {
					val deviceInfo = JSONObject()
					val manufacturer = Build.MANUFACTURER
					var model = ""
					val manufacturerName = manufacturer?.trim() ?: ""
					val rawModel = Build.MODEL
					if (rawModel != null) {
						model = rawModel.trim()
					}
					val locale = Locale.ROOT
					// Compared case-insensitively under Locale.ROOT. Manufacturer "Acme" with
					// model "Acme X1" gives "Acme X1", and model "X1" gives "Acme X1". An empty
					// manufacturer matches every model, so the model is used alone.
					deviceInfo.put(
						"deviceName",
						if (!model.lowercase(locale).startsWith(manufacturerName.lowercase(locale)))
							"$manufacturerName $model".trim()
						else model
					)
					// Sends the untrimmed model; JSONObject.put with a null value removes the key
					// instead.
					deviceInfo.put("deviceModel", rawModel)
					deviceInfo.put("osVersion", "Android " + Build.VERSION.RELEASE)
					deviceInfo.put("appVersion", "20.2.0")
					viewModel.deviceInfoRequest = ApiClient.postDeviceInfo(
						viewModel.userId,
						deviceInfo,
						RevokeCallback()
					)
				} catch (e: Exception) {
				}
				// Runs whether or not the device-info post threw.
				viewModel.fetchDevices()
			}
		}
	}

	override fun onDestroy() {
		// Dismisses the dialog and cancels the toast so neither outlives the activity window.
		if (removeDialog != null) {
			removeDialog!!.dismiss()
		}
		if (errorToast != null) {
			errorToast!!.cancel()
		}
		super.onDestroy()
	}

	override fun onResume() {
		super.onResume()
		if (::deviceViewModel.isInitialized) {
			// The return value is ignored here.
			deviceViewModel.isSessionValid()
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		outState.putLong("device_error_toast", lastErrorToastTime)
		// Nothing about confirmation is saved until a subject exists. The key is saved only while
		// the dialog is showing, so a dismissed dialog is not reopened. The pending removal and
		// confirmed flag are saved either way.
		if (subject != null) {
			if (removeDialog != null && removeDialog!!.isShowing()) {
				outState.putString("device_confirmation_key", confirmationKey)
			}
			outState.putString("device_pending_removal_key", pendingRemovalKey)
			outState.putBoolean("device_removal_confirmed", removalConfirmed)
			outState.putLong("device_confirmation_account", confirmationAccount)
			outState.putString("device_confirmation_sub", subject)
		}
		super.onSaveInstanceState(outState)
	}
}
