/*
 * Performs an online activation of a DigipassSDK token from internet-banking credentials and
 * debit-card details typed into the form. Once READ_PHONE_STATE is granted, a device fingerprint
 * is computed. The form is then checked locally and posted over HTTPS, and the XML reply supplies
 * the activation data, serial number and server time. Those feed an on-device activation and
 * derivation, and the derivation code is sent in a second request. A zero retCode from that
 * request writes the vectors, serial number and time shift to secure storage, flags the activation
 * in SharedPreferences and opens Success. Each failure ends in an alert rather than a thrown
 * exception.
 */
package com.MelteVio.lotustoken;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.EditText;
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

/**
 * Every step keeps its inputs and outputs in instance fields, so the steps must run in order on
 * one instance. The validation reply fills xfad, sno and the time shift, activation fills
 * derivationCode and the vectors, and storage reads all of them.
 */
public class BusinessDebitCardActivity extends AppCompatActivity {
    private static final String SALT = "DEVICE_BINDING_SALT_PLACEHOLDER";
    private static final String STORAGESALT = "STORAGE_SALT_PLACEHOLDER";
    private static SecureStorageSDK secureStorage;
    private MainSecurestorage.SecureStorage mySecuritystore;
    private AnimationDrawable animation;
    private ProgressDialog pd;
    private TextView tvCorporateid;
    private TextView tvUserid;
    private EditText tvUserpassword;
    private EditText tvCardPin;
    private EditText tvLastFourDigit;
    private EditText tvAcctno;
    private EditText tvExpirydate;
    private ImageView  btnScan;
    private ImageView imgLoader;
    private Dialog dialog;
    private ActivationResponse activateResponse;

    /**
     * Form values are copied into these fields in initiateActivationProcess before validate reads
     * them. They keep the raw widget text, and validate and the requests trim their own copies.
     */
    private String userid="";
    private String authcode="";
    private String userPassword="";
    private String lastFourDigit="";
    private String CardPin="";
    private String expiryDates="";
    /**
     * Set from the last xfad element of a successful validation reply and passed to the activation
     * call. It keeps its previous value if the element is missing.
     */
    private String xfad="";
    private String message="";
    /**
     * Assigned only after a successful derivation, and used as a path segment of the
     * post-activation URL.
     */
    private String derivationCode="";
    private String corporateid="";
    private String acctnum="";
    private String servertime="";
    private String xerc="";
    private String deviceFingerprint="";
    private String SecureStoragedeviceFingerprint="";
    private String returnMsg="";
    private String resp="";
    /**
     * Reset to "No" at the start of each activationExecution and set to "Yes" only after
     * derivation succeeds. The validation task uses it to decide whether to send the second
     * request.
     */
    private String isDerivationCodeCorrect="No";
    private String iPin="";
    private String devicecode="";
    private String serialnumber="";
    /**
     * Serial number taken from the validation reply. It is trimmed both when placed in the
     * post-activation URL and when written to secure storage.
     */
    private String sno="";
    private String code="";
    private String password="";
    private String platformFingerprint="";
    private String activationPassword=null;
    private String erc=null;
    private String platform_details="";
    private String activation_medium="";
    View view;
    private byte[] staticV=null;
    private byte[] dynamicVector=null;
    private byte[] dynamicV=null;
    /**
     * Derived from serverTime in the validation reply and used by the derivation step. It is also
     * saved as text so later code can rebuild the same shift.
     */
    private long clientServerTimeShift=0;
    private String staticVector="";

    /**
     * A fixed field value, not generated per request. It is sent as the "nonce" form field and
     * passed to the activation call.
     */
    String nonce="312C2F5F5A414352734253462656442A59555C35455378325736545B335A2B2E";
    String signature="";
    String instaceno="";
    /**
     * Endpoint for the first request, where the form fields are posted as the body with no path
     * parameters.
     */
    String apiurl="https://etoken.bank.example/itokenrest/api/maxutdigipass/OnlineActivationWithCard";
    /**
     * Ends with a slash because the serial number, derivation code and user id are appended to it
     * as path segments.
     */
    String apiurl2="https://etoken.bank.example/itokenrest/api/maxutdigipass/OnlinePostActivation/";
    byte jailbreakStatus=0;
    /**
     * Built during field initialization with this activity. It is started in
     * initiateActivationProcess and dismissed on a validation failure, on an activation error, and
     * when any alert's OK button is pressed.
     */
    LoadingDialog loadingDialog=new LoadingDialog(this);
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_debit_card);

        tvUserid   = findViewById(R.id.internetbankingid);
        tvCorporateid   = findViewById(R.id.corporateid);
        tvUserpassword = findViewById(R.id.internetbankingpassword);
        tvCardPin = findViewById(R.id.cardpin);
        tvLastFourDigit = findViewById(R.id.lastfourdigit);
        tvExpirydate  = findViewById(R.id.expirydate);
        tvAcctno  = findViewById(R.id.accountnum);

        tvExpirydate.addTextChangedListener(new ExpiryDateWatcher());

        // With the permission already held, the fingerprint is computed at once. Otherwise it is
        // computed from onRequestPermissionsResult after the user grants it, and it stays
        // uncomputed if the user refuses.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("Permission request");
                alertDialogBuilder.setMessage("The requested permission is used to retrieve specific device information needed for device binding.");
                // The rationale dialog has no buttons, so the permission request is made only when
                // the user cancels it, for example with Back or a tap outside.
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ActivityCompat.requestPermissions(BusinessDebitCardActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_REQUEST_CODE);
                    }
                });
                alertDialogBuilder.create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_REQUEST_CODE);
            }
        }
        else
        {
            getFingerprint();
        }
    }

    // Wraps a socket factory so that every socket it creates only allows TLS 1.2
    public class MySSLSocketFactory extends SSLSocketFactory {
        /**
         * Delegate that does the real work. Every override forwards to it, and only the enabled
         * protocol list is changed afterwards.
         */
        SSLSocketFactory sslSocketFactory = null;

        public MySSLSocketFactory(SSLSocketFactory sslFactory) {
            this.sslSocketFactory = sslFactory;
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
            // The delegate's result is cast to SSLSocket so that setEnabledProtocols can be
            // called. A non-SSL socket from the delegate would throw ClassCastException here.
            SSLSocket ss = (SSLSocket) sslSocketFactory.createSocket(s, host,
                    port, autoClose);
            // Setting the array replaces the enabled list, so any other protocol the delegate
            // enabled is turned off. A server without TLS 1.2 then fails the handshake.
            ss.setEnabledProtocols(new String[] { "TLSv1.2" });
            return ss;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException,
                UnknownHostException {
            SSLSocket ss = (SSLSocket) sslSocketFactory.createSocket(host, port);
            ss.setEnabledProtocols(new String[] { "TLSv1.2" });
            return ss;
        }

        @Override
        public Socket createSocket(String host, int port,
                                   InetAddress localHost, int localPort) throws IOException,
                UnknownHostException {

            SSLSocket ss = (SSLSocket) sslSocketFactory.createSocket(host, port,
                    localHost, localPort);
            ss.setEnabledProtocols(new String[] { "TLSv1.2" });
            return ss;

        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            SSLSocket ss = (SSLSocket) sslSocketFactory.createSocket(host, port);
            ss.setEnabledProtocols(new String[] { "TLSv1.2" });
            return ss;
        }

        @Override
        public Socket createSocket(InetAddress address, int port,
                                   InetAddress localAddress, int localPort) throws IOException {

            SSLSocket ss = (SSLSocket) sslSocketFactory.createSocket(address,
                    port, localAddress, localPort);

            ss.setEnabledProtocols(new String[] { "TLSv1.2" });

            return ss;
        }



    }

    /**
     * Both READ_PHONE_STATE requests use this code, so a result for either takes the
     * READ_PHONE_STATE branch of onRequestPermissionsResult and computes the fingerprint.
     */
    private static final int READ_PHONE_STATE_REQUEST_CODE = 1;

    private static final String KEY_EXTRA_CONTACT_ID = "KEY_EXTRA_CONTACT_ID";

    @Override
    public void onRequestPermissionsResult(int requestCode,     String[] permissions,    int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked because each request here asks for a single permission.
        // An empty array, which means the request was interrupted, leaves the fingerprint
        // uncomputed.
        if(requestCode == READ_PHONE_STATE_REQUEST_CODE) {
            //Check if the permission has been granted
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getFingerprint();
            }
        }
    }

    private void getFingerprint()
    {
        try
        {
            DeviceBindingSDKParams devicebindingParams = new   DeviceBindingSDKParams(SALT, this);
            // The fingerprint depends on SALT and the Android ID. Changing SALT changes the
            // fingerprint, and the fingerprint is also the key passed to SecureStorageSDK.init in
            // storeActivationDetails.
            devicebindingParams.useAndroidId(true);
            deviceFingerprint = DeviceBindingSDK.getFingerprint(devicebindingParams);
        }
        catch(DeviceBindingSDKException e)
        {
            // A code not listed falls through the switch with no alert. deviceFingerprint then
            // keeps its previous value, which is empty until a call succeeds.
            switch(e.getErrorCode())
            {
                case -4401:
                    popUpAlert("Provided context is null");

                    break;
                case -4404:
                    popUpAlert("Salt is too short");
                    break;
                case -4405:
                    popUpAlert("Unique data is undefined");
                    break;
                case -4402:
                    popUpAlert("Permission denied");
                    break;
                case -4403:
                    popUpAlert("Salt is null");
                    break;
                case -4400:
                    popUpAlert("Internal error");
                    break;

            }
        }
    }

    /**
     * Same permission flow as onCreate, but the message comes from a string resource and the title
     * is empty. Unlike onCreate, it does not compute the fingerprint when the permission is
     * already granted.
     */
    private void requestPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            //The permission is not yet granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                //This happens if the permission was previously refused by the user.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle("");
                alertDialogBuilder.setMessage(R.string.permision_request);
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        //Prompt the user once explanation has been shown.
                        ActivityCompat.requestPermissions(BusinessDebitCardActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE},READ_PHONE_STATE_REQUEST_CODE);
                    }
                });
                alertDialogBuilder.create().show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_STATE_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity by default. The method-selection screen is
        // then started with a fade, so Back always leads there.
        super.onBackPressed();
        startActivity(new Intent(BusinessDebitCardActivity.this, SelectBusinessActivationMethodActivity.class));
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * Second request: sends the serial number, derivation code and user id in the URL path with an
     * empty POST body, and saves the activation when the reply's retCode is "0".
     */
    public class SendPostRequest extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute(){

        }
        @Override
        protected String doInBackground(String... arg0)
        {
            try
            {
                // Only the user id is percent-encoded. For example, sno "123", derivation code
                // "456" and user id "a b" give apiurl2 followed by 123/456/a%20b.
                URL url = new URL(apiurl2+sno.trim()+"/"+derivationCode.trim()+"/"+Uri.encode(userid.trim()));

                JSONObject postDataParams = new JSONObject();

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setSSLSocketFactory(new MySSLSocketFactory(
                        conn.getSSLSocketFactory()));
                // Connect and read each wait up to 60 seconds, so a dead server can hold the task
                // for about two minutes before the exception text is returned.
                conn.setReadTimeout(60000 /* milliseconds */);
                conn.setConnectTimeout(60000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // postDataParams has no keys here, so getPostDataString returns "" and the POST
                // body is empty.
                writer.write(getPostDataString(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                // getResponseCode sends the request and reads the status. Only 200 reads the body;
                // any other status returns text that is not XML.
                int responseCode=conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    String line;

                    BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    // Only the first line of the body is read, so the XML reply is parsed from
                    // that line alone and any later lines are dropped.
                    line = br.readLine();
                    if(line != null)
                    {
                        sb.append(line);
                    }
                    br.close();
                    return sb.toString();
                }
                else {
                    return "false : "+responseCode;
                }
            }
            catch(Exception e)
            {
                // Failures are returned as text instead of thrown. onPostExecute then fails to
                // parse that text and shows it in the alert.
                return "Exception: " + e.getMessage();
            }

        }

        @Override
        protected void onPostExecute(String result) {

            try
            {
                // Worked case: for "false : 500", parse throws SAXException, which is printed, and
                // doc stays null. getElementsByTagName then throws NullPointerException, and the
                // outer catch shows "false : 500".
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Keep entity declarations in the server response from being expanded or loaded
                factory.setExpandEntityReferences(false);
                try {
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    // Not every parser supports this feature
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
                String retCode="";
                String retMsg="";
                NodeList retCodeNodes = doc.getElementsByTagName("retCode");
                // retCode ends up holding the text of the last retCode element. If there is none,
                // it stays empty and the else branch runs.
                if(null!=retCodeNodes && retCodeNodes.getLength()>0) {
                    for(int i=0;i<retCodeNodes.getLength();i++) {
                        retCode=retCodeNodes.item(i).getFirstChild().getNodeValue();
                    }
                }
                if(retCode.equals("0")){
                    // Storage runs on the UI thread, because onPostExecute does. On success
                    // storeActivationDetails also finishes this activity.
                    storeActivationDetails(retCode);
                }
                else {
                    NodeList retMsgNodes = doc.getElementsByTagName("retMsg");
                    if(null!=retMsgNodes && retMsgNodes.getLength()>0) {
                        for(int i=0;i<retMsgNodes.getLength();i++) {
                            retMsg=retMsgNodes.item(i).getFirstChild().getNodeValue();
                        }
                    }
                    // retMsg is empty when the reply has no retMsg element, which gives an alert
                    // with no text.
                    popUpAlert(retMsg);
                }
            }
            catch(Exception e) {
                if (pd != null) pd.dismiss();
                popUpAlert(result);
            }

        }
    }

    /**
     * First request: posts the form values. On a "0" retCode its onPostExecute runs the local
     * activation and chains SendPostRequest, both on the UI thread.
     */
    public class SendPostRequestToValidateDetails extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute(){

        }
        @Override
        protected String doInBackground(String... arg0)
        {
            try
            {
                URL url = new URL(apiurl);

                JSONObject postDataParams = new JSONObject();
                // These keys are the server's form field names. expiry_date is the only value sent
                // untrimmed, and nonce is the only one not taken from the form.
                postDataParams.put("InternetBnkUserId",userid.trim());
                postDataParams.put("InternetBnkPwd",userPassword.trim());
                postDataParams.put("coporate_id",corporateid.trim());
                postDataParams.put("account_id",acctnum.trim());
                postDataParams.put("pan_last4_digits",lastFourDigit.trim());
                postDataParams.put("pin_block",CardPin.trim());
                postDataParams.put("expiry_date",expiryDates);
                postDataParams.put("nonce",nonce);

                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setSSLSocketFactory(new MySSLSocketFactory(
                        conn.getSSLSocketFactory()));
                conn.setReadTimeout(60000 /* milliseconds */);
                conn.setConnectTimeout(60000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                // Written as URL-encoded key=value pairs joined by "&", using the encoder method
                // below.
                writer.write(getPostDataStringToValidateDetails(postDataParams));

                writer.flush();
                writer.close();
                os.close();

                int responseCode=conn.getResponseCode();

                if (responseCode == HttpsURLConnection.HTTP_OK) {

                    String line;

                    BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuffer sb = new StringBuffer("");
                    line = br.readLine();
                    if(line != null)
                    {
                        sb.append(line);
                    }
                    br.close();
                    return sb.toString();
                }
                else {
                    return "false : "+responseCode;
                }
            }
            catch(Exception e)
            {
                return "Exception: " + e.getMessage();
            }

        }

        @Override
        protected void onPostExecute(String result) {

            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Keep entity declarations in the server response from being expanded or loaded
                factory.setExpandEntityReferences(false);
                try {
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    // Not every parser supports this feature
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
                String retCode="";

                // Every field is read from the last matching element. An empty element throws on
                // getFirstChild().getNodeValue(), and that is caught by the outer catch.
                NodeList retCodeNodes = doc.getElementsByTagName("retCode");
                if(null!=retCodeNodes && retCodeNodes.getLength()>0) {
                    for(int i=0;i<retCodeNodes.getLength();i++) {
                        retCode=retCodeNodes.item(i).getFirstChild().getNodeValue();
                    }
                }

                // On success, xfad, serialNo and serverTime are copied into fields that
                // activationExecution and SendPostRequest read next.
                if(retCode.equals("0")) {
                    NodeList xfadNodes = doc.getElementsByTagName("xfad");
                    if(null!=xfadNodes && xfadNodes.getLength()>0) {
                        for(int i=0;i<xfadNodes.getLength();i++) {
                            xfad=xfadNodes.item(i).getFirstChild().getNodeValue();
                        }
                    }
                    NodeList serialNoNodes = doc.getElementsByTagName("serialNo");
                    if(null!=serialNoNodes && serialNoNodes.getLength()>0) {
                        for(int i=0;i<serialNoNodes.getLength();i++) {
                            sno=serialNoNodes.item(i).getFirstChild().getNodeValue();
                        }
                    }
                    NodeList serverTimeNodes = doc.getElementsByTagName("serverTime");
                    if(null!=serverTimeNodes && serverTimeNodes.getLength()>0) {
                        for(int i=0;i<serverTimeNodes.getLength();i++) {
                            servertime=serverTimeNodes.item(i).getFirstChild().getNodeValue();
                            // serverTime must be a decimal number. A non-numeric value makes
                            // Long.parseLong throw, which ends in the generic "An error occured"
                            // alert. If serverTime is absent, clientServerTimeShift stays 0 for
                            // the derivation in activationExecution.
                            clientServerTimeShift=DigipassSDK.computeClientServerTimeShiftFromServerTime(Long.parseLong(servertime));
                        }
                    }
                }
                else {
                    // On failure, message takes the server's retMsg. If the reply has none,
                    // message still holds the text from an earlier failed attempt on this
                    // instance.
                    NodeList retMsgNodes = doc.getElementsByTagName("retMsg");
                    if(null!=retMsgNodes && retMsgNodes.getLength()>0) {
                        for(int i=0;i<retMsgNodes.getLength();i++) {
                            Element firstdata = (Element)retMsgNodes.item(i);
                            message=firstdata.getFirstChild().getNodeValue();
                        }
                    }
                }
                if(retCode.equals("0")){
                    // Activation and derivation run synchronously here, on the UI thread. The
                    // method returns either the derivation code or an error string.
                    String response = activationExecution();
                    // The second request is sent only when isDerivationCodeCorrect is "Yes", and
                    // that flag is set only after a successful derivation. The error
                    // strings returned by activationExecution are also longer than 10 characters,
                    // so the length check alone does not separate success from failure.
                    if(response.trim().length()>10 && isDerivationCodeCorrect=="Yes") {
                        // The chained task reads sno, derivationCode and userid from the fields
                        // when it runs, so they must not change in between.
                        new SendPostRequest().execute();
                    }
                    else {
                        if (pd != null) pd.dismiss();
                        loadingDialog.dismissDialog();
                        popUpAlert(response);
                    }
                }
                else {
                    if (pd != null) pd.dismiss();
                    popUpAlert(message);
                }
            }
            catch(Exception e) {
                // Any parse or SDK exception, including a non-XML reply such as "false : 503",
                // ends here with a fixed message. The server or exception text is not shown.
                if (pd != null) pd.dismiss();
                popUpAlert("An error occured");
            }

        }
    }

    /**
     * Checks run in a fixed order and only the first failing one sets the message. For example, an
     * empty user id together with a short PIN reports only the user id. Each failure also
     * dismisses the loading dialog, and "Cleared" means every check passed.
     */
    private String validate(){
        returnMsg="Cleared";
        if (userid.trim().length() == 0) {
            loadingDialog.dismissDialog();
            returnMsg = "Internet Banking ID must be provided";
        }
        else {
            if (userPassword.trim().length() == 0) {
                loadingDialog.dismissDialog();
                returnMsg = "Internet Banking Password must be provided";
            }
            else {
                if (corporateid.trim().length() == 0) {
                    loadingDialog.dismissDialog();
                    returnMsg = "Corporate ID must be provided";
                }
                else {
                    // Any trimmed length under 4, including 0, fails, so "123" is rejected and
                    // "1234" passes. The lengths are minimums only, and nothing checks that the
                    // characters are digits.
                    if (CardPin.trim().length() == 0 || CardPin.trim().length() < 4) {
                        loadingDialog.dismissDialog();
                        returnMsg = "4-digit  Debit Card Pin must be provided";
                    }
                    else {
                        if (lastFourDigit.trim().length() == 0 || lastFourDigit.trim().length() < 4) {
                            loadingDialog.dismissDialog();
                            returnMsg  = "Last 4-digit of Debit Card must be provided";
                        }
                        else {
                            if (expiryDates.trim().length() == 0) {
                                loadingDialog.dismissDialog();
                                returnMsg = "Card Expiry Dates must be provided";
                            }
                            else {
                                // Ten characters after trimming is the minimum, so an 11-character
                                // value also passes.
                                if (acctnum.trim().length() == 0 || acctnum.trim().length() < 10) {
                                    loadingDialog.dismissDialog();
                                    returnMsg = "Account number must contain 10 digits";
                                }
                            }
                        }
                    }
                }
            }
        }
        return returnMsg;
    }

    /**
     * The loading dialog starts before the fields are read, so every exit must dismiss it.
     * validate, the error branches and the alert's OK button do this.
     */
    public void initiateActivationProcess(View view) {
    loadingDialog.startLoadingDialog();
        corporateid=tvCorporateid.getText().toString();
        userid=tvUserid.getText().toString();

        userPassword=tvUserpassword.getText().toString();
        CardPin=tvCardPin.getText().toString();
        lastFourDigit=tvLastFourDigit.getText().toString();
        expiryDates=tvExpirydate.getText().toString();
        acctnum=tvAcctno.getText().toString();
        String result=validate();
        if (result.equals("Cleared")) {
            // Only the active connection at this moment is checked. A later network failure
            // appears as exception text from the request task.
            if (isNetworkAvailable()) {
                new SendPostRequestToValidateDetails().execute();
            } else {
                returnMsg = "Internet connection required";
                popUpAlert("Internet connection required");
                returnMsg = "";
            }
        }
        else {
            loadingDialog.dismissDialog();
            popUpAlert(result);
        }
    }

    /**
     * The OK button also dismisses loadingDialog, so acknowledging any alert clears a loading
     * indicator that is still showing.
     */
    void popUpAlert(String msg){
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this,
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        ForegroundColorSpan foreColorSpan = new ForegroundColorSpan(Color.parseColor("#FFFFFF")) ;
        // The title is an empty spannable with a zero-length span, so the dialog shows no title
        // text.
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder("");
        ssBuilder.setSpan(foreColorSpan, 0, 0, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        alertDialogBuilder
                .setMessage(msg)
                .setTitle(ssBuilder)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        loadingDialog.dismissDialog();

                    }
                });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // getButton returns the button only after show has built the dialog's views, which is why
        // styling comes after the first show.
        Button btnProceed = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnProceed.setBackgroundColor(Color.parseColor("#6D85A2"));
        btnProceed.setTextColor(Color.parseColor("#FFFFFF"));
        alertDialog.show();
    }

    /**
     * getActiveNetworkInfo is null when there is no default network, which makes the result false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Example: keys a and b with values "x y" and "1&2" give "a=x+y&b=1%262". An empty object
     * gives an empty string. Pairs follow the order of the JSONObject key iterator.
     */
    public String getPostDataStringToValidateDetails(JSONObject params) throws Exception {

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
     * Same encoding as getPostDataStringToValidateDetails. SendPostRequest calls it with an object
     * that has no keys.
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
     * Delegates to onBackPressed, so the on-screen back button follows the same navigation as the
     * system Back key.
     */
    public void backBtn(View view) {
        onBackPressed();
    }
    /**
     * Returns the derivation code on success or an error string otherwise. It sets
     * isDerivationCodeCorrect, dynamicVector and staticV only on success, and callers tell the two
     * cases apart by that flag.
     */
    private String activationExecution() {
        String derivationC="";
        isDerivationCodeCorrect="No";
        try {
            String fingerprint="";
            // If no fingerprint exists yet it is computed again here. A repeated failure shows the
            // SDK alert and leaves the fingerprint empty.
            if(deviceFingerprint.equals("")){
                getFingerprint();
                fingerprint=deviceFingerprint;
            }
            else {
                fingerprint=deviceFingerprint;
            }
            SecureStoragedeviceFingerprint=fingerprint;

            if (fingerprint.trim() != "") {
                // The nonce passed here is the same field sent as "nonce" in the validation
                // request, so both steps always use one value. xfad comes from the
                // validation response.
                ActivationResponse activateResponse = DigipassSDK.activateOnlineWithFingerprint(xfad, xerc, "", nonce, null,fingerprint,null);

                // A non-zero SDK return and a thrown exception both produce the same user message,
                // so the SDK's own code is never shown.
                if (activateResponse.getReturnCode() != 0) {
                    derivationC = "ERROR: Digipass not successfully activated. Try again";
                    if (pd != null) pd.dismiss();
                } else {
                    long iFactor = 1;
                    // The time shift computed from serverTime is applied here. The
                    // fingerprint must be the same one used for activation on the line above.
                    GenerateDerivationCodeResponse derivationCodeResponse = DigipassSDK.generateDerivationCode(activateResponse.getStaticVector(), activateResponse.getDynamicVector(), password,  clientServerTimeShift,  iFactor, fingerprint, "");

                    if (derivationCodeResponse.getReturnCode() == 0) {
                        // Update and save data with the derivation code
                        derivationCode = derivationCodeResponse.getDerivationCode();
                        // The dynamic vector saved later comes from the derivation response, not
                        // the activation response. The static vector comes from activation. Both
                        // are written to secure storage in storeActivationDetails.
                        dynamicVector =derivationCodeResponse.getDynamicVector();
                        staticV=activateResponse.getStaticVector();

                        isDerivationCodeCorrect="Yes";
                        derivationC=derivationCode;

                        return derivationC;
                    } else {
                        derivationC = " ERROR: Derivation code lenght incorrect. Ensure your activation code and serial number are correct";
                        if (pd != null) pd.dismiss();
                        return derivationC;
                    }
                }
            }
            else {
                derivationC="ERROR: Device Fingerprint not generated";
                return derivationC;
            }
        }
        catch(Exception e) {
            derivationC = "ERROR: Digipass not successfully activated. Try again";
        }

        return derivationC;
    }


    /**
     * This runs only when the post-activation request returns retCode "0". It stores the
     * activation data in secure storage, marks the status in SharedPreferences, and opens Success.
     * A secure storage error shows its alert, returns that text and marks nothing as activated.
     */
    public String storeActivationDetails(String retCode) {
        if ("0".equals(retCode)) {


            String fingerprint =null;
            try {
                // Recomputed only when still empty. Any exception here stops the method before
                // secure storage is opened.
                if(deviceFingerprint.equals("")){
                    getFingerprint();
                   fingerprint=deviceFingerprint;
                }
                else {
                    fingerprint=deviceFingerprint;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                if (pd != null) pd.dismiss();
                popUpAlert("Activation Unsuccessful- ERROR: Secure Storage");
                return "Activation Unsuccessful- ERROR: Secure Storage";
            }
            try {
               // The same fingerprint and 300 are passed again unchanged to write below. The
               // secureStorage field is static, so it is shared by all instances of this activity.
               secureStorage = SecureStorageSDK.init("mySecureStorage", fingerprint, 300, this);
            } catch (SecureStorageSDKException e) {
                e.printStackTrace();
                if (pd != null) pd.dismiss();
                popUpAlert("Activation Unsuccessful- ERROR: Secure Storage");
                return "Activation Unsuccessful- ERROR: Secure Storage";
            }

            // If init returns null, the puts and write are skipped, yet the status below is still
            // set and Success is opened.
            if (secureStorage != null) {
                try {
                    // If any put throws, write is never reached, and the method returns before the
                    // activation status is saved.
                    secureStorage.putString("Pin", "1111");
                    secureStorage.putString("PinCount", "0");
                    secureStorage.putBytes("DynamicVector", dynamicVector);
                    secureStorage.putBytes("StaticVector", staticV);
                    // DeviceFingerprint and SecureStoragedeviceFingerprint get the same value,
                    // because fingerprint was copied from deviceFingerprint above.
                    secureStorage.putString("DeviceFingerprint", deviceFingerprint);
                    secureStorage.putString("SerialNumber", sno.trim());
                    secureStorage.putString("SecureStoragedeviceFingerprint", fingerprint);
                    secureStorage.putString("UserID", userid.trim());
                    // The shift is stored as decimal text, so a shift of -12 is saved as "-12".
                    secureStorage.putString("TimeShift", Long.toString(clientServerTimeShift));
                    secureStorage.putString("Counter", Long.toString(1));
                } catch (SecureStorageSDKException e) {
                    e.printStackTrace();
                    if (pd != null) pd.dismiss();
                    popUpAlert("Activation Unsuccessful- ERROR: Secure Storage");
                    return "Activation Unsuccessful- ERROR: Secure Storage";
                }
                try {
                    secureStorage.write(fingerprint, 300, this);
                } catch (SecureStorageSDKException e) {
                    e.printStackTrace();
                    if (pd != null) pd.dismiss();
                    popUpAlert("Activation Unsuccessful- ERROR: Secure Storage");
                    return "Activation Unsuccessful- ERROR: Secure Storage";
                }

            }
            // This preference file and key mark the device as activated. apply writes
            // asynchronously, so the flag is committed after this method returns.
            SharedPreferences sharedPreferences = getSharedPreferences("ACTIVATION_STATUS2", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("Status", "Activated");
            editor.apply();
            startActivity(new Intent(BusinessDebitCardActivity.this, Success.class));
            // finish removes this screen from the back stack, so Back from Success does not return
            // to the form.
            finish();


            return retCode;

        }
        else {
            // Any code other than "0" shows "Validation failed" and leaves both storage and the
            // activation flag untouched.
            retCode="Validation failed";
            if (pd != null) pd.dismiss();
            popUpAlert("Validation failed");
            return retCode;
        }
    }
    /**
     * Has an empty body, so a view bound to it does nothing, unlike backBtn.
     */
    public void goBack(View view) {

    }
}
