package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKDialogParams;

/**
 * The embedded scan dialog, built from the BiometricSensorSDKDialogParams: optional icon,
 * description, a message line for failed attempts, the cancel button and, when enabled, the
 * fallback mechanism button. The scanner shows and dismisses it.
 */
public final class FingerprintDialog extends DialogFragment
{
	private final FingerprintScanner scanner;
	private final BiometricSensorSDKDialogParams dialogParams;
	/**
	 * Kept so that a message set before the dialog is built still shows.
	 */
	private String message = "";
	private TextView messageView;

	public FingerprintDialog(final FingerprintScanner scanner, final BiometricSensorSDKDialogParams dialogParams)
	{
		this.scanner = scanner;
		this.dialogParams = dialogParams;

		// The scanner and parameters exist only in this instance, so it is kept across
		// configuration changes rather than rebuilt by the FragmentManager.
		setRetainInstance(true);
		// Only the buttons end the dialog.
		setCancelable(false);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		final Activity activity = getActivity();
		final int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding / 2);
		layout.setBackgroundColor(dialogParams.getBackgroundColor());

		// setIconName has already checked that the drawable exists.
		if (dialogParams.isIconUsed() && dialogParams.getIconName() != null)
		{
			ImageView icon = new ImageView(activity);
			icon.setImageResource(activity.getResources().getIdentifier(dialogParams.getIconName(), "drawable", activity.getPackageName()));
			icon.setPadding(0, 0, 0, padding / 2);
			layout.addView(icon);
		}

		TextView description = new TextView(activity);
		description.setText(dialogParams.getDescriptionText());
		description.setTextColor(dialogParams.getTextColor());
		layout.addView(description);

		messageView = new TextView(activity);
		messageView.setText(message);
		messageView.setTextColor(dialogParams.getFailTextColor());
		messageView.setPadding(0, padding / 2, 0, 0);
		layout.addView(messageView);

		LinearLayout buttons = new LinearLayout(activity);
		buttons.setGravity(Gravity.END);

		if (dialogParams.isFallbackMechanismUsed())
		{
			buttons.addView(createButton(activity, dialogParams.getFallbackMechanismButtonText(), new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The scan is stopped after the fallback is reported; the scanner then
					// suppresses the cancel callback.
					scanner.onFallbackRequested();
					scanner.stopScan();
				}
			}));
		}

		buttons.addView(createButton(activity, dialogParams.getCancelButtonText(), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				scanner.stopScan();
			}
		}));
		layout.addView(buttons);

		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		return dialog;
	}

	@Override
	public void onDestroyView()
	{
		messageView = null;
		super.onDestroyView();
	}

	/**
	 * Shows a message under the description, e.g. why the last attempt failed.
	 */
	public void setMessage(final String message)
	{
		this.message = message;

		final Activity activity = getActivity();
		final TextView view = messageView;

		if (activity != null && view != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					view.setText(message);
				}
			});
		}
	}

	private Button createButton(final Activity activity, final String text, final View.OnClickListener onClick)
	{
		Button button = new Button(activity, null, android.R.attr.borderlessButtonStyle);
		button.setText(text);
		button.setTextColor(dialogParams.getTextColor());
		button.setOnClickListener(onClick);
		return button;
	}
}
