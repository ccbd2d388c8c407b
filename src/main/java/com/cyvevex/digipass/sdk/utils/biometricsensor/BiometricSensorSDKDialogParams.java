package com.cyvevex.digipass.sdk.utils.biometricsensor;

import android.content.Context;
import android.graphics.Color;

import com.cyvevex.digipass.sdk.utils.utilities.UtilitiesSDK;

/**
 * <p>
 * The parameters to use when starting the scan with the embedded dialog box.
 * <p>
 * This class uses the Builder pattern in order to set its parameters.
 * <p>
 * The parameters of the dialog box are:
 * <ul>
 * <li>textColor - the color of the text of the dialog box
 * <li>backgroundColor - the background color of the dialog box
 * <li>failTextColor - the color of the warning texts in the dialog
 * <li>descriptionText - the text to be displayed
 * <li>defaultAuthenticationFailedText - the text to be displayed when the fingerprint is not recognized
 * <li>cancelButtonText - the text of the cancel button
 * <li>fallbackMechanismButtonText - the text of the fallback mechanism button
 * <li>fallbackMechanismUsed - indicates whether the fallback mechanism is used or not
 * <li>iconName - the name of the icon to be displayed in the dialog box
 * <li>iconUsed - indicates whether the icon is displayed or not
 * </ul>
 * <p>
 * This is a public class.
 * <p>
 * This class calls the following functions:
 * <ul>
 * <li>{@link com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKDialogParams.Builder BiometricSensorSDKDialogParams.Builder}
 * </ul>
 */
public class BiometricSensorSDKDialogParams
{
	/**
	 * The getters read the builder's fields directly, so setters called on the Builder after
	 * create() change what this instance returns.
	 */
	private final Builder builder;

	private BiometricSensorSDKDialogParams(final Builder builder)
	{
		this.builder = builder;
	}

	/**
	 * The new instance of the builder to set up the dialog parameters.
	 * <p>
	 * This is a public class.
	 * <p>
	 * This class calls the following functions:
	 * <ul>
	 * <li>{@link com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKDialogParams.Builder#create() Builder.create()}
	 * </ul>
	 */
	public static class Builder
	{
		/**
		 * Defaults used for every field not set. The colors are fully opaque, as validateColor
		 * requires for custom ones.
		 */
		private int textColor = Color.BLACK;
		private int backgroundColor = Color.WHITE;
		private int failTextColor = Color.RED;
		/**
		 * The default texts are decoded through UtilitiesSDK.decodeString each time a Builder is
		 * constructed.
		 */
		private String descriptionText = UtilitiesSDK.decodeString("3DBA2D747718600C8750C0F005FE627483CA622987E897D5CBFD526115F4251992D6A29DDF9590E82FEC7D84E298321868F8CB533F");

		private String defaultAuthenticationFailedText = UtilitiesSDK.decodeString("2CA33C7D611338459142D1B913FF3760C2C5672284A3");
		private String cancelButtonText = UtilitiesSDK.decodeString("2EB726766111");
		private String fallbackMechanismButtonText = UtilitiesSDK.decodeString("2BB72479661C2F47");
		/**
		 * The fallback button and icon are off unless enabled. iconName stays null until
		 * setIconName succeeds.
		 */
		private boolean fallbackMechanismUsed = false;
		private String iconName = null;
		private boolean iconUsed = false;
		/**
		 * Used only by setIconName, to look the icon up among this app's drawables.
		 */
		private final Context context;

		/**
		 * Create a new builder instance.
		 * <p>
		 * This is a public method.
		 * 
		 * @param context
		 *            The context
		 */
		public Builder(final Context context)
		{
			this.context = context;
		}

		/**
		 * Creates the BiometricSensorSDKDialogParams instance.
		 * <p>
		 * This is a public method.
		 * 
		 * @return the BiometricSensorSDKDialogParams instance.
		 */
		public BiometricSensorSDKDialogParams create()
		{
			// Passes this builder itself rather than a snapshot of its values.
			return new BiometricSensorSDKDialogParams(this);
		}

		/**
		 * Sets the color of the text of the dialog box.
		 * <p>
		 * This is a public method.
		 * 
		 * @param textColor
		 *            a fully opaque color
		 * @return the instance of the Builder.
		 * @throws BiometricSensorSDKException
		 *             if the color alpha is invalid.
		 * @see Color
		 */
		public Builder setTextColor(final int textColor) throws BiometricSensorSDKException
		{
			// The field changes only after validation passes, so a rejected color keeps the
			// previous value.
			validateColor(textColor);
			this.textColor = textColor;

			return this;
		}

		/**
		 * Sets the background color of the dialog box.
		 * <p>
		 * This is a public method.
		 * 
		 * @param backgroundColor
		 *            a fully opaque color
		 * @return the instance of the Builder.
		 * @throws BiometricSensorSDKException
		 *             if the color alpha is invalid.
		 * @see Color
		 */
		public Builder setBackgroundColor(final int backgroundColor) throws BiometricSensorSDKException
		{
			// A rejected color keeps the previous background.
			validateColor(backgroundColor);
			this.backgroundColor = backgroundColor;

			return this;
		}

		/**
		 * Sets the color of the warning text in the dialog box.
		 * <p>
		 * This is a public method.
		 * 
		 * @param failTextColor
		 *            a fully opaque color
		 * @return the instance of the Builder.
		 * @throws BiometricSensorSDKException
		 *             if the color alpha is invalid.
		 * @see Color
		 */
		public Builder setFailTextColor(final int failTextColor) throws BiometricSensorSDKException
		{
			// A rejected color keeps the previous warning color.
			validateColor(failTextColor);
			this.failTextColor = failTextColor;

			return this;
		}

		/**
		 * Sets the text to be displayed in the dialog box.
		 * <p>
		 * This is a public method.
		 * 
		 * @param descriptionText
		 *            a non-null String.
		 * @return the instance of the Builder.
		 * @throws BiometricSensorSDKException
		 *             if the text is null or empty.
		 */
		public Builder setDescriptionText(final String descriptionText) throws BiometricSensorSDKException
		{
			// Null or empty text throws DIALOG_PARAM_INVALID and keeps the previous text.
			validateText(descriptionText);
			this.descriptionText = descriptionText;

			return this;
		}

		/**
		 * Sets the text to be displayed in the dialog box when the fingerprint in not recognized.
		 * <p>
		 * This is a public method.
		 * 
		 * @param defaultAuthenticationFailedText
		 *            a non-null String.
		 * @return the instance of the Builder.
		 * @throws BiometricSensorSDKException
		 *             if the text is null or empty.
		 */
		public Builder setDefaultAuthenticationFailedText(final String defaultAuthenticationFailedText) throws BiometricSensorSDKException
		{
			// Null or empty text throws and keeps the previous text.
			validateText(defaultAuthenticationFailedText);
			this.defaultAuthenticationFailedText = defaultAuthenticationFailedText;

			return this;
		}

		/**
		 * Sets the text of the cancel button.
		 * <p>
		 * This is a public method.
		 * 
		 * @param cancelButtonText
		 *            a non-null String.
		 * @return the instance of the Builder.
		 * @throws BiometricSensorSDKException
		 *             if the text is null or empty.
		 */
		public Builder setCancelButtonText(final String cancelButtonText) throws BiometricSensorSDKException
		{
			// Null or empty text throws and keeps the previous text.
			validateText(cancelButtonText);
			this.cancelButtonText = cancelButtonText;

			return this;
		}

		/**
		 * Sets the text of the fallback mechanism button.
		 * <p>
		 * This is a public method.
		 * 
		 * @param fallbackMechanismButtonText
		 *            a non-null String.
		 * @return the instance of the Builder.
		 * @throws BiometricSensorSDKException
		 *             if the text is null or empty.
		 */
		public Builder setFallbackMechanismButtonText(final String fallbackMechanismButtonText) throws BiometricSensorSDKException
		{
			// Null or empty text throws and keeps the previous text.
			validateText(fallbackMechanismButtonText);
			this.fallbackMechanismButtonText = fallbackMechanismButtonText;

			return this;
		}

		/**
		 * Specifies whether a fallback mechanism button is available or not.
		 * If available then onFingerprintFallbackCalled() is invoked from the listener and the dialog is dismissed.
		 * <p>
		 * This is a public method.
		 * 
		 * @param isFallbackMechanismUsed
		 *            true if a fallback mechanism button is available, false otherwise.
		 * @return the instance of the Builder.
		 */
		public Builder useFallbackMechanism(final boolean isFallbackMechanismUsed)
		{
			// No validation is needed; the button text already has a non-empty default.
			this.fallbackMechanismUsed = isFallbackMechanismUsed;

			return this;
		}

		/**
		 * Sets the icon displayed in the dialog box. It has to be a file placed in the drawable folder.
		 * <p>
		 * This is a public method.
		 * 
		 * @param iconName
		 *            a non-null String.
		 * @return the instance of the Builder.
		 * @throws BiometricSensorSDKException
		 *             if the icon name is null or empty, or if the icon does not exists.
		 */
		public Builder setIconName(final String iconName) throws BiometricSensorSDKException
		{
			// Null or empty names are rejected before any resource lookup.
			validateText(iconName);

			// getIdentifier returns 0 when this package has no drawable by that name, and the name
			// is then rejected.
			final int identifier = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());

			if (identifier == 0)
			{
				throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.DIALOG_PARAM_INVALID);
			}

			// Whether the icon is shown is tracked separately in iconUsed, set through useIcon.
			this.iconName = iconName;

			return this;
		}

		/**
		 * Specifies whether an icon is displayed in the dialog box or not.
		 * <p>
		 * This is a public method.
		 * 
		 * @param isIconDisplayed
		 *            true if the icon is displayed in the dialog, false otherwise.
		 * @return the instance of the Builder.
		 */
		public Builder useIcon(final boolean isIconDisplayed)
		{
			this.iconUsed = isIconDisplayed;

			return this;
		}

		private static void validateText(final String text) throws BiometricSensorSDKException
		{
			// Shared by every text setter and by setIconName. All failures use
			// DIALOG_PARAM_INVALID.
			if (UtilitiesSDK.isNullOrEmpty(text))
			{
				throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.DIALOG_PARAM_INVALID);
			}
		}

		private static void validateColor(final int color) throws BiometricSensorSDKException
		{
			// Only fully opaque colors pass. For example, 0xFF000000 has alpha 255 and passes,
			// while 0x80000000 has alpha 128 and fails.
			if (Color.alpha(color) != 255)
			{
				throw new BiometricSensorSDKException(BiometricSensorSDKErrorCodes.DIALOG_PARAM_INVALID);
			}
		}
	}

	/**
	 * Gets the color of the text of the dialog box.
	 * <p>
	 * This is a public method.
	 * 
	 * @return the color of the text of the dialog box.
	 */
	public int getTextColor()
	{
		return builder.textColor;
	}

	/**
	 * Gets the background color of the dialog box.
	 * <p>
	 * This is a public method.
	 * 
	 * @return the background color of the dialog box.
	 */
	public int getBackgroundColor()
	{
		return builder.backgroundColor;
	}

	/**
	 * Gets the color of the warning text in the dialog box.
	 * <p>
	 * This is a public method.
	 * 
	 * @return the color of the warning text in the dialog box.
	 */
	public int getFailTextColor()
	{
		return builder.failTextColor;
	}

	/**
	 * Gets the text to be displayed in the dialog box.
	 * <p>
	 * This is a public method.
	 * 
	 * @return the text to be displayed in the dialog box.
	 */
	public String getDescriptionText()
	{
		return builder.descriptionText;
	}

	/**
	 * Gets the text to be displayed in the dialog box when the fingerprint is not recognized.
	 * <p>
	 * This is a public method.
	 * 
	 * @return the text to be displayed in the dialog box when the fingerprint is not recognized.
	 */
	public String getDefaultAuthenticationFailedText()
	{
		return builder.defaultAuthenticationFailedText;
	}

	/**
	 * Gets the text of the cancel button.
	 * <p>
	 * This is a public method.
	 * 
	 * @return the text of the cancel button.
	 */
	public String getCancelButtonText()
	{
		return builder.cancelButtonText;
	}

	/**
	 * Gets the text of the fallback mechanism button.
	 * <p>
	 * This is a public method.
	 * 
	 * @return the text of the fallback mechanism button.
	 */
	public String getFallbackMechanismButtonText()
	{
		return builder.fallbackMechanismButtonText;
	}

	/**
	 * Gets the option displaying the fallback mechanism button.
	 * <p>
	 * This is a public method.
	 * 
	 * @return the option indicating whether the button is displayed or not.
	 */
	public boolean isFallbackMechanismUsed()
	{
		return builder.fallbackMechanismUsed;
	}

	/**
	 * Gets the name of the icon to be displayed in the dialog box.
	 * <p>
	 * This is a public method.
	 * 
	 * @return the name of the icon to be displayed in the dialog box.
	 */
	public String getIconName()
	{
		return builder.iconName;
	}

	/**
	 * Gets the option displaying the icon in the dialog box.
	 * <p>
	 * This is a public method.
	 * 
	 * @return the option indicating whether the icon is displayed or not.
	 */
	public boolean isIconUsed()
	{
		return builder.iconUsed;
	}
}
