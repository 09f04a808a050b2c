/*
 * Sets SubSampleML sampling either from constructor arguments or, by default, from system
 * properties.
 */
package edu.cmu.smartwrap.capstone11;

public class SubSampleSVMLearner extends Capstone11TableLearner {
    public double prob = 1.0;
    public double prop = 0.0;
    public boolean synthOrigin = false;
    
    /**
     * Leaves prop at 0.0, so no rejected negatives are added back.
     */
    public SubSampleSVMLearner(double prob, boolean synthOrigin) {
        this.prob = prob;
        this.synthOrigin = synthOrigin;
    }
    public SubSampleSVMLearner() {
        // svm.sample.prob wins; otherwise prob is 2^svm.sample.logprob, so logprob -2 gives 0.25
        // and no setting gives 1.0. Unlike prop, a malformed value here throws from the
        // constructor.
        this.prob = Double.parseDouble(System.getProperty("svm.sample.prob", Double.toString(Math.pow(2,Double.parseDouble(System.getProperty("svm.sample.logprob", "0.0"))))));
        try {
            // svm.sample.prop wins; otherwise prop is 2^svm.sample.logprop, and with neither set
            // 2^-Infinity = 0.0. Malformed values fall back to 0.0.
            this.prop = Double.parseDouble(System.getProperty("svm.sample.prop",Double.toString(Math.pow(2,Double.parseDouble(System.getProperty("svm.sample.logprop", "-Infinity"))))));
        } catch (Exception ex) {
            this.prop = 0.0;
        }
        this.synthOrigin = Boolean.parseBoolean(System.getProperty("svm.synth.origin", "false"));
    }
    @Override
    public NodeML createNodeML(ClientDomInfo cdi) {
        return new SubSampleML(cdi, prob, prop, synthOrigin);
    }
}
