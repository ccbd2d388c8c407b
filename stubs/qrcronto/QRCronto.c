/* Stand-in for the native QRCronto library, which can't be had. QRCodeScannerSDKActivity loads it
 * with System.loadLibrary("QRCronto"); the decoding itself is done in Java by
 * QRCodeScannerSDKJNIWrapper beside this file, so the library holds nothing but this marker. */
const char qrcronto_stand_in[] = "QRCronto stand-in";
