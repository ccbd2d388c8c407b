package com.cyvevex.digipass.sdk;

/**
 * Return codes of DigipassSDK. 0 is success; every failure has its own negative code.
 */
public interface DigipassSDKConstants
{
	int RETURN_CODE_SUCCESS = 0;
	/** An unexpected failure, e.g. of the crypto provider. */
	int INTERNAL_ERROR = -4100;
	/** The activation data (xfad) is null or not in the format described in DigipassSDK. */
	int ACTIVATION_DATA_INVALID = -4101;
	/** The fingerprint is null or empty. */
	int FINGERPRINT_NULL_OR_EMPTY = -4102;
	/** The static vector is null or not one this engine wrote. */
	int STATIC_VECTOR_INVALID = -4103;
	/** The dynamic vector is null or not one this engine wrote. */
	int DYNAMIC_VECTOR_INVALID = -4104;
	/** The fingerprint is not the one the token was activated with. */
	int FINGERPRINT_MISMATCH = -4105;
	/** The token is not activated or has no active application. */
	int NOT_ACTIVATED = -4106;
	/** No active application has the given index. */
	int APPLICATION_NOT_FOUND = -4107;
}
