/*
 * Stand-in for the Kuaishou open SDK's com.kwai.opensdk.sdk.model.base.OpenSdkConfig and its Builder:
 * how KwaiOpenAPI hands requests to the Kuaishou app.
 */
package com.kwai.opensdk.sdk.model.base;

public class OpenSdkConfig {
    private final boolean goToMarketAppNotInstall;
    private final boolean setClearTaskFlag;
    private final boolean setNewTaskFlag;

    private OpenSdkConfig(Builder b) {
        goToMarketAppNotInstall = b.goToMarketAppNotInstall;
        setClearTaskFlag = b.setClearTaskFlag;
        setNewTaskFlag = b.setNewTaskFlag;
    }

    /** Open Kuaishou's app-market page when the app is missing. */
    public boolean isGoToMarketAppNotInstall() {
        return goToMarketAppNotInstall;
    }

    public boolean isSetClearTaskFlag() {
        return setClearTaskFlag;
    }

    public boolean isSetNewTaskFlag() {
        return setNewTaskFlag;
    }

    public static class Builder {
        private boolean goToMarketAppNotInstall;
        private boolean setClearTaskFlag;
        private boolean setNewTaskFlag;

        public Builder setGoToMargetAppNotInstall(boolean value) {
            goToMarketAppNotInstall = value;
            return this;
        }

        /** Accepted; the stand-in knows no app versions, so no version is ever unsupported. */
        public Builder setGoToMargetAppVersionNotSupport(boolean value) {
            return this;
        }

        public Builder setSetClearTaskFlag(boolean value) {
            setClearTaskFlag = value;
            return this;
        }

        public Builder setSetNewTaskFlag(boolean value) {
            setNewTaskFlag = value;
            return this;
        }

        /** Accepted; the stand-in shows no loading view. */
        public Builder setShowDefaultLoading(boolean value) {
            return this;
        }

        public OpenSdkConfig build() {
            return new OpenSdkConfig(this);
        }
    }
}
