package com.google.android.gms.gcm;

import android.os.Bundle;

/**
 * Stand-in for a one-off GCM network task: the service to run, its tag and its extras. Network
 * and window constraints are accepted and not enforced.
 */
public class OneoffTask {
    final Class<? extends GcmTaskService> service;
    final String tag;
    final Bundle extras;

    private OneoffTask(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        extras = builder.extras;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private Bundle extras;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setRequiredNetwork(int network) {
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
