/*
 * Supplies SubSampleML with prob 0.0, prop 0.0 and a synthetic all-zero negative.
 */
package edu.cmu.smartwrap.capstone11;

public class Reform extends Capstone11TableLearner {
    
    @Override
    public NodeML createNodeML(ClientDomInfo cdi) {
        return new SubSampleML(cdi, 0.0, 0.0, true);
    }
}
