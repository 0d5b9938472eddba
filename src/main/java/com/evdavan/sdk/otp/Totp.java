package com.evdavan.sdk.otp;

/**
 * Time-based one-time password (RFC 6238) over {@link Hotp}: the counter is the time in seconds
 * divided by the time step in seconds. Immutable.
 */
public class Totp {
    private final Hotp hotp;
    private final long timeStep;

    private Totp(Hotp hotp, long timeStep) {
        this.hotp = hotp;
        this.timeStep = timeStep;
    }

    /**
     * @param seconds seconds since 1970-01-01 UTC
     */
    public String at(long seconds) {
        return hotp.at(seconds / timeStep);
    }

    public static class Builder {
        private final Hotp.Builder hotpBuilder;
        private long timeStep = 30;

        /** Lets the caller set the HOTP part (digits, algorithm). */
        public interface Configurator {
            void configure(Hotp.Builder configuration);
        }

        public Builder(byte[] secret) {
            this.hotpBuilder = new Hotp.Builder(secret);
        }

        public Builder setConfigurator(Configurator configurator) {
            configurator.configure(hotpBuilder);
            return this;
        }

        public Builder setTimeStep(long seconds) {
            this.timeStep = seconds;
            return this;
        }

        public Totp build() {
            return new Totp(hotpBuilder.build(), timeStep);
        }
    }
}
