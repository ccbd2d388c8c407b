package com.MelteVio.lotustoken;

/**
 * In-branch activation of a new business user: the branch's activation code goes in the same form
 * and through the same requests as the reauthorization code of BusinessReactReauthCodeActivity.
 */
public class BusinesInBranchActivity extends BusinessReactReauthCodeActivity {
}
