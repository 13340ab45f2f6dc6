/*
 * Validation contract shared by field checks and ModelDao.validate: a check returns a
 * ValidationResult, an immutable pair of a success flag and a message.
 */
package com.elderen.android.sdk.core.database.validators;

import com.elderen.android.sdk.ElderenPlatform;

/**
 * Checks a value before it is stored: a field's input or a whole model.
 */
public interface OrmValueValidator<T> {

    ValidationResult validate(T value) throws Exception;

    /** The outcome of a check: success, or failure with a reason for the user. */
    final class ValidationResult {
        private final boolean success;
        private final String reason;

        /**
         * The reason may be null, as in ModelDao's default pass.
         */
        private ValidationResult(boolean success, String reason) {
            this.success = success;
            this.reason = reason;
        }

        public static ValidationResult newInstance(boolean success, String reason) {
            return new ValidationResult(success, reason);
        }

        /** The reason from a string resource. */
        public static ValidationResult newInstance(boolean success, int reasonResId) {
            // Resolves the text at once through the platform's Android context, so ElderenPlatform
            // must be set up before this is called.
            return new ValidationResult(success, ElderenPlatform.instance().getContext().getString(reasonResId));
        }

        public boolean isSuccess() {
            return success;
        }

        public String getReason() {
            return reason;
        }
    }
}
