/*
 * Holds property-bound system setting groups; Basic's single flag marks whether visitors must log
 * in.
 */
package run.halo.app.infra;

/**
 * Groups of the system settings.
 */
public class SystemSetting {

    /**
     * The basic setting group.
     */
    public static class Basic {

        /**
         * Bound from login-required-for-access by relaxed binding; it stays false when a bound
         * group lacks that property.
         */
        private boolean loginRequiredForAccess;

        public boolean isLoginRequiredForAccess() {
            return loginRequiredForAccess;
        }

        public void setLoginRequiredForAccess(boolean loginRequiredForAccess) {
            this.loginRequiredForAccess = loginRequiredForAccess;
        }
    }
}
