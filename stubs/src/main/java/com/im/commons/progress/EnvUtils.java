/* Stand-in for the host application's environment utilities: only what the module calls. */
package com.im.commons.progress;

public final class EnvUtils {

    private EnvUtils() {
    }

    /** A read-write environment reporting to the feedback of {@code env}, for work done under {@code lock}. */
    public static DFEnvironmentRW createRWFromRO(DFEnvironmentRO env, DFLock lock) {
        return new PlainEnvironment(env.getFeedback());
    }

    static final class PlainEnvironment implements DFEnvironmentRW {

        private final DFFeedback feedback;

        PlainEnvironment(DFFeedback feedback) {
            this.feedback = feedback;
        }

        @Override
        public DFFeedback getFeedback() {
            return feedback;
        }
    }
}
