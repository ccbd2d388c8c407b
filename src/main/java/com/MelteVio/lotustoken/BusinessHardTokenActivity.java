/*
 * Collects a business user's corporate ID, internet banking ID, password, hard-token OTP and
 * account number, then activates a Digipass bound to this device. onCreate obtains
 * READ_PHONE_STATE and then a device fingerprint. initiateActivationProcess validates the form and
 * starts SendPostRequestToValidateDetails, whose XML reply (retCode, xfad, serialNo, serverTime)
 * feeds activationExecution to activate the Digipass and produce a derivation code.
 * SendPostRequest then sends the serial, derivation code and user ID, and a retCode of "0" leads
 * storeActivationDetails to write the vectors, serial, fingerprint and time shift into secure
 * storage, mark the activation in SharedPreferences and open Success. The steps pass data only
 * through instance fields, so each depends on the one before having filled them, and both requests
 * use MySSLSocketFactory.
 */
package com.MelteVio.lotustoken;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BusinessHardTokenActivity extends AppCompatActivity {

    View view;

    private ImageView btnScan,imgLoader;
    private TextView tvCorporateID,tvLastFourDigit,tvOTP,tvUserid,tvAcctNo,tvUserpassword;
    private AnimationDrawable animation;
    private Dialog dialog;
    /**
     * Form values are copied from the text views by initiateActivationProcess. The request tasks
     * and storeActivationDetails read them later, so they hold what the form showed at the last
     * tap of the activation button.
     */
    private String userid="", authcode = "",userPassword="",otp="",corporateID="",xfad = "",
            message = "",derivationCode = "",AccountNo = "",servertime = "", xerc="",deviceFingerprint="",SecureStoragedeviceFingerprint="",
            returnMsg="",resp="",isDerivationCodeCorrect="No",iPin="",devicecode="",
            serialnumber = "";
    /**
     * Serial number from the serialNo element of the first reply. It becomes a URL path segment in
     * SendPostRequest and is stored as SerialNumber.
     */
    private String sno = "";
    private String code = "";
    /**
     * Passed as the password argument of generateDerivationCode. The class assigns it no other
     * value, so the SDK receives an empty string.
     */
    private String password = "";
    private String platformFingerprint = "";
    private ProgressDialog pd;
    private String activationPassword = null;
    private String erc = null;
    private String platform_details = "";
    private String activation_medium = "";
    /**
     * Static vector from the activation response, written to secure storage as StaticVector.
     */
    private byte[] staticV = null;
    /**
     * Dynamic vector returned by generateDerivationCode rather than the one from activation. It is
     * stored as DynamicVector.
     */
    private byte[] dynamicVector = null;
    private byte[] dynamicV = null;
    /**
     * Offset the SDK computes from the serverTime element, fed to generateDerivationCode and
     * stored as TimeShift. It stays 0 when the reply carries no serverTime.
     */
    private long clientServerTimeShift =0;
    private String staticVector = "";
    /**
     * Salt handed to DeviceBindingSDKParams in getFingerprint. The fingerprint is derived from it
     * and is also passed to secure storage, so a different salt gives a different fingerprint for
     * the same device.
     */
    private static final String SALT ="DEVICE_BINDING_SALT_PLACEHOLDER";
    private static final String STORAGESALT ="6942069217947826951099876434332214445555556666720987561324567298756598764655787433357995334670987654222245678992";
    private static final String KEY_EXTRA_CONTACT_ID = "KEY_EXTRA_CONTACT_ID";
    /**
     * Static, so it outlives this activity instance; storeActivationDetails reassigns it on each
     * call.
     */
    private static SecureStorageSDK secureStorage;
    private MainSecurestorage.SecureStorage mySecuritystore;
    private static final int ACCESS_CAMERA_REQUEST_CODE = 1;
    /**
     * Fixed nonce sent as a form field in the first request and passed to
     * activateOnlineWithFingerprint. The same value is used for every activation.
     */
    String nonce="312C2F5F5A414352734253462656442A59555C35455378325736545B335A2B2E";
    String signature ="";
    String instaceno ="";
    /**
     * Endpoint for the credential check. The form fields travel as a URL-encoded POST body built
     * by getPostDataStringToValidateDetails.
     */
    String apiurl = "https://token.bank.example/itokenrest/api/maxutdigipass/ActivationWithHardwareToken";
    String apiurl2 = "https://token.bank.example/itokenrest/api/maxutdigipass/OnlinePostActivation/";
    byte jailbreakStatus =0;
    /**
     * Created during field initialization with this activity as its context. It starts on each
     * activation tap and is dismissed by validate, by the OK button of popUpAlert, or on an
     * activation error.
     */
    LoadingDialog loadingDialog = new LoadingDialog(BusinessHardTokenActivity.this);
    /**
     * onRequestPermissionsResult matches this value to decide whether to run getFingerprint.
     */
    private static final int READ_PHONE_STATE_REQUEST_CODE = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_hard_token);

        tvCorporateID = findViewById(R.id.corporateid);
        tvUserid = findViewById(R.id.internetbankingid);
        tvAcctNo = findViewById(R.id.accountnum);
        tvUserpassword = findViewById(R.id.internetbankingpassword);
        tvOTP = findViewById(R.id.otptxt);
        // Without the permission, no fingerprint is taken here; onRequestPermissionsResult takes
        // it once the permission is granted. After a denial, deviceFingerprint stays "" until
        // activationExecution retries.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {

                // The rationale dialog has no buttons. The permission request is issued only when
                // the user cancels it, for example with back or a tap outside.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Permission request");
                builder.setMessage("The requested permission is used to retrieve specific device information needed for device binding.");
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ActivityCompat.requestPermissions(BusinessHardTokenActivity.this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                READ_PHONE_STATE_REQUEST_CODE);
                    }
                });

                builder.create().show();
            }else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        READ_PHONE_STATE_REQUEST_CODE);
            }
        }else {
            getFingerprint();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == READ_PHONE_STATE_REQUEST_CODE) {
            // An empty grantResults comes from an interrupted request, and like a denial it leads
            // to no fingerprint attempt.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // READ_PHONE_STATE permission has been granted, the use of the device binding is now possible.
                getFingerprint();
            }
        }
    }
    /**
     * Derives the fingerprint from SALT with the Android ID included and stores it in
     * deviceFingerprint. On an SDK error it shows an alert chosen by error code and leaves
     * deviceFingerprint unchanged; a code not listed in the switch shows no alert at all.
     */
    private void getFingerprint() {
        try{
            DeviceBindingSDKParams params = new DeviceBindingSDKParams(SALT, this);
            // With this flag on, the fingerprint depends on the Android ID as well as the salt, so
            // turning it off changes the fingerprint this device produces.
            params.useAndroidId(true);
            deviceFingerprint= DeviceBindingSDK.getFingerprint(params);

            /**
             * The previously generated fingerprint can now be included into the future activation request.
             */
        } catch (DeviceBindingSDKException e) {

            /**
             * The retrieval of fingerprint can fail for multiple reasons including: wrong salt value,
             * wrong context provided or permission refused.
             */

            switch (e.getErrorCode()) {

                case -4401:
                    popUpAlert("Provided context is null");
                    break;

                case -4403:
                    popUpAlert("Salt is null");
                    break;


                case -4404:
                    popUpAlert("Salt is too short");
                    break;


                case -4400:
                    popUpAlert("Internal error");
                    break;

                case -4402:
                    popUpAlert("Permission denied");
                    break;

                case -4405:
                    popUpAlert("Unique data is undefined");
                    break;
            }
        }
    }
    /**
     * Runs the same permission flow as onCreate, using the rationale text from resources and an
     * empty title. It only requests the permission; the fingerprint comes later through
     * onRequestPermissionsResult.
     */
    private void requestPermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("");
                builder.setMessage(getString(R.string.permision_request));
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ActivityCompat.requestPermissions(BusinessHardTokenActivity.this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                READ_PHONE_STATE_REQUEST_CODE);
                    }
                });
                builder.create().show();
            }else
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        READ_PHONE_STATE_REQUEST_CODE);
        }
    }
    /**
     * super.onBackPressed normally finishes this activity. The selection screen is then started
     * anew with a fade, so back leads to SelectBusinessActivationMethodActivity rather than to
     * whatever was below.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        startActivity(new Intent(BusinessHardTokenActivity.this, SelectBusinessActivationMethodActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * Takes a View so it can serve as a click handler, and behaves exactly like the system back
     * key.
     */
    public void backBtn(View view) {
        onBackPressed();
    }
    /**
     * The loading dialog starts before validation so that validate can dismiss it on failure. When
     * offline, the dialog stays up until the OK button of the alert dismisses it.
     */
    public void initiateActivationProcess(View view){
        loadingDialog.startLoadingDialog();

        corporateID =  tvCorporateID.getText().toString();
        userid = tvUserid.getText().toString();
        userPassword = tvUserpassword.getText().toString();
        otp = tvOTP.getText().toString();
        AccountNo = tvAcctNo.getText().toString();

        // validate returns exactly "Cleared" on success. Any other value is the message to show.
        String validation = validate();
        if (validation.equals("Cleared")) {
            if (isNetworkAvailable()) {
                new SendPostRequestToValidateDetails().execute();
            } else {
                returnMsg = "Internet connection required";
                popUpAlert("Internet connection required");
                returnMsg = "";
            }
        }else {
            loadingDialog.dismissDialog();
            popUpAlert(validation);
        }

    }
    /**
     * Checks the ID, corporate ID, password, OTP and account number in that order and reports only
     * the first failure, measuring trimmed length each time. It also overwrites the shared
     * returnMsg field. The account number needs at least 10 characters after trimming: "123456789"
     * gives the 10-digit message, while "12345678901" passes.
     */
    private String validate() {
        returnMsg = "Cleared";
        if (userid.trim().length() == 0) {
            loadingDialog.dismissDialog();
            returnMsg = "Internet Banking ID must be provided";
        } else if (corporateID.trim().length() == 0) {
            loadingDialog.dismissDialog();
            returnMsg = "Corporate ID must be provided";
        } else if (userPassword.trim().length() == 0) {
            loadingDialog.dismissDialog();
            returnMsg = "Internet Banking Password must be provided";
        } else if (otp.trim().length() == 0) {
            loadingDialog.dismissDialog();
            returnMsg = "6-digit  Hard Token OTP must be provided";
        }
         else if (AccountNo.trim().length() == 0 || AccountNo.trim().length() < 10) {
            loadingDialog.dismissDialog();
            returnMsg = "Account number must contain 10 digits";
        }
        return returnMsg;
    }
    /**
     * True only when an active network exists and reports itself connected. It does not test
     * whether the server can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null && activeNetworkInfo.isConnected());
    }
    /**
     * Builds a form body of key=value pairs joined by '&', with both parts encoded as UTF-8 by
     * URLEncoder, so spaces become '+'. For example, {a:"x y", b:"1&2"} gives a=x+y&b=1%262. Pairs
     * follow the order of params.keys(), and an empty object yields "".
     */
    public String getPostDataStringToValidateDetails(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            // first suppresses the separator before the first pair only.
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
     * Runs the credential check off the main thread, then parses the XML reply on the main thread
     * and continues the flow. doInBackground never throws: it returns the first response line,
     * "false : <code>" for a non-200 status, or "Exception: " followed by the message.
     */
    public class SendPostRequestToValidateDetails extends AsyncTask<String, Void, String> {

        protected void onPreExecute(){}

        protected String doInBackground(String... arg0) {
            try {
                URL url = new URL(apiurl);
                JSONObject postDataParams = new JSONObject();
                // Every value except corporate_id is trimmed before sending; corporate_id goes as
                // typed.
                postDataParams.put("InternetBnkUserId", userid.trim());
                postDataParams.put("InternetBnkPwd", userPassword.trim());
                postDataParams.put("corporate_id", corporateID);
                postDataParams.put("otp", otp.trim());
                postDataParams.put("nonce", nonce.trim());

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                // Wraps the connection's own factory so that every socket it opens is limited to
                // TLSv1.2.
                conn.setSSLSocketFactory(new MySSLSocketFactory(conn.getSSLSocketFactory()));

                // Both timeouts are 60 s. A server that stays silent longer ends in the catch and
                // returns the "Exception: " text.
                conn.setReadTimeout(60000 /* milliseconds */);
                conn.setConnectTimeout(60000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataStringToValidateDetails(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                // getResponseCode completes the exchange after the body has been written and
                // closed.
                int responseCode=conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    BufferedReader bufferreader=new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuffer response=new StringBuffer("");
                    String line="";

                    // only the first line of the response is used
                    if ((line=bufferreader.readLine())!=null) {
                        // The XML reply must arrive on a single line for onPostExecute to parse it
                        // whole.
                        response.append(line);
                    }
                    bufferreader.close();
                    return (response.toString());
                } else {
                    return "false : "+responseCode;
                }
            }
            catch(Exception e){
                return "Exception: " + e.getMessage();
            }
        }
        /**
         * Error strings from doInBackground, such as "false : 500", are not XML. Parsing them
         * throws a SAXException that is only printed, so doc stays null, getElementsByTagName
         * throws, and the outer catch shows "An error occured".
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    // Rejecting DOCTYPE declarations keeps the parser from reading DTDs or
                    // external entities in the reply.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
                DocumentBuilder builder = null;
                try {
                    builder = factory.newDocumentBuilder();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
                Document doc = null;
                try {
                    doc = builder.parse(new ByteArrayInputStream(result.getBytes()));
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Element element = null;
                String returnCode="";
                Node child = null;
                // When several retCode elements exist, the loop keeps the last. An empty retCode
                // element has no first child and throws into the outer catch.
                NodeList retCodeNodes = doc.getElementsByTagName("retCode");
                if (retCodeNodes != null && retCodeNodes.getLength() > 0) {
                    for(int i = 0; i < retCodeNodes.getLength(); i++) {
                        element = (Element) retCodeNodes.item(i);
                        child = element.getFirstChild();
                        returnCode = child.getNodeValue();
                    }

                }
                // Only the text "0" counts as success. A missing retCode leaves returnCode as ""
                // and takes the failure branch.
                if (returnCode.equals("0")) {
                    // xfad, serialNo and serverTime are each optional here; a missing element
                    // leaves its field at the previous value, initially "".
                    NodeList xfadNodes = doc.getElementsByTagName("xfad");
                    if (xfadNodes != null && xfadNodes.getLength() > 0) {
                        for (int i = 0; i < xfadNodes.getLength(); i++) {
                            element = (Element) xfadNodes.item(i); child = element.getFirstChild();
                            xfad = child.getNodeValue();

                        }
                    }
                    NodeList serialNoNodes = doc.getElementsByTagName("serialNo");
                    if (serialNoNodes != null && serialNoNodes.getLength() > 0) {
                        for (int i = 0; i < serialNoNodes.getLength(); i++) {
                            element = (Element) serialNoNodes.item(i); child = element.getFirstChild();
                            sno = child.getNodeValue();
                        }
                    }


                    NodeList serverTimeNodes = doc.getElementsByTagName("serverTime");
                    if (serverTimeNodes != null && serverTimeNodes.getLength() > 0) {
                        for (int i = 0; i < serverTimeNodes.getLength(); i++) {
                            element = (Element) serverTimeNodes.item(i);
                            child = element.getFirstChild();
                            servertime = child.getNodeValue();
                            // Long.parseLong throws on non-numeric text, which reaches the outer
                            // catch and shows "An error occured".
                            clientServerTimeShift = DigipassSDK.computeClientServerTimeShiftFromServerTime(Long.parseLong(servertime));
                        }
                    }
                    //Perform derivation code Action
                    String act = activationExecution();
                    // A derivation code is present when the result has more than 10 characters and
                    // the flag reads "Yes". Error texts come back with the flag at "No" and go to
                    // the alert instead.
                    if(act.trim().length() >10 && isDerivationCodeCorrect == "Yes"){
                        new SendPostRequest().execute();
                    }
                    else{
                        if (pd != null) pd.dismiss();
                        loadingDialog.dismissDialog();
                        popUpAlert(act);
                    }

                } else {

                    // Without a retMsg element, message is shown as it was before, initially "".
                    NodeList retMsgNodes = doc.getElementsByTagName("retMsg");
                    if (retMsgNodes != null && retMsgNodes.getLength() > 0) {
                        for (int i = 0; i < retMsgNodes.getLength(); i++) {
                            element = (Element) retMsgNodes.item(i);
                            child = element.getFirstChild();
                            message = child.getNodeValue();
                        }
                    }
                    popUpAlert(message);
                }
            }
            catch(Exception e)
            {
                popUpAlert("An error occured");
            }

        }
    }
    /**
     * Encodes exactly like getPostDataStringToValidateDetails. Here it only ever receives an empty
     * object and returns "".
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
    /**
     * Second request. It starts only from the first task's onPostExecute after a derivation code
     * exists, because it reads sno and derivationCode from fields.
     */
    public class SendPostRequest extends AsyncTask<String, Void, String> {

        protected void onPreExecute(){}

        protected String doInBackground(String... arg0) {

            try{
                // This call carries its data in the URL path, as serial/derivationCode/userid
                // after apiurl2, which already ends in '/'. The typed user ID is encoded, so that
                // it stays one segment whatever characters it holds.
                URL url = new URL(apiurl2+sno.trim()+"/"+derivationCode.trim()+"/"+Uri.encode(userid.trim()));

                // The object stays empty, so getPostDataString returns "" and the POST carries no
                // body.
                JSONObject postDataParams = new JSONObject();

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                conn.setSSLSocketFactory(new MySSLSocketFactory(conn.getSSLSocketFactory()));

                conn.setReadTimeout(60000 /* milliseconds */);
                conn.setConnectTimeout(60000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                int responseCode=conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    BufferedReader bufferreader=new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    StringBuffer response=new StringBuffer("");
                    String line="";

                    // only the first line of the response is used
                    if ((line=bufferreader.readLine())!=null) {
                        response.append(line);
                    }
                    bufferreader.close();

                    // The same single-line limit as in the first task applies to this reply.
                    return(response.toString());
                }
                else {
                    return "false : "+responseCode;
                }
            }
            catch(Exception e){
                return "Exception: " + e.getMessage();
            }
        }

        /**
         * Unlike the first task, a failed parse here shows the raw result text, for example "false
         * : 404" or "Exception: ...", because a null doc throws into this catch.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
                DocumentBuilder builder = null;
                try {
                    builder = factory.newDocumentBuilder();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
                Document doc = null;
                try {
                    doc = builder.parse(new ByteArrayInputStream(result.getBytes()));
                } catch (SAXException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Element element = null;
                String returnCode="";
                Node child = null;
                NodeList retCodeNodes = doc.getElementsByTagName("retCode");
                if (retCodeNodes != null && retCodeNodes.getLength() > 0) {
                    for(int i = 0; i < retCodeNodes.getLength(); i++) {
                        element = (Element) retCodeNodes.item(i);
                        child = element.getFirstChild();
                        returnCode = child.getNodeValue();
                    }

                }
                // Since returnCode is "0" in this branch, storeActivationDetails always takes its
                // persisting path from this call.
                if (returnCode.equals("0")) {
                    // Store the activation data in the secure storage
                    storeActivationDetails(returnCode);
                } else {
                    // errorMessage starts empty, so a failure reply without retMsg shows an empty
                    // alert.
                    String errorMessage = "";
                    NodeList retMsgNodes = doc.getElementsByTagName("retMsg");
                    if (retMsgNodes != null && retMsgNodes.getLength() > 0) {
                        for (int i = 0; i < retMsgNodes.getLength(); i++) {
                            element = (Element) retMsgNodes.item(i);
                            child = element.getFirstChild();
                            errorMessage = child.getNodeValue();
                        }
                    }
                    popUpAlert(errorMessage);
                }
            }
            catch(Exception e)
            {
                if (pd != null) pd.dismiss();
                popUpAlert(result);
            }
        }
    }
    /**
     * Activates the Digipass online with the device fingerprint and generates the derivation code.
     *
     * @return The derivation code if the generation by the Digipass SDK was done successfully,
     * or an error message.
     */
    private String activationExecution() {
        String responseFromActivation = "";
        // The flag is reset first so a failed run never inherits "Yes" from an earlier call.
        isDerivationCodeCorrect = "No";

        try {
            // A fingerprint still missing because permission came late is retried here. If it
            // fails again, getFingerprint shows its own alert and deviceFingerprint stays "".
            if(deviceFingerprint.equals(""))
                getFingerprint();
            SecureStoragedeviceFingerprint = deviceFingerprint;
            if(SecureStoragedeviceFingerprint.trim() != ""){

                // Combines xfad from the server reply with the fixed nonce and the device
                // fingerprint. The remaining arguments are xerc as held in its field, "" or null.
                ActivationResponse rActivateOnlineWithFingerprint = DigipassSDK.activateOnlineWithFingerprint(xfad, xerc, "", nonce, null,
                        deviceFingerprint, null);
                // Any nonzero SDK return code is reported with the same fixed text, and the code
                // itself is not shown.
                if(rActivateOnlineWithFingerprint.getReturnCode() != 0)
                {
                    if (pd != null) pd.dismiss();
                    responseFromActivation= "ERROR: Digipass not successfully activated. Try again";
                }
                else {
                    //Generate Derivation Code
                    GenerateDerivationCodeResponse rGenerateDerivationCode = DigipassSDK.generateDerivationCode(rActivateOnlineWithFingerprint.getStaticVector(),
                            rActivateOnlineWithFingerprint.getDynamicVector(), password, clientServerTimeShift, 1,
                            deviceFingerprint, "");

                    if (rGenerateDerivationCode.getReturnCode() != 0) {
                        if (pd != null) pd.dismiss();
                        responseFromActivation = " ERROR: Derivation code lenght incorrect. Ensure your activation code and serial number are correct";
                    } else {
                        // These fields are set only on success, and storeActivationDetails later
                        // writes them. On any error they keep their earlier values.
                        derivationCode = rGenerateDerivationCode.getDerivationCode();
                        dynamicVector = rGenerateDerivationCode.getDynamicVector();
                        staticV = rActivateOnlineWithFingerprint.getStaticVector();
                        responseFromActivation = derivationCode;
                        isDerivationCodeCorrect = "Yes";
                    }
                }
            }
            else{
                responseFromActivation = "ERROR: Device Fingerprint not generated";
            }
        }
        catch(Exception e)
        {
            // Runtime exceptions from the SDK calls end here with the same text as a failed
            // activation, and the flag stays "No".
            responseFromActivation = "ERROR: Digipass not successfully activated. Try again";
        }
        // The caller shows the error text returned here; it alone shows the alert.
        return responseFromActivation;

    }
    /**
     * Called with the retCode of the post-activation reply. "0" persists the activation; anything
     * else shows "Validation failed" and returns that text. A secure storage error shows its alert,
     * returns that text and marks nothing as activated.
     */
    public String storeActivationDetails(String retCode){
        if(("0").equals(retCode)){
            // Every activation stores this fixed PIN and resets PinCount to "0".
            String SecureStoragePIN = "1111";
            String fingerprint = null;
            try {
                if(deviceFingerprint.equals(""))
                    getFingerprint();
                fingerprint = deviceFingerprint;
            }
            catch(Exception e){

                if (pd != null) pd.dismiss();
                popUpAlert("Activation Unsuccessful- ERROR: Secure Storage");
                return "Activation Unsuccessful- ERROR: Secure Storage";
            }
            //Initialize Secure Storage
            try {

                // Opens the store named mySecureStorage using the device fingerprint. An SDK error
                // returns before anything is staged or the activation is marked.
                secureStorage = SecureStorageSDK.init("mySecureStorage", fingerprint, 300, this);
            } catch (SecureStorageSDKException e1) {
                e1.printStackTrace();
                if (pd != null) pd.dismiss();
                popUpAlert("Activation Unsuccessful- ERROR: Secure Storage");
                return "Activation Unsuccessful- ERROR: Secure Storage";
            }
            // store the activation data in the secure storage
            if (secureStorage != null) {
                // All ten entries are staged before write is called, so an exception here returns
                // before write runs and before the status is set.
                try {
                    secureStorage.putString("Pin", SecureStoragePIN.trim());
                    secureStorage.putString("PinCount", "0");
                    secureStorage.putBytes("DynamicVector", dynamicVector);
                    secureStorage.putBytes("StaticVector", staticV);
                    secureStorage.putString("DeviceFingerprint", deviceFingerprint);
                    secureStorage.putString("SerialNumber", sno.trim());
                    secureStorage.putString("SecureStoragedeviceFingerprint", fingerprint);
                    secureStorage.putString("UserID", userid.trim());
                    secureStorage.putString("TimeShift", Long.toString(clientServerTimeShift));
                    secureStorage.putString("Counter", Long.toString(1));
                } catch (SecureStorageSDKException e) {
                    e.printStackTrace();
                    if (pd != null) pd.dismiss();
                    popUpAlert("Activation Unsuccessful- ERROR: Secure Storage");
                    return "Activation Unsuccessful- ERROR: Secure Storage";
                }

                try {
                    // Uses the same fingerprint and 300 as init above. The status flag is set and
                    // Success opened only after this call returns without an exception.
                    secureStorage.write(fingerprint, 300, this);

                } catch (SecureStorageSDKException e) {
                    e.printStackTrace();

                    if (pd != null) pd.dismiss();
                    popUpAlert("Activation Unsuccessful- ERROR: Secure Storage");
                    return "Activation Unsuccessful- ERROR: Secure Storage";

                }
            }
            // apply saves the "Activated" status asynchronously. finish follows, so back from
            // Success does not return to this form.
            SharedPreferences sharedPref = getSharedPreferences("ACTIVATION_STATUS2",MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("Status", "Activated");
            editor.apply();
            startActivity(new Intent(BusinessHardTokenActivity.this,Success.class));
            finish();
        }else{
            // retCode is overwritten, so the caller receives "Validation failed" rather than the
            // server's code.
            retCode = "Validation failed";
            if (pd != null) pd.dismiss();
            popUpAlert(retCode);
        }
        return retCode;
    }
    public void goBack(View v){
    }
    /**
     * Shows msg in a light device-default dialog whose title is an empty styled string, so no
     * title text appears. Its OK button also dismisses the loading dialog, which is how error
     * paths that skip dismissDialog clear the spinner.
     */
    void popUpAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        SpannableStringBuilder title = new SpannableStringBuilder("");
        title.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFF")), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setMessage(msg).setTitle(title)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        loadingDialog.dismissDialog();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

        // getButton returns the button only once the dialog has been shown, so styling must follow
        // the first show.
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setBackgroundColor(Color.parseColor("#6D85A2"));
        button.setTextColor(Color.parseColor("#FFFFFF"));


        dialog.show();
    }
    /**
     * Delegates every call to the wrapped factory. Each socket it creates accepts only TLSv1.2, so
     * a server that offers no TLSv1.2 fails the handshake.
     */
    public class MySSLSocketFactory extends SSLSocketFactory {
        SSLSocketFactory sslSocketFactory;
        public MySSLSocketFactory(SSLSocketFactory socketFactory) {
            super();
            sslSocketFactory = socketFactory;
        }
        @Override
        public String[] getDefaultCipherSuites() {
            return sslSocketFactory.getDefaultCipherSuites();
        }
        @Override
        public String[] getSupportedCipherSuites() {
            return sslSocketFactory.getSupportedCipherSuites();
        }
        @Override
        public SSLSocket createSocket(Socket s, String host, int port,
                                      boolean autoClose) throws IOException {
            // The cast holds because the wrapped object is an SSLSocketFactory, whose sockets are
            // SSLSockets.
            SSLSocket ss = (SSLSocket) sslSocketFactory.createSocket(s, host, port, autoClose);
            // Replacing the enabled list, rather than adding to it, turns off every other protocol
            // version on this socket.
            ss.setEnabledProtocols(new String[]{"TLSv1.2"});
            return ss;
        }
        @Override
        public Socket createSocket(String host, int port) throws IOException,
                UnknownHostException {
            SSLSocket ss = (SSLSocket) sslSocketFactory.createSocket(host, port);
            ss.setEnabledProtocols(new String[]{"TLSv1.2"});
            return ss;
        }
        @Override
        public Socket createSocket(String host, int port, InetAddress localHost,
                                   int localPort) throws IOException, UnknownHostException {
            SSLSocket ss = (SSLSocket) sslSocketFactory.createSocket(host, port, localHost,
                    localPort);
            ss.setEnabledProtocols(new String[]{"TLSv1.2"});
            return ss;
        }
        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            SSLSocket ss = (SSLSocket) sslSocketFactory.createSocket(host, port);
            ss.setEnabledProtocols(new String[]{"TLSv1.2"});
            return ss;
        }
        @Override
        public Socket createSocket(InetAddress address, int port,
                                   InetAddress localAddress, int localPort) throws IOException {
            SSLSocket ss = (SSLSocket) sslSocketFactory.createSocket(address, port,
                    localAddress, localPort);
            ss.setEnabledProtocols(new String[]{"TLSv1.2"});
            return ss;
        }
    }

}
