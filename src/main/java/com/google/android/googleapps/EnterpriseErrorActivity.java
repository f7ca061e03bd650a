package com.google.android.googleapps;

/**
 * Put up an error dialog for an enterprise login error and
 * throw the user back into the enterprise login flow.
 */
public class EnterpriseErrorActivity extends ErrorActivity {
    
    /**
     * EnterpriseErrorActivity differs from ErrorActivity in its layout, its non-dialog display and
     * its retry path.
     */
    @Override
    protected int getContentViewId() {
        return R.layout.enterprise_error_activity;
    }
        
    @Override
    protected boolean isDialog() {
        return false;
    }

    @Override
    protected void retry() {
        // Retry goes back to the enterprise flow, not the normal login screen.
        doEnterpriseLoginActivity();
    }
}
