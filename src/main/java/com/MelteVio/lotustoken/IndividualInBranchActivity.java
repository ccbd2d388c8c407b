package com.MelteVio.lotustoken;

/**
 * In-branch activation of a new individual user: the same form and flow as
 * BusinessReactReauthCodeActivity, with the branch's activation code as the code.
 */
public class IndividualInBranchActivity extends BusinessReactReauthCodeActivity {
}
