package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

import org.xml.sax.Attributes;

/**
 * Registers the device as a trial service, or authorizes a user explicitly. The server's answer
 * decides: a refusal is shown and reported as a failed authorization.
 */
public class DeviceAuthorizationChecker extends BaseChecker {
	
	public interface OnAuthorization {
		void onAuthorization(boolean isAuthorized);
	}
	
	protected OnAuthorization mOnAuthorization;
	private volatile boolean mCancelled;
	private ProgressDialog mProgress;
	
	public DeviceAuthorizationChecker(Activity activity) {
		super(activity);
	}
	
	public DeviceAuthorizationChecker setAuthorization(OnAuthorization listener) {
		mOnAuthorization = listener;
		return this;
	}
	
	/**
	 * Positive at once when a service is active. Otherwise the device is registered as a trial:
	 * onAuthorization(true) follows (and the positive result, see finished), or the error,
	 * onAuthorization(false) and the negative result.
	 */
	@Override
	public void check() {
		mCancelled = false;
		if (Service.getActive() != null) {
			notifyPositiveResult();
		} else if (!NetworkConnectionChecker.isNetworkAvailable()) {
			if (mOnDialogDisplayed != null) {
				notifyDialogDisplayed();
			} else {
				new NetworkConnectionChecker(mActivity).setPositiveResult(new OnPositiveResult() {
					public void onPositiveResult() {
						check();
					}
				}).setNegativeResult(new OnNegativeResult() {
					public void onNegativeResult() {
						notifyNegativeResult();
					}
				}).check();
			}
		} else {
			send("register-device", GeneralInfo.getDeviceUserName(), GeneralInfo.createDevicePassword(),
					GeneralInfo.getSystemModel(), null, Service.ActivationTypes.Implicit);
		}
	}
	
	/** Authorizes the user's account on this device as an explicit service. */
	public void authorize(String userName, String password, String clientName, Bundle extra) {
		mCancelled = false;
		mProgress = GApp.sInstance.getUserNotification().showProgressDialog(mActivity, "", mActivity.getString(R.string.dlg_processing),
				true, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				cancel();
			}
		});
		send("authorize-user", userName, password, clientName, extra, Service.ActivationTypes.Explicit);
	}
	
	/** Drops the answer of a running request: no listener hears of it. */
	public void cancel() {
		mCancelled = true;
		hideProgress();
	}
	
	@Override
	public void destroy() {
		cancel();
		super.destroy();
	}
	
	private void send(String command, String userName, String password, String clientName, Bundle extra,
			final Service.ActivationTypes type) {
		final HttpRequestHelper request = new HttpRequestHelper(command);
		StringBuilder body = new StringBuilder()
			.append(element("user-name", userName)).append(element("password", password))
			.append(element("client-name", clientName)).append(element("manufacturer", GeneralInfo.getSystemManufacturer()))
			.append(element("service-name", GeneralInfo.getServiceName())).append(element("app-version", GeneralInfo.getAppVersion()))
			.append(element("affiliation", GeneralInfo.getAffiliation())).append(element("network-operator", GeneralInfo.getNetworkOperatorName()));
		if (extra != null) {
			for (String key : extra.keySet()) {
				body.append("<").append(key).append(">").append(extra.getString(key)).append("</").append(key).append(">");
			}
		}
		request.setRequestBody(body.toString());
		final NDWrapper<Service> service = new NDWrapper<Service>();
		request.getResponseElement().getChild("service").setStartElementListener(new StartElementListener() {
			public void start(Attributes a) {
				service.value = Service.create(a.getValue("name"), a.getValue("client-name"), a.getValue("url"),
						a.getValue("application-url"), a.getValue("user-name"), a.getValue("activation-number"),
						type, a.getValue("activation-id"));
			}
		});
		new Thread(new Runnable() {
			public void run() {
				String error = null;
				boolean refused = true;
				try {
					request.sendRequest(null);
					if (service.value == null) {
						error = mActivity.getString(R.string.error_invalid_response);
					} else {
						service.value.setActive();
						GApp.sInstance.serviceWasChanged();
					}
				} catch (HttpRequestHelper.ServerException e) {
					error = errorText(type, e);
				} catch (Exception e) {
					error = mActivity.getString(R.string.error_connection);
					refused = false;
				}
				// A trial registration reports both ways; an explicit one reports a refusal as a
				// failed authorization and a lost connection as the negative result.
				finished(error, type == Service.ActivationTypes.Implicit || refused, type == Service.ActivationTypes.Implicit || !refused);
			}
		}).start();
	}
	
	private String errorText(Service.ActivationTypes type, HttpRequestHelper.ServerException e) {
		if (type == Service.ActivationTypes.Explicit) {
			return mActivity.getString(e.getCode() == 101 ? R.string.error_user_name_is_already_activated : R.string.error_user_authorization);
		}
		int id = mActivity.getResources().getIdentifier("error_response_" + e.getCode(), "string", mActivity.getPackageName());
		return mActivity.getString(R.string.error_device_authorization) + " " + (id != 0 ? mActivity.getString(id) : e.getMessage());
	}
	
	private void finished(final String error, final boolean reportAuthorization, final boolean reportNegative) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (mCancelled || mDestroyed) return;
				hideProgress();
				if (error == null) {
					reportAuthorization(true);
					// The authorization listener moves a caller on (Main to Welcome); a smart edition's
					// Main, or a caller that only listens for results, goes on with the positive result.
					if (mOnAuthorization == null || GeneralInfo.isSmartEdition()) notifyPositiveResult();
					return;
				}
				final Runnable report = new Runnable() {
					public void run() {
						if (reportAuthorization) reportAuthorization(false);
						if (reportNegative) notifyNegativeResult();
					}
				};
				if (mActivity.isFinishing()) {
					report.run();
					return;
				}
				AlertDialog dialog = new AlertDialog.Builder(mActivity)
						.setTitle(R.string.dlg_title_error)
						.setMessage(error)
						.setPositiveButton(R.string.btn_ok, null)
						.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface d) {
						if (mDialog == d) mDialog = null;
						report.run();
					}
				});
				showDialog(dialog);
			}
		});
	}
	
	private void reportAuthorization(boolean isAuthorized) {
		if (!mDestroyed && mOnAuthorization != null) mOnAuthorization.onAuthorization(isAuthorized);
	}
	
	private void hideProgress() {
		if (mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}
	
	private static String element(String name, String value) {
		return "<" + name + ">" + XmlHelper.XmlEncode(value) + "</" + name + ">";
	}
}
