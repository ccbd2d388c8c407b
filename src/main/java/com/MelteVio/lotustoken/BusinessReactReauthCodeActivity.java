/*
 * Activates a business user's software token with a reauthorization code, using two HTTPS calls
 * and the token SDK. The submit handler validates the form and starts SendPostRequestPre, which
 * posts the credentials, nonce and reauthorization code and reads xfad, serialNo and serverTime
 * from the XML reply into fields. Its onPostExecute runs tokenActivation, which activates with
 * that xfad and the device fingerprint and generates a derivation code, then starts
 * SendPostRequest, which sends the serial number, derivation code and user ID in the URL path. On
 * a zero retCode that task calls storeActivationDetails, which writes the token data to secure
 * storage, marks the activation in shared preferences and opens Success. The steps share state
 * only through fields, so they must run in this order.
 */
package com.MelteVio.lotustoken;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cyvevex.digipass.sdk.DigipassSDK;
import com.cyvevex.digipass.sdk.responses.ActivationResponse;
import com.cyvevex.digipass.sdk.responses.GenerateDerivationCodeResponse;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDK;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKException;
import com.cyvevex.digipass.sdk.utils.devicebinding.DeviceBindingSDKParams;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDK;
import com.cyvevex.digipass.sdk.utils.securestorage.SecureStorageSDKException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BusinessReactReauthCodeActivity extends AppCompatActivity {
    private static final int ACCESS_CAMERA_REQUEST_CODE = 0x00000001;
    /**
     * Request code passed with every READ_PHONE_STATE request; onRequestPermissionsResult acts
     * only on results carrying this value.
     */
    private static final int READ_PHONE_STATE_REQUEST_CODE = 1;
    private static final String KEY_EXTRA_CONTACT_ID	= "KEY_EXTRA_CONTACT_ID";
    /**
     * Form input, server reply values and step results are shared between the handlers, the two
     * background tasks and tokenActivation through these fields. The string fields start as empty
     * strings so the equals("") and trim() checks below work before anything is assigned.
     * isDerivationCodeCorrect carries the literal "Yes" only after tokenActivation has produced a
     * derivation code.
     */
    private String Acctno = "", corporateID="", Reativationcode="", Bankinguserid ="", Bankuserpwd = "", xfad ="", message="", servertime = "", xerc = "", deviceFingerprint = "", SecureStoragedeviceFingerprint="",
            returnMsg="", resp = "", isDerivationCodeCorrect="No", iPin ="", derivationCode = "", userid = "", serialnumber="", sno = "", code="", password="", platformFingerprint="";
    private TextView tvCorporateID, tvUserid, tvUserpassword, tvAccountNo,tvActivatncode, tvReativationcode, tvAuthcode, tvBankinguserid, tvSno,tvAcctno;
    private ImageView btnScan, imgLoader;
    private AnimationDrawable animation;
    private ActivationResponse activateResponse;
    private static SecureStorageSDK secureStorage;
    private ProgressDialog pd;
    private String activationPassword = null;
    private String erc = null;
    private String Userpassword ="", authcode="", AccountId = "";
    /**
     * Salt given to DeviceBindingSDKParams; the SDK reports a null or too-short salt through the
     * error codes handled in getFingerprint.
     */
    private static final String SALT	= "DEVICE_BINDING_SALT_PLACEHOLDER";
    private Button the_activate, the_cancel;

    /**
     * Static vector from the activation response, set by tokenActivation and written to secure
     * storage by storeActivationDetails, which then sets it back to null.
     */
    private byte[] staticV = null;
    /**
     * Dynamic vector returned with the derivation code; same life cycle as staticV.
     */
    private byte[] dynamicVector = null;
    /**
     * Time shift passed to generateDerivationCode and stored; stays 35 unless the first reply
     * carries a serverTime element.
     */
    private long clientServerTimeShift = 35;
    private String staticVector = "3808010A0103564453021010101010101010100123456789ABCDEF03010004010405011006010107010108010309010F0A01010B01010C01000E01000F01001001013C0100112F120100130101140101150C415050203120524F2020202016010117044480F2021801002901062A01062B01002C01021135120100130101140102150C41505020322043522020202016010117044583F6D21801011901062101062901062A01062B01002C0102115F120100130101140103150C41505020332053472020202016010117044583F6D21801081901011A01011B01011C01001D01001E01001F01002001002101102201102301102401102501102601102701102801102901062A01062B01002C0102";
    /**
     * The same nonce is sent in the first request and passed to activateOnlineWithFingerprint.
     */
    String nonce = "312C2F5F5A414352734253462656442A59555C35455378325736545B335A2B2E";
    private static final String STORAGESALT	= "STORAGE_SALT_PLACEHOLDER";

    /**
     * First endpoint; receives the form-encoded credentials and reauthorization code.
     */
    String apiurl = "https://etoken.bank.example/itokenrest/api/maxutdigipass/OnlineActivation";
    /**
     * Second endpoint; serial number, derivation code and user ID are appended as path segments,
     * and the body is empty.
     */
    String apiurl2 = "https://etoken.bank.example/itokenrest/api/maxutdigipass/OnlinePostActivation/";

    /**
     * Shown when the user submits, and dismissed on each outcome of validation, either request or
     * tokenActivation.
     */
    LoadingDialog loadingDialog = new LoadingDialog(this);

    /**
     * Binds the form fields, asks for READ_PHONE_STATE, and computes the device fingerprint right
     * away only when that permission is already granted; otherwise the fingerprint waits for
     * onRequestPermissionsResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_react_busines_using_reauth_code);

        tvCorporateID = findViewById(R.id.corporateid);
        tvUserid = findViewById(R.id.internetbankingid);
        tvUserpassword = findViewById(R.id.internetbankingpassword);
        tvAuthcode = findViewById(R.id.authcodetxt);
        tvAccountNo = findViewById(R.id.accountnum);

        // requestPermission makes the same check, so when the permission is missing both it and
        // the block below can ask for it.
        requestPermission();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog has no buttons, so the permission is requested only when the
            // user cancels it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Permission request");
                builder.setMessage("The requested permission is used to retrieve specific device information needed for device binding.");

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        ActivityCompat.requestPermissions(BusinessReactReauthCodeActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_REQUEST_CODE);
                    }
                });
                builder.create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_REQUEST_CODE);
            }
        } else {
            // Permission already granted: the fingerprint can be built now and is ready before the
            // user submits.
            getFingerprint();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        // Only the first grant result is read, since each request here asks for READ_PHONE_STATE
        // alone.
        if (requestCode == READ_PHONE_STATE_REQUEST_CODE && grantResult.length > 0) {
            if (grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                getFingerprint();
            }
        }
    }

    /**
     * Fills deviceFingerprint from the device binding SDK. On an exception the field keeps its
     * previous value, often the empty string, and a known SDK code is shown as an alert.
     */
    private void getFingerprint() {
        try {
            DeviceBindingSDKParams params = new DeviceBindingSDKParams(SALT, this);
            // Includes the Android ID in the fingerprint data.
            params.useAndroidId(true);
            deviceFingerprint = DeviceBindingSDK.getFingerprint(params);
        } catch (DeviceBindingSDKException e) {
            switch (e.getErrorCode()) {
                case -4402:
                    popUpAlert("Permission denied");
                    break;
                case -4401:
                    popUpAlert("Provided context is null");
                    break;
                case -4403:
                    popUpAlert("Salt is null");
                    break;
                case -4404:
                    popUpAlert("Salt is too short");
                    break;
                case -4405:
                    popUpAlert("Unique data is undefined");
                    break;
                case -4400:
                    popUpAlert("Internal error");
                    break;
                // Any other code is ignored and no alert appears.
                default:
                    break;
            }
        }
    }


    /**
     * Asks for READ_PHONE_STATE only while it is not granted, using the localized rationale text;
     * the request fires only when the rationale dialog is cancelled.
     */
    private void requestPermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("");
                builder.setMessage(getString(R.string.permision_request));

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        ActivityCompat.requestPermissions(BusinessReactReauthCodeActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_REQUEST_CODE);
                    }
                });
                builder.create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_REQUEST_CODE);
            }
        }
    }
    /**
     * Copies the five form fields into fields, validates them and, if validation returns
     * "Cleared", starts the first request.
     */
    public void initiateActivationProcess(View v){
        // The dialog is shown before validation, so each failure path in validate dismisses it as
        // well.
        loadingDialog.startLoadingDialog();
        corporateID = this.tvCorporateID.getText().toString();
        userid = this.tvUserid.getText().toString();
        Userpassword = this.tvUserpassword.getText().toString();
        authcode = this.tvAuthcode.getText().toString();
        AccountId = this.tvAccountNo.getText().toString();
        // validate returns either "Cleared" or the message to show.
        resp = validate();
        if(resp.equals("Cleared")){
            new SendPostRequestPre().execute();
        }
        else{
            loadingDialog.dismissDialog();
            popUpAlert(resp);
        }

    }

    /**
     * Reports true only when an active network exists and is connected; with no active network,
     * getActiveNetworkInfo returns null and the method returns false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Returns "Cleared" when the network is up, a fingerprint exists and each field passes;
     * otherwise it returns the first failing message. The checks run in order: account number,
     * corporate ID, reauthorization code, banking ID, password.
     */
    private String validate(){
        // Without a connection no field is checked and the connectivity message is returned.
        if(isNetworkAvailable()) {
            try {
                // Retries the fingerprint here if onCreate could not build one.
                if (deviceFingerprint.equals("")) getFingerprint();
                SecureStoragedeviceFingerprint = deviceFingerprint;
                if (SecureStoragedeviceFingerprint.trim() != "") {
                    // The raw text length is checked first. The trimmed check below catches
                    // padding: "  12345678" has 10 characters and passes here, but trims to 8 and
                    // fails next.
                    if(tvAccountNo.getText().toString().length() == 0 || tvAccountNo.getText().toString().length() < 10){
                        loadingDialog.dismissDialog();
                        returnMsg = "Account number must contain 10 digits";
                        return returnMsg;
                    }
                    else if (AccountId.trim().length() == 0 || AccountId.trim().length() < 10) {
                        loadingDialog.dismissDialog();
                        returnMsg = "10-digit Account Number must be provided";
                        return returnMsg;
                    }
                    else if (tvCorporateID.getText().toString().length() == 0) {
                        loadingDialog.dismissDialog();
                        returnMsg = "Corporate ID must be provided";
                        return returnMsg;
                    } else if (tvAuthcode.getText().toString().length() == 0) {
                        loadingDialog.dismissDialog();
                        returnMsg = "Reauthorization code must be provided";
                        return returnMsg;
                    } else if (tvUserid.getText().toString().length() == 0) {
                        loadingDialog.dismissDialog();
                        returnMsg = "Internet Banking ID must be provided";
                        return returnMsg;
                    } else if (tvUserpassword.getText().toString().length() == 0) {
                        loadingDialog.dismissDialog();
                        returnMsg = "Internet Banking Password must be provided";
                        return returnMsg;
                    }
                    // Set only when each check above has passed.
                    returnMsg = "Cleared";
                }
            } catch (Exception ex) {
            }
        }
        else{
            returnMsg = getString(R.string.internet_connectivity_validation);
        }
        return returnMsg;
    }

    /**
     * Alternative path that runs tokenActivation and stores the result directly, without the
     * second request; it opens Success only if both steps succeed.
     */
    public void performActivation(View v){
        loadingDialog.dismissDialog();

        // tokenActivation uses the xfad already saved from a first reply.
        resp = tokenActivation();

        // Both the length and the flag are checked, because tokenActivation returns error text
        // through the same string as the derivation code.
        if (resp.trim().length() > 10 && isDerivationCodeCorrect == "Yes"){
            resp = "";
            // Writes the vectors and fingerprint from tokenActivation to secure storage; it
            // returns "successful" only if the final write succeeded.
            resp = storeActivationDetails();
            if(resp == "successful") {
                resp = ""; returnMsg = ""; isDerivationCodeCorrect = "";
                loadingDialog.dismissDialog();
                Intent intent = new Intent(this, Success.class);
                startActivity(intent);
                finish();
            }
            else {
                loadingDialog.dismissDialog();
                popUpAlert(resp);
                resp = ""; returnMsg = ""; isDerivationCodeCorrect = "";
            }
        }
        else{
            // The returned string is shown as is, whether it is an error message or a short code
            // that failed the length check.
            loadingDialog.dismissDialog();
            popUpAlert(resp);
            resp = "";
            returnMsg = "";
            isDerivationCodeCorrect = "";
        }
    }

    /**
     * Joins the JSON keys and values into an application/x-www-form-urlencoded body. Each key and
     * value is URL-encoded as UTF-8 and pairs are joined with "&", so {"a":"x y","b":"1&2"}
     * becomes "a=x+y&b=1%262". An empty object gives an empty string.
     */
    public String getPostDataStringPre(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            // Each value is sent through toString(), so numbers and booleans are encoded as their
            // text.
            Object value = params.get(key);

            // Puts "&" before every pair except the first, so the body has no leading or trailing
            // separator.
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();

    }
    /**
     * Posts the credentials to the first endpoint on a background thread, then parses the XML
     * reply on the UI thread. It fills xfad, sno, servertime and clientServerTimeShift, and on
     * success it moves on to tokenActivation and SendPostRequest.
     */
    @SuppressLint("StaticFieldLeak")
    public class SendPostRequestPre extends AsyncTask<String, Void, String> {

        protected void onPreExecute(){}

        @Override
        protected String doInBackground(String... arg0) {

            // doInBackground returns the reply's first line on HTTP 200, "false : " plus the
            // status code otherwise, or "Exception: " plus the message if anything throws;
            // onPostExecute receives that string.
            try {
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("InternetBnkUserId", userid.trim());
                jsonParam.put("InternetBnkUserPwd", Userpassword.trim());
                // In org.json, put with a null value removes the key, so account_id and
                // AuthorizationCode are left out of the body.
                jsonParam.put("account_id", null);
                jsonParam.put("Nonce", nonce.trim());
                jsonParam.put("AuthorizationCode",null);
                jsonParam.put("ReauthorizationCode",authcode.trim());
                // corporateID is sent untrimmed, while the other form fields are trimmed.
                jsonParam.put("CoporateID", corporateID);

                URL url = new URL(apiurl);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                // Wraps the connection's default factory so this connection negotiates TLS 1.2
                // only.
                urlConnection.setSSLSocketFactory(new MySSLSocketFactory(urlConnection.getSSLSocketFactory()));

                // Connect and read each wait up to 60 seconds before throwing, and that exception
                // becomes the "Exception: " result.
                urlConnection.setReadTimeout(60000);
                urlConnection.setConnectTimeout(60000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);

                // Opening the output stream sends the request; the body has to be written and
                // closed before getResponseCode reads the status.
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataStringPre(jsonParam));
                writer.flush();
                writer.close();
                os.close();

                int responseCode = urlConnection.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    urlConnection.getInputStream();

                    // Only the first line of the response is read
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));
                    StringBuffer response = new StringBuffer("");
                    String line = bufferedReader.readLine();
                    if (line != null){
                        response.append(line);
                    }
                    bufferedReader.close();

                    return response.toString();
                } else {
                    // The status is folded into the result string, which is not XML, so
                    // onPostExecute cannot parse it and falls through to its generic error alert.
                    return "false : " + responseCode;
                }
            }
            catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }

        /**
         * Parses the result as XML. If parsing fails, doc stays null, the first
         * getElementsByTagName throws, and the outer catch shows "An error occurred" and dismisses
         * the loading dialog.
         */
        @Override
        protected void onPostExecute(String result) {
            try{

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = null;
                try {
                    builder = factory.newDocumentBuilder();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
                Document doc = null;
                try {

                    // The result string is turned back into bytes with the platform default
                    // charset before parsing.
                    doc = builder.parse(new ByteArrayInputStream(result.getBytes()));

                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The loops below keep the text of the last matching element; with retCode
                // elements "1" then "0", retCode ends as "0". getFirstChild() expects each element
                // to have a text child, and an empty element throws into the outer catch.
                String retCode ="";
                NodeList retCodeNodes = doc.getElementsByTagName("retCode");
                if (retCodeNodes != null && retCodeNodes.getLength() > 0) {
                    for (int i = 0; i < retCodeNodes.getLength(); i++) {
                        Element element = (Element) retCodeNodes.item(i);
                        retCode = element.getFirstChild().getNodeValue();
                    }
                }
                String retMsg ="";
                NodeList retMsgNodes = doc.getElementsByTagName("retMsg");
                if (retMsgNodes != null && retMsgNodes.getLength() > 0) {
                    for (int i = 0; i < retMsgNodes.getLength(); i++) {
                        Element element = (Element) retMsgNodes.item(i);
                        retMsg = element.getFirstChild().getNodeValue();
                    }
                }
                // Reply values are read only when retCode is "0"; otherwise xfad, sno and
                // servertime keep any earlier values.
                if(retCode.equals("0")){
                    // Activation success receives xfad
                    NodeList xfadsNode = doc.getElementsByTagName("xfad");
                    if (xfadsNode != null && xfadsNode.getLength() > 0) {
                        for (int i = 0; i < xfadsNode.getLength(); i++) {
                            Element element = (Element) xfadsNode.item(i);
                            xfad = element.getFirstChild().getNodeValue();
                        }
                    }

                    // Activation success receives sno
                    NodeList snoNode = doc.getElementsByTagName("serialNo");
                    if (snoNode != null && snoNode.getLength() > 0) {
                        for (int i = 0; i < snoNode.getLength(); i++) {
                            Element element = (Element) snoNode.item(i);
                            sno = element.getFirstChild().getNodeValue();
                        }
                    }
                    NodeList serverTimeNode = doc.getElementsByTagName("serverTime");
                    if (serverTimeNode != null && serverTimeNode.getLength() > 0) {
                        for (int i = 0; i < serverTimeNode.getLength(); i++) {
                            Element element = (Element) serverTimeNode.item(i);
                            servertime = element.getFirstChild().getNodeValue();
                            // Derives the time shift from the server's clock value; a non-numeric
                            // serverTime makes parseLong throw, which ends in the generic error
                            // alert.
                            clientServerTimeShift = DigipassSDK.computeClientServerTimeShiftFromServerTime(Long.parseLong(servertime));
                        }
                    }

                }
                else{
                    // Reads the same retMsg as above into the message field; the alert below uses
                    // the local retMsg.
                    NodeList msgNode = doc.getElementsByTagName("retMsg");
                    if (msgNode != null && msgNode.getLength() > 0) {
                        for (int i = 0; i < msgNode.getLength(); i++) {
                            Element element = (Element) msgNode.item(i);
                            message = element.getFirstChild().getNodeValue();
                        }
                    }

                }
                // Activation runs on the UI thread here, after xfad and the time shift have been
                // set above.
                if (retCode.equals("0")) {

                    String tokenResult = tokenActivation();

                    // The second request starts only after a derivation code exists, because
                    // SendPostRequest puts derivationCode into its URL.
                    if (tokenResult.trim().length() > 10 && isDerivationCodeCorrect == "Yes"){
                        new SendPostRequest().execute();
                        loadingDialog.dismissDialog();
                    }
                    else{
                        loadingDialog.dismissDialog();
                        popUpAlert(tokenResult);
                    }
                } else {
                    // A non-zero or absent retCode shows the server's retMsg, which is empty if
                    // the reply had none.
                    popUpAlert(retMsg);
                    loadingDialog.dismissDialog();
                }
            }
            catch(Exception ex){
                popUpAlert("An error occurred");
                loadingDialog.dismissDialog();
            }


        }


    }

    /**
     * Activates the token from xfad and the nonce, bound to the device fingerprint, then generates
     * a derivation code. On success it sets derivationCode, dynamicVector, staticV and the "Yes"
     * flag and returns the code. Every failure returns a message and leaves the flag "No", which
     * is reset first so an earlier success cannot carry over.
     */
    private String tokenActivation(){
        GenerateDerivationCodeResponse genCode = null;
        isDerivationCodeCorrect = "No";
        try{
            // storeActivationDetails clears deviceFingerprint, so a later call rebuilds it here.
            if (deviceFingerprint.equals("")) getFingerprint();
            SecureStoragedeviceFingerprint = deviceFingerprint;
            if (SecureStoragedeviceFingerprint.trim() != "") {
                // Uses the xfad from the last successful first reply; if none arrived, xfad is
                // still the empty string it started with.
                ActivationResponse response = DigipassSDK.activateOnlineWithFingerprint(xfad, null, "", nonce, "", deviceFingerprint, null);
                // A non-zero SDK return code is added to the localized failure message so the code
                // shows in the alert.
                if (response.getReturnCode() != 0) {
                    returnMsg = getString(R.string.unsuccessful_activation) + response.getReturnCode();
                } else {
                    //Generation of Derivation Code
                    genCode = DigipassSDK.generateDerivationCode(response.getStaticVector(), response.getDynamicVector(), "", clientServerTimeShift, 1, deviceFingerprint, "");
                    // The derivation code uses the static vector from activation, the time shift
                    // from the server reply and the same fingerprint.
                    if (genCode.getReturnCode() != 0) {
                        returnMsg = getString(R.string.unsuccessful_derivation_code) + genCode.getReturnCode();
                    }
                    else {
                        derivationCode = genCode.getDerivationCode();
                        dynamicVector = genCode.getDynamicVector();
                        staticV = response.getStaticVector();
                        isDerivationCodeCorrect = "Yes";
                        // On success the return value is the derivation code itself, which callers
                        // tell apart from error text using the flag and a length over 10.
                        returnMsg = derivationCode;
                    }
                }
            }
            else {
                returnMsg = getString(R.string.ungenerated_figerprint);
            }
        }
        catch(Exception ex){
            // The SDK code is added only when the exception came after generateDerivationCode
            // returned.
            returnMsg = getString(R.string.device_binding_error) + (genCode != null ? genCode.getReturnCode() : "");
        }
        // activateResponse is not set anywhere in this class; clearing it here leaves it null.
        activateResponse = null;
        return returnMsg;
    }
    /**
     * Same form encoding as getPostDataStringPre; SendPostRequest passes an empty object, so the
     * body it writes is empty.
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();

    }
    // Restricts every created socket to TLS 1.2
    public class MySSLSocketFactory extends SSLSocketFactory {

        /**
         * The platform factory of the connection being wrapped; every call is passed to it, and
         * TLS 1.2 is then applied to the returned socket.
         */
        SSLSocketFactory sslSocketFactory;

        /**
         * The factory passed in comes from the same HttpsURLConnection the wrapper is installed
         * on.
         */
        public MySSLSocketFactory(SSLSocketFactory sf) {
            sslSocketFactory = sf;
        }

        /**
         * Cipher suite queries are passed through unchanged; only the protocol list is narrowed.
         */
        public String[] getDefaultCipherSuites() {
            return sslSocketFactory.getDefaultCipherSuites();
        }

        public String[] getSupportedCipherSuites() {
            return sslSocketFactory.getSupportedCipherSuites();
        }

        /**
         * Layered-socket form used by HTTPS connections; the cast holds because the wrapped
         * factory is an SSLSocketFactory.
         */
        @Override
        public SSLSocket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            SSLSocket sock = (SSLSocket) sslSocketFactory.createSocket(s, host, port, autoClose);

            // Setting the list before the handshake rules out every other protocol version for
            // this socket.
            sock.setEnabledProtocols(new String[] {"TLSv1.2" });
            return sock;
        }

        /**
         * The remaining overloads apply the same TLS 1.2 restriction to the host-and-port ways of
         * creating a socket.
         */
        @Override
        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            SSLSocket s = (SSLSocket) sslSocketFactory.createSocket(host, port);

            s.setEnabledProtocols(new String[] {"TLSv1.2" });
            return s;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
            SSLSocket s = (SSLSocket) sslSocketFactory.createSocket(host, port, localHost, localPort);

            s.setEnabledProtocols(new String[] {"TLSv1.2" });
            return s;
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            SSLSocket s = (SSLSocket) sslSocketFactory.createSocket(host, port);

            s.setEnabledProtocols(new String[] {"TLSv1.2" });
            return s;
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            SSLSocket s = (SSLSocket) sslSocketFactory.createSocket(address, port, localAddress, localPort);

            s.setEnabledProtocols(new String[] {"TLSv1.2" });
            return s;
        }


    }

    /**
     * Posts an empty body to the second endpoint with serial number, derivation code and user ID
     * in the path. On a zero retCode it stores the activation and opens Success; otherwise it
     * shows the server message.
     */
    @SuppressLint("StaticFieldLeak")
    public class SendPostRequest extends AsyncTask<String, Void, String> {

        protected void onPreExecute(){

        }

        @Override
        protected String doInBackground(String... arg0) {

            try {

                // Only the user ID is path-encoded. With sno "A1", derivation code "123456789012"
                // and user "j doe", the path ends in "/A1/123456789012/j%20doe".
                URL url = new URL(apiurl2 + sno.trim()+"/"+ derivationCode.trim() + "/" + Uri.encode(userid.trim()));

                // An empty object, so getPostDataString yields an empty request body.
                JSONObject jsonParam = new JSONObject();

                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                // Same TLS 1.2 wrapper as the first request.
                connection.setSSLSocketFactory(new MySSLSocketFactory(connection.getSSLSocketFactory()));

                connection.setReadTimeout(60000);
                connection.setConnectTimeout(60000);
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(jsonParam));
                writer.flush();
                writer.close();
                os.close();

                // Error handling matches the first request: non-200 statuses and exceptions become
                // strings that fail XML parsing in onPostExecute.
                int responseCode = connection.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    connection.getInputStream();

                    // Only the first line of the response is read
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuffer response = new StringBuffer("");

                    String line = reader.readLine();

                    if(line!= null){
                        response.append(line);
                    }
                    reader.close();

                    return response.toString();
                } else {
                    return "false : " + responseCode;
                }
            }
            catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }

        /**
         * Same XML parsing as the first task, keeping the last retCode and retMsg found. Any
         * exception, including a parse failure that leaves doc null, shows a generic alert.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = null;
                try {
                    builder = factory.newDocumentBuilder();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
                Document doc = null;
                try {
                    doc = builder.parse(new ByteArrayInputStream(result
                            .getBytes()));
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A missing retCode element leaves this empty, which counts as failure below.
                String retCode ="";
                NodeList retCodeNodes = doc.getElementsByTagName("retCode");
                if (retCodeNodes != null && retCodeNodes.getLength() > 0) {
                    for (int i = 0; i < retCodeNodes.getLength(); i++) {
                        Element element = (Element) retCodeNodes.item(i);
                        retCode = element.getFirstChild().getNodeValue();
                    }
                }
                String retMsg ="";
                NodeList retMsgNodes = doc.getElementsByTagName("retMsg");
                if (retMsgNodes != null && retMsgNodes.getLength() > 0) {
                    for (int i = 0; i < retMsgNodes.getLength(); i++) {
                        Element element = (Element) retMsgNodes.item(i);
                        retMsg = element.getFirstChild().getNodeValue();
                    }
                }

                if(retCode.equals("0")){
                    // Writes the token data only after the server has accepted the derivation
                    // code.
                    String storeResult = storeActivationDetails();

                    // The loading dialog is not dismissed on this path, because the activity
                    // finishes right after Success starts.
                    if (storeResult.equals("successful")) {

                        Intent intent = new Intent(BusinessReactReauthCodeActivity.this, Success.class);
                        startActivity(intent);
                        finish();
                    }
                    else{
                        popUpAlert(storeResult);
                        loadingDialog.dismissDialog();
                    }
                }
                else {

                    // Server-side failure: shows the reply's retMsg and leaves secure storage
                    // untouched.
                    popUpAlert(retMsg);
                    loadingDialog.dismissDialog();
                }
            } catch (Exception e) {
                // Sets returnMsg to the storage error text, while the alert shows a generic
                // message.
                returnMsg = getString(R.string.secure_storage_error);
                popUpAlert("An error occurred");
                loadingDialog.dismissDialog();
            }

        }





    }

    /**
     * Opens the secure store keyed by the device fingerprint and writes the token data, then
     * persists it with write. Only after write succeeds does it mark the shared preference Status
     * as "Activated" and return "successful"; storage errors return the localized error text.
     */
    public String storeActivationDetails(){
        // Rebuilds the fingerprint if it was cleared, since it is the key used to open and write
        // the store.
        if (deviceFingerprint.equals("")) getFingerprint();
        String SecureStoragedeviceFingerprint = deviceFingerprint;
        try {
            // The same store name, fingerprint and number 300 are passed to write below.
            secureStorage = SecureStorageSDK.init( "mySecureStorage", SecureStoragedeviceFingerprint, 300, this);
        } catch (SecureStorageSDKException e) {
            e.printStackTrace();
            returnMsg = getString(R.string.secure_storage_error);
            return returnMsg;
        }
        if(secureStorage!=null) {
            try {

                // Initial values stored with the token data.
                secureStorage.putString("Pin", "1111");
                secureStorage.putString("PinCount", "0");
                // Vectors set by tokenActivation; if it has not succeeded since the last store,
                // these are null.
                secureStorage.putBytes("DynamicVector", dynamicVector);
                secureStorage.putBytes("StaticVector", staticV);
                // Storing the fingerprint to the secure storage
                secureStorage.putString("DeviceFingerprint", deviceFingerprint);
                secureStorage.putString("SerialNumber", sno.trim());
                secureStorage.putString("SecureStoragedeviceFingerprint", SecureStoragedeviceFingerprint);
                secureStorage.putString("UserID", userid.trim());
                // The time shift is kept as decimal text, so the default 35 is stored as "35".
                secureStorage.putString("TimeShift", Long.toString(clientServerTimeShift));
                // The stored counter starts at zero.
                secureStorage.putString("Counter", Long.toString(0));
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                returnMsg = getString(R.string.secure_storage_error);
                return returnMsg;
            }
            // The put calls only stage values; write saves them. The preference flag below is set
            // only if write did not throw, so the flag is never set without a saved store.
            try {
                // Save the secure storage
                secureStorage.write(SecureStoragedeviceFingerprint, 300, this);
                // Storing Activation Status
                SharedPreferences sharedPreferences = getSharedPreferences("ACTIVATION_STATUS2", Context.MODE_PRIVATE);
                // apply() saves the preference asynchronously.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("Status", "Activated");
                editor.apply();
                returnMsg = "successful";

            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                returnMsg = getString(R.string.secure_storage_error);
            }
        }
        // Clearing the vectors and fingerprint means a later store needs a fresh tokenActivation,
        // and the next call recomputes the fingerprint.
        dynamicVector = null;
        staticV = null;
        deviceFingerprint = "";
        return returnMsg;
    }



    /**
     * Shows msg in a light-themed dialog with an OK button that only closes it.
     */
    void popUpAlert(String msg){

        AlertDialog.Builder builder = new AlertDialog.Builder(this,  AlertDialog.THEME_HOLO_LIGHT);
        // The white span is set on an empty title over the range 0 to 0, so it colours no text.
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#FFFFFF"));
        SpannableStringBuilder ssbuilder = new SpannableStringBuilder("");
        // Span to set text color to some RGB value
        ssbuilder.setSpan(foregroundColorSpan, 0,0,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The title is the empty span builder, so the dialog shows no title text.
        builder.setTitle(ssbuilder);
        builder.setMessage(msg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        // The dialog is shown before getButton, because AlertDialog creates its buttons only once
        // it is shown.
        AlertDialog alert = builder.create();
        alert.show();
        Button b = alert.getButton(AlertDialog.BUTTON_POSITIVE);

        // Colours the OK button after it exists; the second show() call is for a dialog that is
        // already showing.
        b.setBackgroundColor(Color.parseColor("#FF8200"));
        alert.show();
    }
    /**
     * Returns to SelectIndividualActivationMethodActivity without finishing this one, so this
     * screen stays on the back stack.
     */
    public void backBtn(View view)
    {
        Intent intent = new Intent(this, SelectIndividualActivationMethodActivity.class);
        startActivity(intent);

    }

}
